/*
 * Carries the contact ids chosen by a filter; null means unfiltered.
 */
package contacts2

data class FilterResult(
    val contactIds: List<String>?
)
