/*
 * Holds contact-level values; every field is nullable, so any may be absent.
 */
package contacts2

data class ContactLevelFields(
    val displayName: String?,
    val isFavorite: Boolean?,
    val customRingtone: String?,
    val sendToVoicemail: Boolean?,
    val timestamp: Long?,
    val lookupKey: String?
)
