package credentials

import androidx.credentials.exceptions.domerrors.DomError
import exceptions.CreateCredentialException

/**
 * Error raised when creating a restore credential fails with a [DomError].
 *
 * @property domError The [DomError] that caused this exception.
 */
class CreateRestoreCredentialDomException internal constructor(
    val domError: DomError,
    errorMessage: CharSequence,
) : CreateCredentialException(
    TYPE_CREATE_RESTORE_CREDENTIAL_DOM_EXCEPTION + "/" + domError.type,
    errorMessage,
) {
    /**
     * The full type always ends with "/" and the DOM error's value, so callers must match on this
     * constant as a prefix.
     */
    companion object {
        /**
         * The type string of this exception; the DOM error's type is appended after a slash.
         */
        const val TYPE_CREATE_RESTORE_CREDENTIAL_DOM_EXCEPTION =
            "androidx.credentials.TYPE_CREATE_RESTORE_CREDENTIAL_DOM_EXCEPTION"
    }
}
