/*
 * Checked exception that stores only its message text.
 */
package credentials;

public final class ClearStateException extends Exception {
    public ClearStateException(CharSequence errorMessage) {
        this(errorMessage, "android.credentials.ClearCredentialStateException.TYPE_UNKNOWN");
    }

    public ClearStateException(CharSequence errorMessage, String type) {
        // A null CharSequence yields a null message rather than the text "null".
        super(errorMessage != null ? errorMessage.toString() : null);
    }
}
