/*
 * Stores the given back handler owner, or null, in the view's BACK_HANDLER tag.
 */
package app.back

import android.view.View

fun View.setBackHandler(handler: BackHandlerOwner?) {
    setTag(ViewTagKeys.BACK_HANDLER, handler)
}
