/*
 * Exception for a failed credential retrieval, carrying a type string that init rejects when
 * empty. The secondary constructors fill that type either with TYPE_UNKNOWN or with the
 * DOM-exception prefix followed by credentialType.a.
 */
package credentials

import T.a_2

class GetCredentialException(
    errorMessage: CharSequence?,
    type: String,
) : CredentialException(errorMessage, type) {

    init {
        require(type.isNotEmpty()) { "type must not be empty" }
    }

    constructor(credentialType: a_2, errorMessage: CharSequence?) : this(
        errorMessage = errorMessage,
        type = TYPE_DOM_EXCEPTION_PREFIX + credentialType.a
    )


    constructor(errorMessage: CharSequence?) : this(
        errorMessage = errorMessage,
        type = TYPE_UNKNOWN
    )

    companion object {

        const val TYPE_UNKNOWN: String =
            "android.credentials.GetCredentialException.TYPE_UNKNOWN"

        /** Prefix for dom errors.  */
        internal const val TYPE_DOM_EXCEPTION_PREFIX: String =
            "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/"
    }
}
