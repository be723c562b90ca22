package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter

/**
 * [DraftLiveData] caches the original value when [setDraft] is called.
 */
abstract class DraftLiveData<T>(
    application: Application,
    vararg intentFilters: IntentFilter
) : BroadcastLiveData<T>(application, *intentFilters) {

    /**
     * Set only on the first setDraft after a discard, so revert always goes back to the state
     * before the first edit, not the last.
     */
    protected var original: T? = null
        private set

    private var modified = false
    val isModified get() = this.modified

    /**
     * The original is captured before the value is replaced; swapping these steps would store the
     * draft itself as the original.
     */
    open fun setDraft(draft: T?) {
        modified = true
        // If value was null at the first draft, original stays null and the next setDraft captures
        // the previous draft instead.
        if (original == null) {
            original = value
        }
        value = draft
    }

    /** The value before the first draft: what the drafts are compared against. */
    fun previousResult(): T? = original

    /** Whether drafts of this data may be written back; read-only data only shows them. */
    open fun isModifiable() = true

    fun isReadOnly() = !isModifiable()

    fun getSdk() = oaxClient

    fun hasOriginal(): Boolean {
        return original != null
    }

    /**
     * The original is kept after revert, so later drafts still compare against the same base.
     */
    fun revert() {
        original?.let { value = it }
        modified = false
    }

    /**
     * The current value is kept; only the original is dropped and the draft flag cleared.
     */
    open fun discard() {
        original = null
        modified = false
    }
}
