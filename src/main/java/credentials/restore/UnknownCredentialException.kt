package credentials.restore

import exceptions.CreateCredentialException

/**
 * A credential request failed for a reason no other error names.
 */
class UnknownCredentialException(
    errorMessage: CharSequence?,
) : CreateCredentialException(TYPE_UNKNOWN_CREDENTIAL_EXCEPTION, errorMessage) {
    companion object {
        const val TYPE_UNKNOWN_CREDENTIAL_EXCEPTION = "androidx.credentials.TYPE_CREATE_CREDENTIAL_UNKNOWN_EXCEPTION"
    }
}
