package contacts2

/**
 * A where clause and its arguments, in placeholder order.
 */
class Selection(val selection: String, val selectionArgs: Array<String>?)
