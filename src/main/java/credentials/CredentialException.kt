/*
 * Abstract base passing the message to Exception as a String; null stays null.
 */
package credentials

abstract class CredentialException(
    errorMessage: CharSequence?,
    type: String,
) : Exception(errorMessage?.toString())
