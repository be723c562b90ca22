/*
 * An abstract view model that wraps one item loader built by the subclass and turns save and
 * delete actions into one-shot navigation events. `initialize` must run before any other member,
 * because every accessor reads the lateinit loader and would throw otherwise. `asLiveData`, `ooi`,
 * `data` and `repository` all return that same loader. Saving first lets `prepareOoi` adjust the
 * current item, then posts the event, either at once or after `finishEditing` calls back while the
 * loader is busy. Image changes are handed to the loader from inside an observer callback, so they
 * run only after a value is delivered.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.CameraTargetHolder
import com.zendelix.showcase.livedata.DataLoader

/**
 * Base class (view) model for building views like "OOI detail view", and the 'edit' specialization.
 */
abstract class EditOoiViewModel<T : OoiDetailed, V : OoiDetailedBuilder<V, T>>(application: Application) :
    AndroidViewModel(application) {

    /**
     * When `wait` is null, `CLOSE_SAVED` is the only event for which `saveAndNavigate` waits for
     * saving.
     */
    enum class NavigationEvent {
        CLOSE_SAVED,
        CLOSE_DELETED,
        CUSTOM_ACTION,
        EDIT_GEOMETRY,
        PREVIEW,
    }

    /**
     * This is assigned only by `initialize`; reading it before that throws
     * `UninitializedPropertyAccessException`, and so does `onCleared`.
     */
    protected lateinit var repositoryLiveData: DataLoader<T>

    fun asLiveData(): LiveData<T> {
        return repositoryLiveData
    }

    /** The loader of the item, as the subclasses name it. */
    protected val repository: DataLoader<T>
        get() = repositoryLiveData

    val ooi: LiveData<T>
        get() = repositoryLiveData

    fun data(): LiveData<T> = repositoryLiveData

    /**
     * It is kept private so that only this class posts events; views receive it as read-only
     * `LiveData` through `getNavigationEvents`.
     */
    private val navigationEvents = CameraTargetHolder<NavigationEvent>()

    fun getNavigationEvents(): LiveData<NavigationEvent> {
        return navigationEvents
    }

    val isLoading: Boolean
        get() = repositoryLiveData.isLoading

    /**
     * A null current value gives false, because `null == true` is false.
     */
    val isDetailAvailable: Boolean
        get() = repositoryLiveData.itemId != null && !repositoryLiveData.hasError() && repositoryLiveData.getValue()?.isValid == true

    val hasUnsavedChanges: Boolean
        get() = repositoryLiveData.hasUnsavedChanges()

    /**
     * You must call this first! Before anything else.
     */
    fun initialize(itemId: String?, repositoryArgs: Bundle?) {
        // A second call returns early, so the first loader stays and the new `itemId` and
        // `repositoryArgs` are ignored.
        if (this::repositoryLiveData.isInitialized) return
        val obj = createRepository(getApplication(), itemId, repositoryArgs)
        obj.sync()
        repositoryLiveData = obj
    }

    abstract fun edit(block: (V, T) -> Unit)

    private fun applyEdits() {
        // Nothing is saved when the loader holds no value, or when `prepareOoi` returns null,
        // which the base class always does.
        repositoryLiveData.getValue()?.let { oldOoi ->
            val newOoi = prepareOoi(oldOoi)
            if (newOoi != null) {
                this.repositoryLiveData.update(newOoi)
            }
        }
    }

    @CallSuper
    override fun onCleared() {
        super.onCleared()
        this.repositoryLiveData.release()
    }

    open fun stop() {
        this.repositoryLiveData.stop()
    }

    fun deleteItem() {
        val app = RepositoryManager.instance(getApplication())

        //-- Recently viewed
        // The deleted item must not stay in the recently viewed basket.
        app.baskets.run {
            // The remove request is sent only when the basket holds the item, and it is fired
            // asynchronously with no callback.
            val recentlyViewedLid = BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId()
            if (isContainedIn(recentlyViewedLid, this@EditOoiViewModel.repositoryLiveData.itemId)) {
                updateItems(recentlyViewedLid, BasketsRepository.Utils.BasketOp.REMOVE, this@EditOoiViewModel.repositoryLiveData.itemId).async(null)
            }
        }

        // The loader's item is cleared before `CLOSE_DELETED` is posted, by either branch below.
        this.repositoryLiveData.update(null)

        // While loading, the event is held back until `finishEditing` invokes its callback;
        // otherwise it is posted at once.
        if (isLoading) {
            this.repositoryLiveData.finishEditing(onFinished = (object : Function0<Unit> {
                fun closeDeleted() {
                    navigationEvents.value = NavigationEvent.CLOSE_DELETED
                }

                override fun invoke() {
                    closeDeleted()
                }
            }))
        } else {
            this.navigationEvents.value = NavigationEvent.CLOSE_DELETED
        }
    }

    fun saveAndNavigate(navigationEvent: NavigationEvent, wait: Boolean? = null) {
        applyEdits()

        // For example, `wait` = null with `CLOSE_SAVED` gives true, and with `PREVIEW` gives
        // false; an explicit `wait` always overrides this.
        val waitForSaving = (wait ?: (navigationEvent == NavigationEvent.CLOSE_SAVED))
        if (isLoading) {
            this.repositoryLiveData.finishEditing(waitForSaving, (object : Function0<Unit> {
                fun postNavigationEvent() {
                    navigationEvents.value = navigationEvent
                }

                override fun invoke() {
                    postNavigationEvent()
                }
            }))
        } else {
            // With no load in progress, waiting means asking the manager to sync this loader's
            // repository type before the event is posted.
            if (waitForSaving) {
                val app = RepositoryManager.instance(getApplication())
                app.requestSync(this@EditOoiViewModel.repositoryLiveData.repositoryType)
            }

            this.navigationEvents.value = navigationEvent
        }
    }

    fun addImage(image: Image) {
        // The change is applied from inside an observer registered through `observeOnce`, so it
        // waits until the loader delivers a value.
        repositoryLiveData.observeOnce(object : Observer<T> {
            override fun onChanged(detailed: T) {
                repositoryLiveData.addImage(image)
            }
        })
    }

    fun removeImage(image: Image) {
        repositoryLiveData.observeOnce(object : Observer<T> {
            override fun onChanged(detailed: T) {
                repositoryLiveData.removeImage(image)
            }
        })
    }

    fun setCoverImage(image: Image) {
        repositoryLiveData.observeOnce(object : Observer<T> {
            override fun onChanged(detailed: T) {
                repositoryLiveData.setCoverImage(image)
            }
        })
    }

    /**
     * `callback` receives null when the loader finds no image for `uri`.
     */
    fun findImage(uri: String, callback: (Image?) -> Unit) {
        repositoryLiveData.observeOnce(object : Observer<T> {
            override fun onChanged(detailed: T) {
                callback(repositoryLiveData.findImage(uri))
            }
        })
    }

    /** Whether the draft holds the image made from the picked file at [uri]. */
    fun hasImageFile(uri: String) = repositoryLiveData.findImage(uri) != null

    /**
     * Makes the picked file at [uri] an image of the item: a draft image whose local uri is the file's, copied into
     * the store, from where it is uploaded with the item; [onAdded] runs once the draft holds it.
     */
    fun addImageFile(uri: String, onAdded: () -> Unit) {
        // If `newImage` returns null or the upload is refused, the method returns silently and
        // `onAdded` never runs.
        val image = repositoryLiveData.newImage(uri) ?: return
        if (!repositoryLiveData.uploadImage(image)) return
        // This observer stays registered until a delivered value contains the image; it then
        // removes itself and calls `onAdded` once.
        repositoryLiveData.observeForever(object : Observer<T> {
            override fun onChanged(value: T) {
                if (!hasImageFile(uri)) return
                repositoryLiveData.removeObserver(this)
                onAdded()
            }
        })
    }

    /**
     * `initialize` is the only caller, so this runs at most once per view model.
     */
    protected abstract fun createRepository(application: Application, itemId: String?, args: Bundle?): DataLoader<T>

    /**
     * Called right before saving a new version of the OOI to make additional program-driven changes.
     *
     * @return <code>null</code> if no changes were made, otherwise the updated OOI.
     */
    protected open fun prepareOoi(current: T): T? = null
}
