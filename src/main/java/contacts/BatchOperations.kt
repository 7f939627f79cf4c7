/*
 * Applies content-provider operations through a ContentResolver in batches of 200, either
 * discarding the per-batch results or concatenating them in order. It also offers a generic
 * 900-item chunking loop and a test for every hundredth index. Empty input returns before the
 * resolver is touched.
 */
package contacts

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.OperationApplicationException
import android.os.RemoteException

internal object BatchOperations {

    @Throws(OperationApplicationException::class, RemoteException::class)
    internal fun applyInChunks(
        resolver: ContentResolver,
        authority: String,
        operations: List<ContentProviderOperation>
    ) {
        if (operations.isEmpty()) {
            return
        }

        // 450 operations give applyBatch calls of 200, 200 and 50; an exception ends the loop
        // after the earlier chunks were already applied.
        operations.chunked(200)
            .forEach { chunk ->
                resolver.applyBatch(authority, ArrayList(chunk))
            }
    }

    @Throws(OperationApplicationException::class, RemoteException::class)
    internal fun applyInChunksForResults(
        resolver: ContentResolver,
        authority: String,
        operations: List<ContentProviderOperation>
    ): List<ContentProviderResult> {
        if (operations.isEmpty()) {
            return emptyList()
        }

        return operations.chunked(200).flatMap { chunk ->
            resolver.applyBatch(authority, ArrayList(chunk)).toList()
        }
    }

    internal inline fun <T> forEachChunk(items: List<T>, action: (List<T>) -> Unit) {
        if (items.isEmpty()) {
            return
        }

        items.chunked(900)
            .forEach(action)
    }

    /**
     * True for index 99, 199 and so on.
     */
    fun isBatchBoundary(index: Int): Boolean = (index + 1) % 100 == 0
}
