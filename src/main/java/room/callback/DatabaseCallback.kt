package room.callback

import y2.g_2

interface DatabaseCallback {
    /**
     * The empty default body lets implementers override this only when they need it.
     */
    fun onCreate(db: g_2) { }
}
