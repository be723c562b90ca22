package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.Observer
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.toBuilder
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

abstract class DataLoader<T : OoiDetailed>(
    application: Application,
    private val contentRepository: Repository<T>,
    private val foreignContentRepository: ForeignContentRepository<T>?,
    identifier: String?,
    private val initialArgs: Bundle?,
    intentFilters: Array<IntentFilter>?
) : DraftLiveData<T>(application, *(intentFilters ?: emptyArray())) {

    var ooiId: String? = identifier
        private set

    val itemId: String? get() = ooiId

    private var activeRepository: Repository<T> = contentRepository
    private var error = false
    private var saving = false
    private val editable = true
    private val pendingCallbacks: Queue<() -> Unit> = LinkedList<() -> Unit>()

    init {
        // Foreign content is reached only through foreignRepository, which load switches to when
        // this repository yields no request.
        require(contentRepository !is ForeignContentRepository<*>) { "repository must not be a ForeignContentRepository" }
    }

    protected open fun isEditable() = editable

    override fun isModifiable() = isEditable()

    protected val repository: Repository<T>
        get() = activeRepository

    val activeRepositoryType: Repository.Type
        get() = activeRepository.type

    val repositoryType: Repository.Type
        get() = activeRepositoryType

    /** An edit is pending: the draft differs from what was loaded or saved. */
    val isLoading: Boolean
        get() = isModified || saving

    val isLoaded: Boolean
        get() = value != null

    val isSubscribed: Boolean
        get() = isRegistered

    /** True when an item with an id could not be loaded. */
    fun hasError() = error

    fun hasUnsavedChanges() = hasChanges()

    fun hasUser() = value != null

    /** The repository's own sync is requested after a save only where this allows it. */
    open fun isSyncAllowed() = true

    /** Starts loading and listening for changes of the item. */
    fun sync() = register()

    /** Saves the pending changes now and requests their sync (also where [isSyncAllowed] keeps each save from it). */
    fun syncNow() = finishEditing { RepositoryManager.instance(getApplication()).requestSync(repositoryType) }

    fun update(data: T?) = setDraft(data)

    fun save(data: T) = update(data)

    /** The profile pages' edits of the user: stored at once (and synced with the server). */
    fun setUser(data: T) {
        update(data)
        save()
    }

    fun applyEdit(data: T) = setUser(data)

    /** Drops the unsaved edits. */
    fun reset() {
        revert()
        discard()
    }

    /** Cancels what is loading and loads the item again. */
    fun stop() {
        oaxClient.cancel()
        reload()
    }

    fun release() {
        discard()
        unregister()
    }

    /**
     * Saves the draft; [onFinished] runs once it is saved when [wait] is set, else at once.
     */
    fun finishEditing(wait: Boolean = true, onFinished: () -> Unit) {
        if (wait && hasChanges()) {
            save(sync = true, block = onFinished)
        } else {
            save()
            onFinished()
        }
    }

    open fun save() {
        save(sync = true, block = null)
    }

    fun save(
        sync: Boolean = true,
        block: (() -> Unit)?
    ) {
        // Only one request runs at a time. Calls made during a save queue their block, which runs
        // on discard, and start no new request.
        if (saving) {
            if (block != null) {
                pendingCallbacks.add(block)
            }
            // Do nothing if a save is already running
            return
        }

        // A null request from the repository for the chosen operation counts as nothing to save.
        if (hasChanges()) {
            val draft = this.value
            if (ooiId == null && draft != null) {
                saving = true

                if (block != null) {
                    pendingCallbacks.add(block)
                }

                if (isEditable()) {
                    // We need the user at this point
                    UserProfileLiveData.holder[getApplication()].apply { register() }.observeOnce(Observer { user ->
                        val createMe = withUser(draft, user)

                        activeRepository.create(createMe).async(
                            createCallback(this, activeRepositoryType, sync, false)
                        )
                    })
                } else {
                    activeRepository.create(draft).async(
                        createCallback(this, activeRepositoryType, sync, false)
                    )
                }
            } else if (hasOriginal() && ooiId != null && draft != null) {
                saving = true

                if (block != null) {
                    pendingCallbacks.add(block)
                }

                activeRepository.update(draft).async(
                    createCallback(this, activeRepositoryType, sync, false)
                )
            } else if (hasOriginal() && ooiId != null && draft == null) {
                saving = true

                if (block != null) {
                    pendingCallbacks.add(block)
                }

                // The draft is null in this branch, so the delete is issued for the original.
                activeRepository.delete(original!!).async(
                    createCallback(this, activeRepositoryType, sync, true)
                )
            }
        }
    }

    open fun hasChanges(): Boolean {
        val draft = this.value
        val id = ooiId

        return when {
            (id == null && draft != null) -> activeRepository.create(draft) != null
            (hasOriginal() && id != null && draft != null) -> activeRepository.update(draft) != null
            (hasOriginal() && id != null && draft == null) -> activeRepository.delete(original!!) != null

            else -> false
        }
    }

    override fun load() {
        val id = ooiId
        error = false
        if (id == null) {
            if (!hasOriginal()) {
                postValue(contentRepository.newItem(initialArgs))
            } else {
                // With no id but an original, the current draft is posted again instead of being
                // replaced by a new item.
                postValue(this.value)
            }
        } else {
            // Try loading the content from the users' content repository
            val request = contentRepository.load(id)
            // A null request means the item is not in the user's own repository, so the foreign
            // repository is tried below.
            if (request != null) {
                request.async { t: T? -> error = t == null; setValue(t) }
            } else {
                var loadedSuccessfully = false
                if (getSdk().context.resources.getBoolean(R.bool.dms__enabled)) {
                    // Switching activeRepository here makes later saves, uploads and new images go
                    // through the foreign repository.
                    foreignContentRepository?.let { repository ->
                        activeRepository = repository

                        // Try loading the content from another users' content repository
                        if (!isReadOnly()) {
                            repository.prepareEdit(id).async { t: T? -> postValue(t) }
                        } else {
                            val additionalRequest = repository.load(id)
                            if (additionalRequest != null) {
                                additionalRequest.async { t: T? -> postValue(t) }
                            } else {
                                postValue(null)
                            }
                        }

                        // Marks that a request was issued, not that content was found. The request
                        // may still post null.
                        loadedSuccessfully = true
                    }
                }

                if (!loadedSuccessfully) {
                    // ID is set, so the OOI probably already exists so don't try to create a new item
                    error = true
                    postValue(null)
                }
            }
        }
    }

    override fun discard() {
        saving = false
        for (block in pendingCallbacks) {
            block()
        }
        pendingCallbacks.clear()

        super.discard()
    }

    protected open fun withUser(data: T, user: User?): T {
        // Returns data unchanged when there is no user. It also does so when author and source are
        // already set and either DMS is disabled or permissions are already present.
        user ?: return data

        val meta = data.getMeta()
        if (meta?.author != null && meta.source != null) {
            if (!getApplication().resources.getBoolean(R.bool.dms__enabled)) {
                return data
            }

            val permissions = meta.permissions
            if (!permissions.isNullOrEmpty()) {
                // Permission logic was (probably) already set before
                return data
            }
        }

        return edit(data) { builder -> builder.meta(buildMeta(data.type, data.getMeta(), user)) }
    }

    fun addImage(image: Image): Boolean {
        // Returns false without touching the draft when there is none. The elvis return exits
        // before setDraft runs.
        setDraft(value?.let { draft ->
            edit(draft) { builder ->
                builder.addImage(image, true)

                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    builder.primaryImage(image)
                }
            }
        } ?: return false)

        return true
    }

    fun setCoverImage(image: Image): Boolean {
        setDraft(value?.let { draft -> edit(draft) { builder -> builder.primaryImage(image) } } ?: return false)
        return true
    }

    /** The image of the draft that was made from the file at [uri], if any. */
    fun findImage(uri: String): Image? = value?.getImages()?.firstOrNull { it.get("localUri")?.toString() == uri }

    fun containsImage(image: Image) = value?.getImages()?.any { it.id == image.id } == true

    /** True when the image is part of the item as it was loaded or last saved. */
    fun isImageSaved(image: Image) = (original ?: value)?.getImages()?.any { it.id == image.id } == true

    fun uploadImage(image: Image): Boolean {
        val draft = this.value ?: return false
        var uploadMe = image
        // With no primary image yet, the first upload is marked primary.
        if (draft.getPrimaryImage() == null) {
            // Set this image as the primary image by default
            uploadMe = uploadMe.newBuilder().addRelation(ImageSnippet.Relation.IS_PRIMARY).build()
        }

        val uploadRequest = activeRepository.createImage(uploadMe) ?: return false
        uploadRequest.async { createImage ->
            if (createImage != null) {
                addImage(createImage)

                // We need the user at this point
                UserProfileLiveData.holder[getApplication()].apply { register() }.observeOnce(Observer { user ->
                    addImage(
                        createImage.newBuilder()
                            .meta(buildMeta(createImage.type, createImage.meta, user))
                            .build()
                    )
                })
            }
        }
        // True only means the upload request was issued. The image is added asynchronously once
        // the upload succeeds.
        return true
    }

    fun removeImage(image: Image): Boolean {
        setDraft(value?.let { draft ->
            edit(draft) { builder ->
                builder.removeImage(image)

                // Clears the primary image either when the removed image carries the primary
                // relation or when it equals the current primary image.
                if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY) || draft.getPrimaryImage() == image) {
                    builder.primaryImage(null)
                }
            }
        } ?: return false)

        return true
    }

    /**
     * Images can only be created for a draft that already has an id.
     */
    fun newImage(uri: String): Image? =
        if (value?.getId() != null) {
            activeRepository.newImage(uri, value?.getId())
        } else {
            null
        }

    private fun buildMeta(
        type: OoiType,
        meta: Meta?,
        user: User
    ): Meta {
        // An existing author and source are kept. Missing ones are filled from the user.
        return meta.toBuilder()
            .author(meta?.author
                ?: Author.builder()
                    .id(user.getId())
                    .profileImageId(user.primaryImage?.id)
                    .name(user.title)
                    .build())
            .workflow(meta?.workflow ?: Meta.WorkflowState.PUBLISHED)
            .source(meta?.source ?: user.getMeta()?.source)
            .apply {
                if (getApplication().resources.getBoolean(R.bool.dms__enabled)) {
                    if (meta?.permissions.isNullOrEmpty()) {
                        // Takes the permissions from the user's entry for this type, looking each
                        // raw value up with a trailing "Of" removed. Values Permission.from cannot
                        // map are dropped. The result is null when the user has no entry for the
                        // type.
                        val permission = user.getPermissions()
                            ?.content
                            ?.firstOrNull { it.type == type }
                            ?.permissions
                            ?.mapNotNull { Permission.from(it.mRawValue.removeSuffix("Of")) }
                            ?.toSet()

                        permissions(permission)
                    } else {
                        permissions(meta?.permissions)
                    }
                } else {
                    permissions(meta?.permissions)
                }
            }
            .build()
    }

    /**
     * Provides a generic way of updating an OOI: the changes made by [block] on a builder
     * of [data] are applied and the resulting object is returned.
     */
    protected abstract fun edit(data: T, block: (OoiDetailedBuilder<*, *>) -> Unit): T

    companion object {
        /**
         * Holds the loader only weakly, so a pending request does not keep it alive. A null result
         * keeps the draft, clears the saving state, runs queued callbacks and requests no sync.
         * On success the sync is still requested even if the
         * loader is gone, which is why the application is captured strongly above.
         */
        private fun <T : OoiDetailed> createCallback(
            dataLoader: DataLoader<T>,
            type: Repository.Type,
            sync: Boolean,
            delete: Boolean
        ): (T?) -> Unit {
            val app = dataLoader.getApplication()
            val weakRef = WeakReference(dataLoader)

            return { result: T? ->
                if (result == null) {
                    weakRef.get()?.let { loader ->
                        loader.saving = false
                        val blocks = loader.pendingCallbacks.toList()
                        loader.pendingCallbacks.clear()
                        blocks.forEach { it() }
                    }
                }
                result?.let { created ->
                    val addMe = weakRef.get()
                    addMe?.let {
                        // Runs before ooiId and value are updated, so queued save callbacks run
                        // and saving is cleared while the old id and value are still in place.
                        addMe.discard()

                        if (delete) {
                            // With the id cleared, the next save with a draft takes the create
                            // branch.
                            addMe.ooiId = null
                            addMe.value = null
                        } else {
                            addMe.ooiId = created.id
                            // Set the updated object
                            addMe.value = created
                        }
                    }

                    if (sync && addMe?.isSyncAllowed() != false) {
                        // Request a sync for the repository type
                        RepositoryManager.instance(app).requestSync(type)
                    }
                }
            }
        }
    }
}
