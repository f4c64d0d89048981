package credentials;

public final class ClearStateException extends Exception {
    public ClearStateException(CharSequence charSequence) {
        this(charSequence, "android.credentials.ClearCredentialStateException.TYPE_UNKNOWN");
    }

    /**
     * The type string is accepted but not stored; only the message is kept.
     */
    public ClearStateException(CharSequence charSequence, String s) {
        // A null message stays null.
        super(charSequence != null ? charSequence.toString() : null);
    }
}
