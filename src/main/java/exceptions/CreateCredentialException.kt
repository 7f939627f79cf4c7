package exceptions

/**
 * Base of the errors a credential request ends with: [type] names the error, so callers can tell
 * them apart, and [errorMessage] describes it.
 */
abstract class CreateCredentialException(
    val type: String,
    val errorMessage: CharSequence? = null,
) : Exception(errorMessage?.toString())
