package app.back

import com.lorvavio.call.calling.R

/**
 * Keys of the tags this package stores on views; a tag key must be a resource id.
 */
object ViewTagKeys {
    val BACK_HANDLER = R.id.back_handler
}
