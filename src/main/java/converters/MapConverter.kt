package converters

/**
 * Maps decoded from the channel have keys of any type; the model reads them by String key.
 */
object MapConverter {
    fun toStringMap(map: Map<*, *>): Map<String, Any?> = map.entries.associate { (key, value) -> key.toString() to value }
}
