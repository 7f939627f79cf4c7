package model

import accounts.AccountKey

/**
 * One raw contact behind a contact: its id, the sync source's id and its account.
 */
data class Identifier(val rawContactId: String?, val sourceId: String?, val account: AccountKey?)
