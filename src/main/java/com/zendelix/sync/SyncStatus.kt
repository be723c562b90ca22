package com.zendelix.sync

/**
 * What a tile sync reports to, and asks whether it is cancelled.
 */
interface SyncStatus {
    fun isCancelled(): Boolean

    fun onProgress(finishedTiles: Int)

    fun onSuccess()

    fun onError()
}
