package groups

import accounts.AccountKey

/**
 * A contact group; memberCount is null when it was not asked for.
 */
data class ContactGroupInfo(
    val id: String,
    val title: String,
    val accountKey: AccountKey?,
    val memberCount: Int?,
)
