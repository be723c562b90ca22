/*
 * Runs map snapshot requests one at a time on the main thread, with a 30 second limit per request.
 * Callers add requests to a locked queue and post a handler message, and each message starts a
 * drain pass. A drain pass expires stalled requests and starts a waiting one. A started request
 * stays queued until its success or error callback removes it and schedules the next drain.
 */
package com.zendelix.showcase.wear

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter

import java.util.LinkedList

/**
 * Allows queueing of snapshot requests so that only one snapshot runs at a time.
 * For every snapshot there is a timeout of 30 seconds.
 */
object MapSnapshotQueue {

    /**
     * One queued render. Its two callbacks receive the outcome, whether it comes from the
     * snapshotter or from a timeout.
     */
    class SnapshotRequest(
        val style: String,
        val bounds: LatLngBounds,
        val width: Int,
        val height: Int,
        val callback: MapSnapshotter.SnapshotReadyCallback,
        val errorCallback: MapSnapshotter.ErrorHandler
    ) {
        /**
         * Holds System.nanoTime() from the start of the render. 0 means the request is still
         * waiting and any positive value means it is running, which is how drainQueue tells the
         * two apart.
         */
        var startedAt: Long = 0
    }

    /**
     * Taken from the first caller only. Until it is set, drain messages do nothing.
     */
    private var applicationContext: Context? = null

    private val queue: LinkedList<SnapshotRequest> = LinkedList<SnapshotRequest>()
    /**
     * Every message, whatever its code, makes DrainCallback run a drain on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper(), DrainCallback)
    /**
     * Shared between renders. It is set to null after a timeout so that the next start builds a
     * new one.
     */
    private var snapshotter: MapSnapshotter? = null

    fun requestSnapshot(
        style: String,
        bounds: LatLngBounds,
        width: Int,
        height: Int,
        context: Context,
        callback: MapSnapshotter.SnapshotReadyCallback,
        errorCallback: MapSnapshotter.ErrorHandler
    ) {
        if (applicationContext == null) {
            applicationContext = context.applicationContext
        }

        val snapshotRequest = SnapshotRequest(style, bounds, width, height, callback, errorCallback)

        synchronized(queue) {
            queue.add(snapshotRequest)
        }
        handler.sendEmptyMessage(42)
    }

    private fun drainQueue(context: Context) {
        synchronized(queue) {
            var isRequestActive = false
            var nextRequest: SnapshotRequest? = null

            // Walks the whole queue. A request that times out is removed here, so the same pass
            // can go on to start a waiting one. Because nextRequest is overwritten on each match,
            // the last unstarted request in queue order is the one chosen.
            val iterator: MutableIterator<SnapshotRequest> = queue.iterator()
            while (iterator.hasNext()) {
                val request = iterator.next()
                // The limit is 30 * 1000 * 1000 * 1000L nanoseconds, which is 30 s. The final Long
                // factor keeps the product from overflowing Int.
                if (request.startedAt > 0) {
                    // Request has already started, check for timeout

                    if (System.nanoTime() - request.startedAt > 30 * 1000 * 1000 * 1000L) {
                        // Timeout

                        request.errorCallback.onError("timeout")

                        // We have to assume that the snapshotter is in an unknown state
                        snapshotter?.cancel()
                        snapshotter = null

                        // Remove it from the queue
                        iterator.remove()
                    } else {
                        // Not timed out
                        isRequestActive = true
                    }
                } else {
                    // Has not started
                    nextRequest = request
                }
            }

            // Any running request that has not expired blocks a new start. With an empty queue
            // nothing happens.
            if (!isRequestActive && nextRequest != null) {
                startSnapshot(nextRequest, context)
            }
        }
    }

    private fun startSnapshot(request: SnapshotRequest, context: Context) {
        // A new snapshotter takes its size, region and style from this request. A reused one only
        // receives the new region and style.
        var snapshotter = snapshotter
        if (snapshotter == null) {
            val options = MapSnapshotter.Options(request.width, request.height)
            options.withRegion(request.bounds)
            options.withLogo(false)
            options.withStyleBuilder(Style.Builder().fromUri(request.style))
            snapshotter = MapSnapshotter(context, options)
            this.snapshotter = snapshotter
        } else {
            snapshotter.setRegion(request.bounds)
            snapshotter.setStyleUrl(request.style)
        }
        // Set before start so that a drain running in the meantime treats this request as active.
        request.startedAt = System.nanoTime()
        snapshotter.start(object : MapSnapshotter.SnapshotReadyCallback {
            override fun onSnapshotReady(snapshot: MapSnapshot) {
                request.callback.onSnapshotReady(snapshot)

                // Removing the finished request unblocks drainQueue. The follow-up drain comes 10
                // ms later here and 1000 ms later after an error.
                synchronized(queue) {
                    queue.remove(request)
                }

                handler.sendEmptyMessageDelayed(42, 10)
            }
        }, object : MapSnapshotter.ErrorHandler {
            override fun onError(error: String) {
                request.errorCallback.onError(error)

                synchronized(queue) {
                    queue.remove(request)
                }

                handler.sendEmptyMessageDelayed(42, 1000)
            }
        })
        // Makes a drain run just after the limit, at 30100 ms, so that a stalled render times out
        // even if no other message arrives.
        handler.sendEmptyMessageDelayed(42, 30100)
    }

    private object DrainCallback : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            if (applicationContext != null) {
                drainQueue(applicationContext!!)
            }
            return true
        }
    }
}
