/*
 * A base class for a repository of one Type of synced objects, which keeps a local store run by
 * SyncEngine in step with a server. It lets callers load, count, delete and restore objects by id,
 * and attach images, documents and blobs to them. An id is either a local id, which starts with a
 * Type identifier and a colon, or a backend id. The load, delete, restore and blob methods first
 * turn the ids they get into this repository's local ids, using RepositoryManager and the engine.
 * Subclasses supply item creation, updates and server calls through abstract methods, and can
 * change defaults through overridable hooks. Changes are announced per type and id with in-process
 * LocalBroadcastManager intents, and a package-limited broadcast across processes announces the
 * end of a sync, which each repository's receiver turns into syncDidFinish.
 */
package com.zendelix.sdk.api.sync;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * T is the item type; load casts the OoiDetailed returned by contents().loadOoi straight to T, so
 * a subclass's T has to be the class stored under its Type.
 */
public abstract class Repository<T extends Identifiable>
{
	/**
	 * Extras of the cross-process sync-finished broadcast: the sending process id, the SyncTrigger
	 * and an optional Serializable SyncError.
	 */
	private static final String EXTRA_PID = "pid";
	private static final String EXTRA_SYNC_TRIGGER = "sync_trigger";
	private static final String EXTRA_SYNC_ERROR = "sync_error";

	static final String OBJECT_URI = "%s://object/%s";

	/**
	 * Per-type action templates filled with Type.mIdentifier, so a receiver for one type never
	 * sees another type's changes; TOURS gives "com.zendelix.sdk.api.sync.tours.ACTION_UPDATED".
	 */
	static final String ACTION_UPDATED = "com.zendelix.sdk.api.sync.%s.ACTION_UPDATED";
	static final String ACTION_CREATED = "com.zendelix.sdk.api.sync.%s.ACTION_CREATED";
	static final String ACTION_DELETED = "com.zendelix.sdk.api.sync.%s.ACTION_DELETED";

	private static final String REPOSITORY_URI = "repository://%s";

	/**
	 * Type-independent actions sent with no data once createImage or createDocument has stored a
	 * new media item.
	 */
	public static final String ACTION_IMAGE_CREATED = "com.zendelix.sdk.api.sync.ACTION_IMAGE_CREATED";
	public static final String ACTION_DOCUMENT_CREATED = "com.zendelix.sdk.api.sync.ACTION_DOCUMENT_CREATED";
	private static final String ACTION_SYNC_FINISHED = "com.zendelix.sdk.api.sync.ACTION_SYNC_FINISHED";

	/**
	 * The value objectsBatchSize returns unless a subclass overrides it.
	 */
	private static final int DEFAULT_BATCH_SIZE = 50;

	private final OAX mOA;
	private final SyncEngine mSyncEngine;
	private final DbJson mDbJson;
	private final Type mType;

	/**
	 * Trigger of the latest sync as recorded by syncDidStart; it is AUTOMATIC until a sync starts.
	 */
	private SyncTrigger mSyncTrigger;
	/**
	 * Ids loaded by loadCachedIds; null until first needed and set back to null by reset and
	 * safeReset, so the next getCachedIds call reloads them. Readers get copies from getCachedIds,
	 * never this set.
	 */
	private Set<String> mCachedIds;

	/**
	 * The engine is built with this repository, and a receiver is registered for the sync-finished
	 * broadcast of this type only, so every process that holds the repository learns when any
	 * process finishes a sync.
	 */
	protected Repository(@NonNull OAX oa, @NonNull Type type)
	{
		mOA = oa;
		mType = type;
		mSyncEngine = new SyncEngine(oa.getContext(), this);
		mDbJson = new DbJson();
		mSyncTrigger = SyncTrigger.AUTOMATIC;

		final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, @Nullable Intent intent)
			{
				// Only broadcasts from another process are handled. The process that ran the sync
				// sends this broadcast from inside its own syncDidFinish, so handling it here as
				// well would run syncDidFinish a second time and send yet another broadcast. A
				// broadcast without a pid extra reads as -1 and is ignored.
				final int protectPid = android.os.Process.myPid();
				final int syncPid = intent != null ? intent.getIntExtra(EXTRA_PID, -1) : -1;

				if (syncPid != -1 && syncPid != protectPid)
				{
					// A broadcast with no trigger extra falls back to AUTOMATIC.
					final SyncTrigger syncTrigger = SyncTrigger.from(intent, EXTRA_SYNC_TRIGGER, SyncTrigger.AUTOMATIC);

					final SyncError syncError;
					// No error extra means the sync succeeded, and syncDidFinish then takes the
					// null error as success.
					if (intent.hasExtra(EXTRA_SYNC_ERROR))
					{
						syncError = (SyncError) intent.getSerializableExtra(EXTRA_SYNC_ERROR);
					}
					else
					{
						syncError = null;
					}

					// The cache refresh and broadcasts are handed to an asynchronous block instead
					// of running inside onReceive itself.
					mOA.util().block(new Runnable()
					{
						@Override
						public void run()
						{
							syncDidFinish(syncPid, syncTrigger, syncError);
						}
					}).async(null);
				}
			}
		};

		// The registerReceiver overload with flags exists from API 33 on; RECEIVER_NOT_EXPORTED
		// keeps other apps out, while the broadcast from sendSyncDidFinishBroadcast is sent to
		// this package only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mOA.getContext().registerReceiver(broadcastReceiver, createSyncDidFinish(type), Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			mOA.getContext().registerReceiver(broadcastReceiver, createSyncDidFinish(type));
		}
	}

	/**
	 * Fills the id cache ahead of time when caching is enabled; otherwise it does nothing.
	 */
	protected void lazyInit()
	{
		if (shouldCacheIdsInMemory()) {
			refreshCachedIds();
		}
	}

	/**
	 * Source of the in-memory cache, which subclasses may override; by default it copies every
	 * backend id the engine knows into a new HashSet.
	 */
	protected Set<String> loadCachedIds()
	{
		return new HashSet<>(getSyncEngine().loadBackendIds());
	}

	/**
	 * Loads the cache on first use or when force is true, and returns a fresh copy so callers
	 * cannot change the cache. With caching disabled, mCachedIds is never filled here and an empty
	 * set comes back.
	 */
	private synchronized Set<String> getCachedIds(boolean force)
	{
		if (shouldCacheIdsInMemory()) {
			if (mCachedIds == null || force) {
				mCachedIds = loadCachedIds();
			}
		}

		return mCachedIds != null ? new HashSet<>(mCachedIds) : new HashSet<String>();
	}

	/**
	 * Forces a reload from loadCachedIds; it is called after deletes, restores and successful
	 * syncs so that hasId and getCount see the new state.
	 */
	protected synchronized void refreshCachedIds()
	{
		getCachedIds(true);
	}

	protected synchronized SyncTrigger getSyncTrigger()
	{
		return mSyncTrigger;
	}

	/**
	 * Resolves any id form to a request for the item. A local id of this type loads directly. A
	 * local id of another type is mapped to its backend id and then to whichever local id of this
	 * type shares it. A backend id known here is mapped to its local id inside a block. Example:
	 * "foreign_tours:7" given to TOURS maps to backend "abc", whose local ids
	 * {"tours:3","foreign_tours:7"} yield "tours:3", which then loads directly. Ids that cannot be
	 * resolved give a null request.
	 */
	public BaseRequest<T> load(final String id)
	{
		if (id == null) {
			return null;
		}

		if (SyncUtils.isLocalId(id)) {
			// Ids of this repository's own type need no mapping and load straight from contents().
			if (Type.fromId(id) == getType()) {
				return new TransformRequest<OoiDetailed, T>(getOA().contents().loadOoi(id))
				{
					@Override
					public T to(OoiDetailed ooiDetailed)
					{
						return (T) ooiDetailed;
					}
				};
			}

			final RepositoryManager repositoryManager = RepositoryManager.instance(mOA.getContext());
			final List<String> backendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

			if (backendIds != null && backendIds.size() == 1) {
				final String backendId = backendIds.get(0);
				// If the mapping still gives a local id, there is no backend id through which an
				// object of this type could be found.
				if (SyncUtils.isLocalId(backendId)) {
					return null;
				}

				final Map<String, Set<String>> localIdsMap = repositoryManager.mapBackendIdsToLocalIds(CollectionUtils.wrap(backendId));
				if (localIdsMap != null && localIdsMap.size() == 1) {
					final Set<String> possibleCandidates = localIdsMap.get(backendId);
					if (possibleCandidates != null && !possibleCandidates.isEmpty()) {
						// The first candidate with this type wins; the recursive call then takes
						// the same-type branch above.
						for (String candidate : possibleCandidates) {
							if (Type.fromId(candidate) == getType()) {
								return load(candidate);
							}
						}
					}
				}
			}

			return null;
		}

		// A backend id already known here; the lookup to a local id runs inside the block, and the
		// chained load with that local id takes the same-type branch.
		if (hasId(id)) {
			final Block<String> idBlock = new Block<String>()
			{
				@Override
				public String get()
				{
					return getSyncEngine().mapBackendIdToLocalId(id);
				}
			};

			return new ChainedRequest<String, T>(getOA().util().block(idBlock))
			{
				@Override
				public BaseRequest<T> with(String localId)
				{
					return Repository.this.load(localId);
				}
			};
		}

		return null;
	}

	/**
	 * Returns null for items this repository does not hold. Otherwise the request yields the item
	 * when deleteByIds deleted something, and null when it returned an empty list.
	 */
	public BaseRequest<T> delete(@NonNull final T item)
	{
		if (item == null || !hasId(item.getId())) {
			return null;
		}

		return new TransformRequest<List<String>, T>(deleteByIds(CollectionUtils.wrap(item.getId())))
		{
			@Override
			public T to(List<String> strings)
			{
				return !strings.isEmpty() ? item : null;
			}
		};
	}

	/**
	 * Blocking; call it only from inside a block. Ids of this type pass through as they are. Local
	 * ids of other types go through their backend id, and backend ids are looked up in this
	 * engine. Ids that cannot be mapped are skipped, and duplicates in the input stay duplicated.
	 */
	@NonNull
	protected List<String> findMatchingLocalIdsBlocking(Collection<String> ids)
	{
		final List<String> localIds = new ArrayList<>();

		for (String id : ids) {
			if (Type.fromId(id) == getType()) {
				// It is already a local id, e.g. "tours:..."
				localIds.add(id);
				continue;
			}

			if (SyncUtils.isLocalId(id)) {
				final List<String> backendIds = RepositoryManager.instance(getOA().getContext())
					.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

				if (backendIds != null && backendIds.size() == 1) {
					id = backendIds.get(0);
				}
				else {
					continue;
				}
			}

			String localIdForBackendId = getSyncEngine().mapBackendIdToLocalId(id);

			if (localIdForBackendId != null) {
				localIds.add(localIdForBackendId);
			}
		}

		return localIds;
	}

	/**
	 * Deletes the objects and their media, then announces every id under which listeners may know
	 * them. The request yields the local ids that were deleted, or an empty list when the engine
	 * reports failure.
	 */
	public BaseRequest<List<String>> deleteByIds(final Collection<String> ids)
	{
		return getOA().util().block(() -> {
			final List<String> localIds = findMatchingLocalIdsBlocking(ids);
			// Backend ids are looked up before the delete runs, while the local objects still
			// exist.
			final Map<String, String> backendIdsMap = getSyncEngine().mapLocalIdsToBackendIds(localIds);
			CollectionUtils.removeNulls(backendIdsMap.values());

			// The cache is refreshed before the broadcast so that receivers calling hasId or
			// getCount already see the deletion.
			if (getSyncEngine().deleteObjectsAndRelatedMedia(localIds)) {
				refreshCachedIds();
				// Local and backend ids are merged into one set, so each id gets exactly one
				// delete intent.
				final Set<String> allIds = new HashSet<>(localIds);
				allIds.addAll(backendIdsMap.values());

				sendDeleteBroadcast(allIds.toArray(new String[0]));
				return localIds;
			}

			return Collections.emptyList();
		});
	}

	public BaseRequest<IdListResponse> loadIds(@NonNull final RepositoryQuery repositoryQuery)
	{
		return loadIds(repositoryQuery, null);
	}

	/**
	 * RepositoryQuery.mUseBackendIds chooses whether the response lists backend ids or local ids.
	 */
	public BaseRequest<IdListResponse> loadIds(@NonNull final RepositoryQuery repositoryQuery,
		@Nullable final CachingOptions cachingOptions)
	{
		if (repositoryQuery.mUseBackendIds) {
			return loadBackendIds(repositoryQuery, cachingOptions);
		}

		return loadLocalIds(repositoryQuery, cachingOptions);
	}

	public BaseRequest<IdListResponse> loadLocalIds(@NonNull final RepositoryQuery repositoryQuery)
	{
		return loadLocalIds(repositoryQuery, null);
	}

	/**
	 * The caching options are evaluated inside the block before the local query runs, so any sync
	 * they call for happens off the caller's thread and before the ids are read.
	 */
	public BaseRequest<IdListResponse> loadLocalIds(@NonNull final RepositoryQuery repositoryQuery,
		@Nullable final CachingOptions cachingOptions)
	{
		final Block<IdListResponse> idListResponseBlock = new Block<IdListResponse>()
		{
			@Override
			public IdListResponse get()
			{
				SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), Repository.this, cachingOptions);

				return getSyncEngine().queryLocalIds(repositoryQuery);
			}
		};

		return getOA().util().block(idListResponseBlock);
	}

	private BaseRequest<IdListResponse> loadBackendIds(@NonNull final RepositoryQuery repositoryQuery)
	{
		return loadBackendIds(repositoryQuery, null);
	}

	/**
	 * Runs the local query and then swaps each local id for its backend id. Objects without a
	 * backend id are dropped, and the size and total count are lowered by the same amount.
	 */
	private BaseRequest<IdListResponse> loadBackendIds(@NonNull final RepositoryQuery repositoryQuery,
		@Nullable final CachingOptions cachingOptions)
	{
		return getOA().util().block(() -> {

			SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), Repository.this, cachingOptions);

			final IdListResponse idListResponse = getSyncEngine().queryLocalIds(repositoryQuery);
			// A null query result passes through as null.
			if (idListResponse == null) {
				return null;
			}

			final List<String> localIds = idListResponse.getIds();
			final Map<String, String> backendIdsMap = getSyncEngine().mapLocalIdsToBackendIds(localIds);
			final List<String> backendIds = new ArrayList<>(backendIdsMap.values());
			CollectionUtils.removeNulls(backendIds);

			// Example: 10 local ids of which 8 have backend ids give delta 2, a size of 8, and a
			// total count of 98 when the local total was 100.
			final int delta = localIds.size() - backendIds.size();

			final int modificatedSize = localIds.size() - delta;

			final int modifiedTotalCount = idListResponse.getTotalCount() - delta;

			return new IdListResponse.Simple(backendIds, idListResponse.getStartIndex(), modificatedSize, modifiedTotalCount);
		});
	}

	/**
	 * Same as hasId(id, true): the cached ids are used without forcing a reload.
	 */
	public boolean hasId(String id)
	{
		return hasId(id, true);
	}

	/**
	 * Answers whether this repository holds the object. cached=false forces a reload of the
	 * in-memory ids first; without the cache, the engine is asked directly.
	 */
	public boolean hasId(String id, boolean cached)
	{
		// Any id that starts with this type's identifier counts as held, without a lookup.
		if (Type.fromId(id) == getType()) {
			return true;
		}

		if (shouldCacheIdsInMemory()) {
			return getCachedIds(!cached).contains(id);
		}

		return getSyncEngine().containsBackendId(id);
	}

	/**
	 * Hook for filter suggestions on a query result; returns null by default.
	 */
	protected List<FilterSuggestion> generateSuggestions(IdListResponse response, RepositoryQuery repositoryQuery)
	{
		return null;
	}

	/**
	 * Hook for a batch size; the default is 50.
	 */
	protected int objectsBatchSize()
	{
		return DEFAULT_BATCH_SIZE;
	}

	/**
	 * Hook that is false by default; subclasses return true to favour local deletes over remote
	 * updates.
	 */
	protected boolean prioritizeLocalDeletesOverRemoteUpdates()
	{
		return false;
	}

	/**
	 * Hook that turns the in-memory id cache on or off; while it returns false, hasId and getCount
	 * go to the engine on each call.
	 */
	protected boolean shouldCacheIdsInMemory()
	{
		return true;
	}

	/**
	 * Counts the ids in the cache as it stands, without forcing a reload.
	 */
	public int getCount()
	{
		return getCount(true);
	}

	/**
	 * The same count as getCount(true), but run inside a block and delivered through a request.
	 */
	public BaseRequest<Integer> getCountRequest()
	{
		return getOA().util().block(() -> getCount(true));
	}

	/**
	 * With caching on, cached=false reloads the ids before counting; without caching, all backend
	 * ids are loaded from the engine and counted.
	 */
	public int getCount(boolean cached)
	{
		if (shouldCacheIdsInMemory()) {
			return getCachedIds(!cached).size();
		}

		return getSyncEngine().loadBackendIds().size();
	}

	/**
	 * Resolves ids the same way as findMatchingLocalIdsBlocking and restores the objects. The
	 * request yields the local ids, or an empty list when the engine reports failure.
	 */
	public BaseRequest<List<String>> restoreByIds(final Collection<String> ids)
	{
		return getOA().util().block(new Block<List<String>>()
		{
			@Override
			public List<String> get()
			{
				final List<String> localIds = new ArrayList<>();
				for (String id : ids) {
					// So it doesn't matter if its only the backendId or the full localId in the request
					if (Type.fromId(id) == getType()) {
						// the ids are already localIds, e.g. tours:...
						localIds.add(id);
						continue;
					}

					if (SyncUtils.isLocalId(id)) {
						final List<String> backendIds = RepositoryManager.instance(getOA().getContext())
							.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

						if (backendIds != null && backendIds.size() == 1) {
							id = backendIds.get(0);
						}
						else {
							continue;
						}
					}

					String localIdForBackendId = getSyncEngine().mapBackendIdToLocalId(id);

					if (localIdForBackendId != null) {
						localIds.add(localIdForBackendId);
					}
				}

				// After a restore, the backend ids are looked up once the objects exist again, and
				// both id forms are announced as updates rather than creations.
				if (getSyncEngine().restoreObjects(localIds)) {
					refreshCachedIds();
					final Set<String> allIds = new HashSet<>(localIds);
					final Map<String, String> backendIdsMap = getSyncEngine().mapLocalIdsToBackendIds(localIds);
					CollectionUtils.removeNulls(backendIdsMap.values());
					allIds.addAll(backendIdsMap.values());

					sendUpdateBroadcast(allIds.toArray(new String[allIds.size()]));
					return localIds;
				}

				return Collections.emptyList();
			}
		});
	}

	abstract public T newItem(Bundle bundle);

	abstract public BaseRequest<T> create(T t);

	abstract public BaseRequest<T> update(T t);

	/**
	 * Builds an unsaved Image whose newly generated id is also stored as its "localId". The parent
	 * and the source uri are recorded through SyncUtils so that createImage can find them later.
	 */
	public Image newImage(String originalUri, @Nullable String parentId)
	{
		final String localId = getSyncEngine().generateId();
		Image.Builder builder = Image.builder().id(localId).set("localId", localId);
		SyncUtils.setParentId(builder, parentId);
		builder = SyncUtils.setLocalUri(builder, originalUri);

		return builder.build();
	}

	/**
	 * Returns a null request unless the image is syncable and has a local uri. The block reads the
	 * content at that uri and stores it through the engine as IMAGE media under the recorded
	 * parent. It yields the stored image, or null when the engine returns nothing or an
	 * IOException occurs.
	 */
	public BaseRequest<Image> createImage(@NonNull Image image)
	{
		if (!SyncUtils.isSyncable(image) || SyncUtils.getLocalUri(image) == null) {
			return null;
		}

		return getOA().util().block(new Block<Image>()
		{
			@Override
			public Image get()
			{
				final String parentId = SyncUtils.getParentId(image);
				final Uri localUri = SyncUtils.getLocalUri(image);

				try {

					// An existing meta is kept and only its timestamp is replaced; an image with
					// no meta gets a new one.
					final Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
					// The stream is opened before createMedia takes the content. It is closed
					// once createMedia returns or anything before it throws.
					final InputStream inputStream = getOA().getContext().getContentResolver().openInputStream(localUri);
					final ObjectNode newMedia;
					try {

					// Set the creation and modification timestamp
					final Image localImage = SyncUtils.resetLocalUri(image.newBuilder()
						.meta(metaBuilder.timestamp(Timestamp.builder().createdAt(TimestampUtils.iso8601Timestamp()).lastModifiedAt(
							TimestampUtils.iso8601Timestamp()).build()).build())).build();

					// The copy handed to the engine has its local uri reset through SyncUtils, and
					// its created and modified times set to now.
					newMedia = mSyncEngine.createMedia(
						SyncMedia.Type.IMAGE,
						parentId,
						ObjectMappers.getSharedValidatingMapper().convertValue(localImage, ObjectNode.class),
						inputStream
					);

					}
					finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}

					// The intent has no data, so listeners learn only that some image was created;
					// the stored JSON converted back to an Image is returned.
					if (newMedia != null) {
						LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(
							new Intent(ACTION_IMAGE_CREATED)
						);
						return ObjectMappers.getSharedValidatingMapper().convertValue(newMedia, Image.class);
					}

					return null;
				}
				catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	 * Like newImage, but the source uri is also stored as the document's url.
	 */
	public Document newDocument(String originalUri, @Nullable String parentId)
	{
		final String localId = getSyncEngine().generateId();
		Document.Builder builder = Document.builder().id(localId).set("localId", localId)
			.url(originalUri);

		SyncUtils.setParentId(builder, parentId);
		builder = SyncUtils.setLocalUri(builder, originalUri);

		return builder.build();
	}

	/**
	 * Works like createImage for DOCUMENT media, and also sets the document's title from the
	 * content's file name.
	 */
	public BaseRequest<Document> createDocument(@NonNull Document document)
	{
		if (!SyncUtils.isSyncable(document) || SyncUtils.getLocalUri(document) == null) {
			return null;
		}

		return getOA().util().block(new Block<Document>()
		{
			@Override
			public Document get()
			{
				final String parentId = SyncUtils.getParentId(document);
				final Uri localUri = SyncUtils.getLocalUri(document);

				try {

					ContentResolver contentResolver = getOA().getContext().getContentResolver();

					// The last path segment of the uri is the fallback name, used when the
					// resolver has no display name or returns no row.
					String name = localUri.getLastPathSegment();

					// Prefer the display name of the content over the last path segment
					Cursor cursor = contentResolver.query(localUri, new String[] {
						OpenableColumns.DISPLAY_NAME
					}, null, null, null);

					if (cursor != null) {
						try {
							// Only the first row is read, and the cursor is closed even if reading
							// fails.
							if (cursor.moveToFirst()) {
								name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
							}
						}
						finally {
							cursor.close();
						}
					}

					final Meta.Builder metaBuilder = document.getMeta() != null ? document.getMeta().newBuilder() : Meta.builder();

					// The stream is closed in the finally below, whether or not createMedia
					// throws.
					final InputStream inputStream = getOA().getContext().getContentResolver().openInputStream(localUri);
					final ObjectNode newMedia;
					try {
					final Document localDocument = SyncUtils.resetLocalUri(document.newBuilder().title(name)
						.meta(metaBuilder.timestamp(Timestamp.builder().createdAt(TimestampUtils.iso8601Timestamp()).lastModifiedAt(
							TimestampUtils.iso8601Timestamp()).build()).build())).build();

					newMedia = getSyncEngine().createMedia(SyncMedia.Type.DOCUMENT,
						parentId,
						ObjectMappers.getSharedValidatingMapper().convertValue(localDocument, ObjectNode.class),
						inputStream
					);

					}
					finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}

					// As with images, the intent has no data, and the stored JSON is converted
					// back to a Document.
					if (newMedia != null) {
						LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(
							new Intent(ACTION_DOCUMENT_CREATED)
						);
						return ObjectMappers.getSharedValidatingMapper().convertValue(newMedia, Document.class);
					}

					return null;
				}
				catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		});
	}

	/**
	 * Creates a blob on the given repository object with the data from the given InputStream.
	 * <p>
	 * Warning: The InputStream will be closed by the sdk once the blob was created, so it's singleton-useable only.
	 *
	 * @param parentId   The parentId of the item which should be user as a blob store for this data
	 * @param identifier A String identifying the given data. Blobs with the same identifier on the same parent overwrite each other.
	 * @param metadata   An ObjectNode which can be used to describe the data
	 * @param inputStream The data which should be written into this blob
	 * @return true if the operation was successful, otherwise false
	 */
	public BaseRequest<Boolean> createBlob(final String parentId, final String identifier, final ObjectNode metadata, final InputStream inputStream)
	{
		// The parent may be given as any id form; an id of another type is resolved through its
		// backend id to this repository's local id, and the request yields false if that fails.
		// The stream is closed here only when the engine reports success, and an IOException
		// yields false.
		return getOA().util().block(new Block<Boolean>()
		{
			@Override
			public Boolean get()
			{
				try {
					String parentLocalId = parentId;

					// Check parentId
					if (Type.fromId(parentLocalId) != getType()) {
						// A parent that cannot be mapped to exactly one backend id, or whose
						// backend id has no local object here, ends the call with false before
						// anything is written.
						final List<String> backendIds = RepositoryManager.instance(getOA().getContext())
							.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(parentLocalId));

						if (backendIds != null && backendIds.size() == 1) {
							parentLocalId = getSyncEngine().mapBackendIdToLocalId(backendIds.get(0));
							if (parentLocalId == null) {
								return false;
							}
						}
						else {
							return false;
						}
					}

					boolean result = getSyncEngine().createBlob(parentLocalId, identifier, metadata, inputStream);
					if (result && inputStream != null) {
						inputStream.close();
					}
					return result;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}

	/**
	 * Reads a SyncBlob from the given repository object with the sync key, which needs to be closed manually after use.
	 *
	 * @param parentId The local parentId of the parent repository object to load the SyncBlob from
	 * @param identifier   The identifier which is internally used to identify/distinguish the SyncBlob on the given repository object
	 * @return A SyncBlob which provides an inputstream as well as an optional etag and the size of the data
	 */
	public BaseRequest<SyncBlob> getBlob(final String parentId, final String identifier)
	{
		// Resolves the parent in the same way as createBlob and yields null when it cannot. The
		// caller must close the SyncBlob it gets back.
		return mOA.util().block(new Block<SyncBlob>()
		{
			@Override
			public SyncBlob get()
			{
				String parentLocalId = parentId;

				// Check parentId
				if (Type.fromId(parentLocalId) != getType()) {
					final List<String> backendIds = RepositoryManager.instance(getOA().getContext())
						.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(parentLocalId));

					if (backendIds != null && backendIds.size() == 1) {
						parentLocalId = getSyncEngine().mapBackendIdToLocalId(backendIds.get(0));
						if (parentLocalId == null) {
							return null;
						}
					}
					else {
						return null;
					}
				}

				return getSyncEngine().getBlob(parentLocalId, identifier);
			}
		});
	}

	protected SyncEngine getSyncEngine()
	{
		return mSyncEngine;
	}

	protected DbJson getDbJson()
	{
		return mDbJson;
	}

	protected OAX getOA()
	{
		return mOA;
	}

	/**
	 * Cancels a running sync before clearing the engine, so a sync does not keep writing into the
	 * store while it is reset; dropping mCachedIds makes the next read reload.
	 */
	protected void reset()
	{
		cancelSync();
		mSyncEngine.reset();
		mCachedIds = null;
	}

	/**
	 * The same order as reset, but it calls the engine's safeReset.
	 */
	protected void safeReset()
	{
		cancelSync();
		mSyncEngine.safeReset();
		mCachedIds = null;
	}

	protected void cancelSync()
	{
		mSyncEngine.cancelSync();
	}

	/**
	 * Three gates in order. First, when the app resource requires a logon organization, a stored
	 * non-empty active organization. Second, the syncEnabled resource. Third, a blocking
	 * canAutoLogin call, where a null answer counts as false. The trigger is not used in this
	 * default.
	 */
	protected boolean syncShouldStart(SyncTrigger syncTrigger)
	{
		if (getOA().getContext().getResources().getBoolean(AppResources.BoolResources.requiresLogonOrganization)) {

			final String activeOrganization = RepositoryManager.instance(mOA.getContext())
				.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
			if (activeOrganization == null || activeOrganization.isEmpty()) {
				return false;
			}
		}

		if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.syncEnabled)) {
			return false;
		}

		// sync() waits for the request, so this method blocks until the auto-login check answers.
		final Boolean canAutoLoginBlocking = getOA().communityX().user().canAutoLogin().sync();

		return canAutoLoginBlocking != null && canAutoLoginBlocking;
	}

	/**
	 * Records the trigger so that getSyncTrigger can report it; the pid is not used in this
	 * default.
	 */
	protected void syncDidStart(int pid, SyncTrigger syncTrigger)
	{
		mSyncTrigger = syncTrigger;
	}

	protected void syncDidFinish(int pid, SyncTrigger syncTrigger, SyncError syncError)
	{
		if (syncError == null && shouldCacheIdsInMemory()) {
			refreshCachedIds();
		}

		if (pid == android.os.Process.myPid()) {
			mSyncEngine.deleteUnusedMediaAndBlobs();

			mSyncEngine.compactDb();

			sendSyncDidFinishBroadcast(syncTrigger, syncError);
		}

		if (syncError == null) {
			sendUpdateBroadcast("*");
		}
	}

	/**
	 * This is a global broadcast, not a local one, because the receivers live in other processes;
	 * setPackage keeps it inside this app.
	 */
	private void sendSyncDidFinishBroadcast(SyncTrigger syncTrigger, SyncError syncError)
	{
		final Intent intent = new Intent(ACTION_SYNC_FINISHED);
		// FLAG_RECEIVER_FOREGROUND lets the receivers run at foreground priority.
		intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		intent.setData(createSyncFinishedUriFor(mType));
		intent.setPackage(getOA().getContext().getPackageName());
		intent.putExtra(EXTRA_PID, android.os.Process.myPid());

		syncTrigger.putTo(intent, EXTRA_SYNC_TRIGGER);

		if (syncError != null) {
			intent.putExtra(EXTRA_SYNC_ERROR, syncError);
		}

		getOA().getContext().sendBroadcast(intent);
	}

	/**
	 * Runs a sync through the engine and returns its error, or null on success.
	 */
	public SyncError sync(@Nullable SyncTrigger syncTrigger, boolean syncCanceled)
	{
		return mSyncEngine.sync(syncTrigger, syncCanceled);
	}

	public Type getType()
	{
		return mType;
	}

	/**
	 * Server operations for subclasses to implement; each returns a SyncData that pairs the result
	 * with a SyncError.
	 */
	abstract protected SyncData<ResultObject> createObjectOnServer(ObjectNode objectNode, @Nullable String keepAlive);

	abstract protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode newObjectNode,
		List<SyncPatch> syncPatch, @Nullable String keepAlive);

	abstract protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode objectToDelete);

	abstract protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> objectIds);

	abstract protected SyncData<List<ResultIdObject>> fetchAllIds();

	abstract protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String tagExtra, List<ObjectNode> jobs);

	/**
	 * Uploads one image. The stored JSON must convert to an Image that has a localId, and the
	 * parent must map to a backend id. The result is a MediaResultObject with the uploaded image's
	 * backend id and JSON, or null paired with an error. Without a backend id for the parent, a
	 * parent that no longer exists gives CONTINUE_BUT_REMOVE_OBJECT, and any other case gives
	 * CONTINUE_WITH_OBJECT_ERROR.
	 */
	protected SyncData<MediaResultObject> createImageOnServer(String parentId, ObjectNode imageNode, byte[] data,
		@Nullable String keepAlive)
	{
		Log.d(getType().mIdentifier, "createImageOnServer for parentId: " + parentId);

		final Image image = getDbJson().fromJson(imageNode, Image.class, true);
		if (image == null) {
			Log.e(getType().mIdentifier,
				"createImageOnServer for parentId: " + parentId + ", error converting json to Image object");
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		final String localId = SyncUtils.getLocalId(image);
		if (localId == null) {
			Log.e(getType().mIdentifier,
				"createImageOnServer for parentId: " + parentId + ", error converted Image object has no localId");
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		final List<String> parentBackendIds = RepositoryManager.instance(getOA().getContext())
			.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(parentId));

		if (parentBackendIds != null && !parentBackendIds.isEmpty()) {
			final String parentBackendId = parentBackendIds.get(0);

			// The local id is sent as external info to find the uploaded image in the answer
			final Image.Builder builder = image.newBuilder().id(null).set("localId", null)
				.set("data", Base64.encodeToString(data, Base64.DEFAULT)).set("mimeType", "image/jpeg")
				.meta(image.getMeta().newBuilder().externalInfo(IdObject.builder().id(localId).build()).build());

			// The upload clears the local ids, embeds the bytes as Base64 with mimeType
			// "image/jpeg", and carries the local id as external info. Images that are neither
			// profile nor background images are added to the gallery.
			if (!image.hasRelation(ImageSnippet.Relation.IS_PROFILE)
				&& !image.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)) {
				builder.addRelation(ImageSnippet.Relation.IS_GALLERY);
			}

			final ObjectNode uploadJson = SyncUtils.asUploadJson(builder.build());
			final CommunityResult<SyncAnswer<Image>> result = getOA().communityX().synchronization()
				.createImage(parentBackendId, uploadJson).sync();

			if (result != null && result.getData() != null && result.getData().getContents() != null
				&& !result.getData().getContents().isEmpty()) {
				final List<Image> contents = result.getData().getContents();

				Image uploadedImage = null;
				// The answer may contain several images; the one whose external info id equals the
				// local id is chosen, and the last one is used when none matches.
				for (Image content : contents) {
					if (content.getMeta() != null && content.getMeta().getExternalInfo() != null
						&& content.getMeta().getExternalInfo().getId().equals(localId)) {
						uploadedImage = content;
						break;
					}
				}

				if (uploadedImage == null) {
					uploadedImage = contents.get(contents.size() - 1);
				}

				Log.d(getType().mIdentifier, "createImageOnServer for parentId: " + parentId + ", upload succeeded");
				return new SyncData<>(new MediaResultObject(uploadedImage.getId(), getDbJson().asJson(uploadedImage)), null);
			}

			// Only NOT_LOGGED_IN is reported as such; a null result or any other error is treated
			// as NETWORK_ERROR.
			if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
				Log.e(getType().mIdentifier, "createImageOnServer for parentId: " + parentId + ", error NOT_LOGGED_IN");
				return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
			}

			Log.e(getType().mIdentifier, "createImageOnServer for parentId: " + parentId + ", error NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}

		if (!RepositoryManager.instance(mOA.getContext()).doesObjectExist(parentId)) {
			return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
		}

		return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
	}

	/**
	 * Mirrors createImageOnServer for documents: the upload also clears the url and uses mimeType
	 * "application/pdf", no relation is added, and the result and errors are chosen in the same
	 * way.
	 */
	protected SyncData<MediaResultObject> createDocumentOnServer(String parentId, ObjectNode documentNode,
		byte[] data, @Nullable String keepAlive)
	{
		Log.d(getType().mIdentifier, "createDocumentOnServer for parentId: " + parentId);

		final Document document = getDbJson().fromJson(documentNode, Document.class, true);
		if (document == null) {
			Log.e(getType().mIdentifier,
				"createDocumentOnServer for parentId: " + parentId + ", error converting json to Document object");
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		final String localId = SyncUtils.getLocalId(document);
		if (localId == null) {
			Log.e(getType().mIdentifier,
				"createDocumentOnServer for parentId: " + parentId + ", error converted Document object has no localId");
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		final List<String> parentBackendIds = RepositoryManager.instance(getOA().getContext())
			.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(parentId));

		if (parentBackendIds != null && !parentBackendIds.isEmpty()) {
			final String parentBackendId = parentBackendIds.get(0);

			// The local id is sent as external info to find the uploaded document in the answer
			final ObjectNode uploadJson = SyncUtils.asUploadJson(document.newBuilder()
				.id(null).set("localId", null).url(null).set("data", Base64.encodeToString(data, Base64.DEFAULT))
				.set("mimeType", "application/pdf")
				.meta(document.getMeta().newBuilder().externalInfo(IdObject.builder().id(localId).build()).build())
				.build());

			final CommunityResult<SyncAnswer<Document>> result = getOA().communityX().synchronization()
				.createDocument(parentBackendId, uploadJson).sync();

			if (result != null && result.getData() != null && result.getData().getContents() != null
				&& !result.getData().getContents().isEmpty()) {
				final List<Document> contents = result.getData().getContents();

				Document uploadedDocument = null;
				for (Document content : contents) {
					if (content.getMeta() != null && content.getMeta().getExternalInfo() != null
						&& content.getMeta().getExternalInfo().getId().equals(localId)) {
						uploadedDocument = content;
						break;
					}
				}

				if (uploadedDocument == null) {
					uploadedDocument = contents.get(contents.size() - 1);
				}

				Log.d(getType().mIdentifier, "createDocumentOnServer for parentId: " + parentId + ", upload succeeded");
				return new SyncData<>(new MediaResultObject(uploadedDocument.getId(), getDbJson().asJson(uploadedDocument)), null);
			}

			if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
				Log.e(getType().mIdentifier, "createDocumentOnServer for parentId: " + parentId + ", error NOT_LOGGED_IN");
				return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
			}

			Log.e(getType().mIdentifier, "createDocumentOnServer for parentId: " + parentId + ", error NETWORK_ERROR");
			return new SyncData<>(null, SyncError.NETWORK_ERROR);
		}

		if (!RepositoryManager.instance(mOA.getContext()).doesObjectExist(parentId)) {
			return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
		}

		return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
	}

	/**
	 * Reconciles the images given for a parent with the IMAGE media stored for it. An image that
	 * is already stored gets a new lastModifiedAt and is written back through updateMedia, and the
	 * stored version replaces it. New images pass through unchanged, and stored images missing
	 * from the list are deleted. Example: stored {a,b} and input [a,c] give [updated a, c], and b
	 * is deleted.
	 */
	protected List<Image> extractSyncableImages(List<Image> images, String parentId)
	{
		final Set<String> storedLocalIds = new HashSet<>(getSyncEngine().loadMediaLocalIds(SyncMedia.Type.IMAGE, parentId));
		final List<Image> syncableImages = new ArrayList<>();

		for (Image image : images) {
			// remove() marks the id as seen, so a second copy of the same id in the input passes
			// through unchanged instead of being updated twice.
			if (storedLocalIds.remove(image.getId())) {
				final Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
				final Timestamp.Builder timestampBuilder = image.getMeta() != null && image.getMeta().getTimestamp() != null
					? image.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

				final Image updatedImage = image.newBuilder()
					.meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
						.build()).build();

				final ObjectNode updatedMedia = mSyncEngine.updateMedia(updatedImage.getId(), getDbJson().asJson(updatedImage));
				// If the engine returns no stored version, the image is left out of the result.
				if (updatedMedia != null) {
					syncableImages.add(ObjectMappers.getSharedValidatingMapper().convertValue(updatedMedia, Image.class));
				}
				continue;
			}

			syncableImages.add(image);
		}

		// Stored images which are no longer part of the list are deleted
		for (String localId : storedLocalIds) {
			getSyncEngine().deleteMedia(localId, parentId);
		}

		return syncableImages;
	}

	/**
	 * The same reconciliation as extractSyncableImages, for DOCUMENT media under the parent.
	 */
	protected List<Document> extractSyncableDocuments(List<Document> documents, String parentId)
	{
		final Set<String> storedLocalIds = new HashSet<>(getSyncEngine().loadMediaLocalIds(SyncMedia.Type.DOCUMENT, parentId));
		final List<Document> syncableDocuments = new ArrayList<>();

		for (Document document : documents) {
			if (storedLocalIds.remove(document.getId())) {
				final Meta.Builder metaBuilder = document.getMeta() != null ? document.getMeta().newBuilder() : Meta.builder();
				final Timestamp.Builder timestampBuilder = document.getMeta() != null && document.getMeta().getTimestamp() != null
					? document.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

				final Document updatedDocument = document.newBuilder()
					.meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
						.build()).build();

				final ObjectNode updatedMedia = mSyncEngine.updateMedia(updatedDocument.getId(), getDbJson().asJson(updatedDocument));
				if (updatedMedia != null) {
					syncableDocuments.add(ObjectMappers.getSharedValidatingMapper().convertValue(updatedMedia, Document.class));
				}
				continue;
			}

			syncableDocuments.add(document);
		}

		// Stored documents which are no longer part of the list are deleted
		for (String localId : storedLocalIds) {
			getSyncEngine().deleteMedia(localId, parentId);
		}

		return syncableDocuments;
	}

	/**
	 * Keeps only images that already have a backend id different from their local id, which means
	 * images the server knows, and clears their external info. Example: an image whose backend id
	 * equals its local id, or has none, is dropped.
	 */
	protected List<Image> extractBackendImages(List<Image> images)
	{
		final List<Image> backendImages = new ArrayList<>();

		for (Image image : images) {
			final String backendId = SyncUtils.getBackendId(image);
			if (backendId != null && !backendId.equals(SyncUtils.getLocalId(image))) {
				final Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
				backendImages.add(image.newBuilder().meta(metaBuilder.externalInfo(null).build()).build());
			}
		}

		return backendImages;
	}

	/**
	 * The same filter as extractBackendImages, for documents.
	 */
	protected List<Document> extractBackendDocuments(List<Document> documents)
	{
		final List<Document> backendDocuments = new ArrayList<>();

		for (Document document : documents) {
			final String backendId = SyncUtils.getBackendId(document);
			if (backendId != null && !backendId.equals(SyncUtils.getLocalId(document))) {
				final Meta.Builder metaBuilder = document.getMeta() != null ? document.getMeta().newBuilder() : Meta.builder();
				backendDocuments.add(document.newBuilder().meta(metaBuilder.externalInfo(null).build()).build());
			}
		}

		return backendDocuments;
	}

	/**
	 * Blacklist a set of json keys which shall not be considered in a json diff. Overwrite this if neccessary
	 *
	 * @return A Set of json keys to blacklist
	 */
	protected Set<String> blacklistedKeysForDiff()
	{
		// A new empty set on each call, so by default no key is left out of a diff.
		return new HashSet<>();
	}

	// utils
	private static Uri createSyncFinishedUriFor(Type type)
	{
		// The identifier is URL-encoded for the authority; if UTF-8 encoding is reported as
		// unsupported, the raw identifier is used instead.
		try {
			return Uri.parse(String.format(Locale.ENGLISH, REPOSITORY_URI, URLEncoder.encode(type.mIdentifier, StandardCharsets.UTF_8.name())));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return Uri.parse(String.format(Locale.ENGLISH, REPOSITORY_URI, type.mIdentifier));
	}

	/**
	 * Matches by action, scheme and authority only, so the filter accepts this type's
	 * sync-finished broadcast from any process and ignores other types.
	 */
	private static IntentFilter createSyncDidFinish(Type type)
	{
		final Uri uri = createSyncFinishedUriFor(type);

		final IntentFilter intentFilter = new IntentFilter(ACTION_SYNC_FINISHED);
		intentFilter.addDataScheme(uri.getScheme());
		intentFilter.addDataAuthority(uri.getAuthority(), null);

		return intentFilter;
	}

	/**
	 * Ignores null or empty input. Duplicate ids are collapsed, then one in-process intent is sent
	 * for each id, so only receivers in this process hear it.
	 */
	protected void sendCreateBroadcast(String... ids)
	{
		if (ids == null || ids.length == 0) {
			return;
		}

		final HashSet<String> uniqueIds = new HashSet<>(Arrays.asList(ids));
		for (String id : uniqueIds) {
			LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(Broadcast.createCreateIntentFor(getType(), id));
		}
	}

	/**
	 * Same behaviour as sendCreateBroadcast, with update intents; "*" stands for every object of
	 * the type.
	 */
	protected void sendUpdateBroadcast(String... ids)
	{
		if (ids == null || ids.length == 0) {
			return;
		}

		final HashSet<String> uniqueIds = new HashSet<>(Arrays.asList(ids));
		for (String id : uniqueIds) {
			LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(Broadcast.createUpdateIntentFor(getType(), id));
		}
	}

	/**
	 * Same behaviour as sendCreateBroadcast, with delete intents.
	 */
	protected void sendDeleteBroadcast(String... ids)
	{
		if (ids == null || ids.length == 0) {
			return;
		}

		final HashSet<String> uniqueIds = new HashSet<>(Arrays.asList(ids));
		for (String id : uniqueIds) {
			LocalBroadcastManager.getInstance(getOA().getContext()).sendBroadcast(Broadcast.createDeleteIntentFor(getType(), id));
		}
	}

	/**
	 * Builds per-object intents and the matching filters. An intent carries the type's action and
	 * an object uri; a filter for one id also accepts the "*" broadcast.
	 */
	public static class Broadcast
	{
		private static Uri createObjectUriFor(Type type, String id)
		{
			try {
				return Uri.parse(String.format(Locale.ENGLISH, OBJECT_URI, type.mIdentifier, URLEncoder.encode(id,
					StandardCharsets.UTF_8.name())));
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return Uri.parse(String.format(Locale.ENGLISH, OBJECT_URI, type.mIdentifier, id));
		}

		/**
		 * One intent per event: the action chooses the event and the type, and the data uri names
		 * the object.
		 */
		public static Intent createCreateIntentFor(Type type, String id)
		{
			final Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_CREATED, type.mIdentifier));
			intent.setData(createObjectUriFor(type, id));

			return intent;
		}

		public static Intent createUpdateIntentFor(Type type, String id)
		{
			final Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_UPDATED, type.mIdentifier));
			intent.setData(createObjectUriFor(type, id));

			return intent;
		}

		public static Intent createDeleteIntentFor(Type type, String id)
		{
			final Intent intent = new Intent(String.format(Locale.ENGLISH, ACTION_DELETED, type.mIdentifier));
			intent.setData(createObjectUriFor(type, id));

			return intent;
		}

		/**
		 * A filter for the type's create action on one object; with id "*", no path is added and
		 * the filter matches every object of the type.
		 */
		public static IntentFilter createCreateIntentFilterFor(Type type, String id)
		{
			final Uri uri = createObjectUriFor(type, id);

			final IntentFilter intentFilter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_CREATED, type.mIdentifier));
			intentFilter.addDataScheme(uri.getScheme());
			intentFilter.addDataAuthority(uri.getAuthority(), null);

			if (id != null && !id.equals("*") && uri.getPath() != null) {
				intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
				intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
			}

			return intentFilter;
		}

		/**
		 * Same construction as createCreateIntentFilterFor, with the update action.
		 */
		public static IntentFilter createUpdateIntentFilterFor(Type type, String id)
		{
			final Uri uri = createObjectUriFor(type, id);

			final IntentFilter intentFilter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_UPDATED, type.mIdentifier));
			intentFilter.addDataScheme(uri.getScheme());
			intentFilter.addDataAuthority(uri.getAuthority(), null);

			if (id != null && !id.equals("*") && uri.getPath() != null) {
				intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
				intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
			}

			return intentFilter;
		}

		/**
		 * Same construction as createCreateIntentFilterFor, with the delete action.
		 */
		public static IntentFilter createDeleteIntentFilterFor(Type type, String id)
		{
			final Uri uri = createObjectUriFor(type, id);

			final IntentFilter intentFilter = new IntentFilter(String.format(Locale.ENGLISH, ACTION_DELETED, type.mIdentifier));
			intentFilter.addDataScheme(uri.getScheme());
			intentFilter.addDataAuthority(uri.getAuthority(), null);

			if (id != null && !id.equals("*") && uri.getPath() != null) {
				intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_LITERAL);
				intentFilter.addDataPath("/*", PatternMatcher.PATTERN_LITERAL);
			}

			return intentFilter;
		}
	}

	/**
	 * The repository kinds. Each identifier is the prefix of local ids, the scheme of object uris
	 * and the authority of the sync-finished uri.
	 */
	public enum Type
	{
		BASKETS("baskets"),
		FOREIGN_BASKETS("foreign_baskets"),
		BUDDY_BEACON("buddy_beacon"),
		CHALLENGES("challenges"),
		COMMENTS("comments"),
		CONDITIONS("conditions"),
		FOREIGN_CONDITIONS("foreign_conditions"),
		CONTENT_REACH("contentreach"),
		FACILITIES("facilities"),
		FOREIGN_FACILITIES("foreign_facilities"),
		IMAGES("images"),
		MOCK("mock"),
		MY_MAP("my_map"),
		OFFLINE("offline"),
		OFFLINE_MAPS("offline_maps"),
		POIS("pois"),
		FOREIGN_POIS("foreign_pois"),
		GASTRONOMIES("gastros"),
		FOREIGN_GASTROS("foreign_gastros"),
		PURCHASES("purchases"),
		STARRED_BASKETS("starred_baskets"),
		TASKS("tasks"),
		FOREIGN_TASKS("foreign_tasks"),
		TOURS("tours"),
		FOREIGN_TOURS("foreign_tours"),
		TRACKS("tracks"),
		FOREIGN_TRACKS("foreign_tracks"),
		USER_PROFILE("userprofile");

		public final String mIdentifier;

		Type(String s)
		{
			mIdentifier = s;
		}

		/**
		 * A linear search over all values; null or an unknown key gives null.
		 */
		public static Type fromIdentifier(String key)
		{
			if (key == null) {
				return null;
			}

			for (Type value : Type.values()) {
				if (value.mIdentifier.equals(key)) {
					return value;
				}
			}

			return null;
		}

		/**
		 * Reads the type from the text before the first colon; for example "tours:42" gives TOURS.
		 * An id with no colon, null, or an unknown prefix gives null.
		 */
		public static Type fromId(String objectId)
		{
			if (objectId != null && objectId.contains(":")) {
				return fromIdentifier(objectId.split(":")[0]);
			}

			return null;
		}
	}
}
