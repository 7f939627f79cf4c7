package credentials

import exceptions.CreateCredentialException

/**
 * Indicates E2EE isn't available.
 */
class E2eeUnavailableException(
    errorMessage: CharSequence,
) : CreateCredentialException(TYPE_E2EE_UNAVAILABLE_EXCEPTION, errorMessage) {
    /**
     * Unlike the DOM variant, this type string is used as is, with no suffix.
     */
    companion object {
        /**
         * The type for this exception.
         */
        const val TYPE_E2EE_UNAVAILABLE_EXCEPTION =
            "androidx.credentials.TYPE_E2EE_UNAVAILABLE_EXCEPTION"
    }
}
