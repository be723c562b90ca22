/*
 * Holds an optional uri that cannot change after build; newBuilder copies that uri into a fresh
 * builder, so a changed copy can be built without altering the original.
 */
package com.zendelix.sdk.utils.glide

class PluggableBitmapData private constructor(builder: Builder) {

    val uri: String?

    init {
        this.uri = builder.uri
    }

    fun newBuilder(): Builder {
        return Builder(this)
    }

    class Builder internal constructor() {

        /**
         * Read from outside, set only through uri(), which returns the builder for chaining.
         */
        var uri: String? = null
            private set

        @Suppress("unused")
        fun uri(uri: String?): Builder {
            this.uri = uri
            return this
        }

        fun build(): PluggableBitmapData {
            return PluggableBitmapData(this)
        }

        internal constructor(copy: PluggableBitmapData) : this() {
            uri = copy.uri
        }
    }

    companion object {
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
