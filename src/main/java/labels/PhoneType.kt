package labels

import android.provider.ContactsContract.CommonDataKinds.Phone

/**
 * A phone number's type by name ("mobile", "home"...), as the channel carries it; [code] is the
 * Phone.TYPE value stored in the data row, and an unknown name is a custom type.
 */
data class PhoneType(val label: String) {
    val code: Int get() = CODES[label] ?: Phone.TYPE_CUSTOM

    companion object {
        private val CODES = mapOf(
            "home" to Phone.TYPE_HOME, "mobile" to Phone.TYPE_MOBILE, "work" to Phone.TYPE_WORK,
            "faxWork" to Phone.TYPE_FAX_WORK, "faxHome" to Phone.TYPE_FAX_HOME, "pager" to Phone.TYPE_PAGER,
            "other" to Phone.TYPE_OTHER, "main" to Phone.TYPE_MAIN, "custom" to Phone.TYPE_CUSTOM,
        )

        fun of(code: Int): PhoneType = PhoneType(CODES.entries.firstOrNull { it.value == code }?.key ?: "custom")
    }
}
