package properties

/**
 * The main text of a data item (a number, an address, a company...).
 */
data class FieldValue(val value: String?)
