/*
 * Lets Glide load bitmaps for pluggable data by handing the work to a pluggable bitmap loader held
 * in a shared field. Glide calls build, which reads that field once and gives the value to a
 * per-registry model loader. That model loader accepts data only if the loader exists and says it
 * can load it. For each load it builds a cache key from the data's uri and a fetcher that calls
 * the loader. teardown cancels whichever loader the field holds at that time.
 */
package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.zendelix.sdk.ResultListener
import java.util.Locale

/**
 * ModelLoaderFactory that loads bitmaps for [PluggableBitmapData] via a [PluggableBitmapLoader].
 */
object PluggableBitmapCreatorFactory : ModelLoaderFactory<PluggableBitmapData, Bitmap> {

    /**
     * Loader used to create bitmaps. It is cancelled on [teardown].
     */
    var pluggableBitmapLoader: PluggableBitmapLoader? = null

    /**
     * Plug-in that makes the bitmaps; load answers through the listener, where a null bitmap means
     * the load failed.
     */
    interface PluggableBitmapLoader {
        fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>)
        fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean
        fun cancel()
    }

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PluggableBitmapData, Bitmap> {
        // The field is read only here, so a loader assigned after Glide builds this model loader
        // is not seen by it, and a null loader makes handles reject all data.
        return PluggableImageCreator(pluggableBitmapLoader)
    }

    override fun teardown() {
        pluggableBitmapLoader?.cancel()
    }

    private class PluggableImageCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?
    ) : ModelLoader<PluggableBitmapData, Bitmap> {

        override fun handles(pluggableBitmapData: PluggableBitmapData): Boolean {
            // We need the loader and the data to be OK
            return pluggableBitmapLoader != null && pluggableBitmapLoader.canLoad(pluggableBitmapData)
        }

        override fun buildLoadData(pluggableBitmapData: PluggableBitmapData,
                                   width: Int,
                                   height: Int,
                                   options: Options
        ): ModelLoader.LoadData<Bitmap> {
            // The suffix keeps this cache key apart from a plain URL load of the same uri: "a.png"
            // becomes "a.png#pluggable", and a null uri becomes "null#pluggable".
            var pathUri = String.format(Locale.ENGLISH, PLUGGABLE_IMAGE_URI_TEMPLATE, pluggableBitmapData.uri)
            // GlideUrl serves only as the cache key here; the bytes come from the fetcher below,
            // not from a network request.
            val key: Key = GlideUrl(pathUri)
            val fetcher: DataFetcher<Bitmap> = BitmapCreator(pluggableBitmapLoader, pluggableBitmapData, width, height)

            return ModelLoader.LoadData<Bitmap>(key, fetcher)
        }

        companion object {
            private const val PLUGGABLE_IMAGE_URI_TEMPLATE = "%s#pluggable"
        }
    }

    private class BitmapCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?,
        private val pluggableBitmapData: PluggableBitmapData,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        override fun getDataClass(): Class<Bitmap> {
            return Bitmap::class.java
        }

        override fun getDataSource(): DataSource {
            // Glide is told that the bitmap is produced locally, not fetched from a remote source.
            return DataSource.LOCAL
        }

        override fun cancel() {
        }

        override fun cleanup() {
        }

        /**
         * Passes the size that Glide requested to the loader and converts the listener answer: a
         * non-null bitmap completes the load, while null or a missing loader fails it with an
         * exception.
         */
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap>) {
            if (pluggableBitmapLoader != null) {
                pluggableBitmapLoader.load(pluggableBitmapData, width, height, object : ResultListener<Bitmap> {
                    override fun onResult(result: Bitmap?) {
                        if (result != null) {
                            callback.onDataReady(result)
                        } else {
                            callback.onLoadFailed(Exception("Failed to load bitmap via " + pluggableBitmapLoader?.javaClass))
                        }
                    }
                })
            } else {
                callback.onLoadFailed(Exception("Failed to load bitmap: pluggableImageLoader is null"))
            }
        }
    }
}
