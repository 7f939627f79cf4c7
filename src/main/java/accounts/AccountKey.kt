package accounts

/**
 * The account (type and name) a raw contact or a group belongs to.
 */
data class AccountKey(val type: String, val name: String) {
    companion object {
        /** Reads {"type", "name"}; null when the map is absent or either value is missing or empty. */
        fun fromMap(map: Map<*, *>?): AccountKey? {
            val type = map?.get("type") as? String
            val name = map?.get("name") as? String
            return if (type.isNullOrEmpty() || name.isNullOrEmpty()) null else AccountKey(type, name)
        }
    }
}
