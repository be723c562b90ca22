package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.framework.AccountUtils;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A manager which manages the persistence layer for all the data that should be stored on the device.
 * Use this class to integrate offline functionality into your app. To add an object to the set of offline objects,
 * use the Save method of the different repositories. This adds the object that 'should' be stored offline.
 * To actually download the data, start the sync.
 *
 * @see RepositoryManager.SyncStatusListener
 */
public class RepositoryManager implements SyncEngine.ObjectListener {

    private static final Object sInstanceLock = new Object();
    private static RepositoryManager unique;

    /**
     * Gets the singleton instance for the application.
     *
     * @param context a context
     * @return the instance of
     */
    @NonNull
    public static RepositoryManager instance(@NonNull Context context) {
        // The lock only guards creation; unique is read outside it, which relies on the reference
        // being fully assigned once the block exits.
        synchronized (sInstanceLock) {
            if (unique == null) {
                unique = new RepositoryManager(context);
            }
        }

        return unique;
    }

    /**
     * Intent action fired on a sync reset
     */
    public static final String ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET";
    /**
     * Intent action fired on a safe sync reset
     */
    public static final String ACTION_SYNC_MANAGER_SAFE_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET";

    /**
     * Settings for storing boolean preferences inside {@link SharedPreferences}.
     * The Key of the preference is the resourceKey.
     */
    public enum BoolSyncSetting {
        SYNC_IMAGES_WITH_MOBILE_DATA(AppResources.StringResources.keySyncImagesWithMobileData, true);

        public final int mResourceKey;
        public final boolean mDefaultValue;

        BoolSyncSetting(@StringRes int resourceKey, boolean defaultValue) {
            mResourceKey = resourceKey;
            mDefaultValue = defaultValue;
        }
    }

    /**
     * Settings for storing string preferences inside {@link SharedPreferences}.
     * The Key of the preference is the resourceKey.
     */
    public enum StringSyncSetting {
        CMS_ACTIVE_LOGON_ORGANIZATION(AppResources.StringResources.keyCmsActiveLogonOrganization, null);

        public final int mResourceKey;
        public final String mDefaultValue;

        StringSyncSetting(@StringRes int resourceKey, String defaultValue) {
            mResourceKey = resourceKey;
            mDefaultValue = defaultValue;
        }
    }

    /**
     * Settings for storing string sets inside {@link SharedPreferences}.
     * The Key of the preference is the resourceKey.
     */
    public enum StringSetSyncSetting {
        FOREIGN_TOURS_ID_CACHE(AppResources.StringResources.keyForeignToursIdCache, new HashSet<>()),
        FOREIGN_TRACKS_ID_CACHE(AppResources.StringResources.keyForeignTracksIdCache, new HashSet<>()),
        FOREIGN_BASKETS_ID_CACHE(AppResources.StringResources.keyForeignBasketsIdCache, new HashSet<>()),
        FOREIGN_CONDITIONS_ID_CACHE(AppResources.StringResources.keyForeignConditionsIdCache, new HashSet<>()),
        FOREIGN_POIS_ID_CACHE(AppResources.StringResources.keyForeignPoisIdCache, new HashSet<>()),
        FOREIGN_GASTROS_ID_CACHE(AppResources.StringResources.keyForeignGastrosIdCache, new HashSet<>()),
        FOREIGN_FACILITIES_ID_CACHE(AppResources.StringResources.keyForeignFacilitiesIdCache, new HashSet<>()),
        FOREIGN_TASKS_ID_CACHE(AppResources.StringResources.keyForeignTasksIdCache, new HashSet<>());

        public final int mResourceKey;
        public final Set<String> mDefaultValue;

        StringSetSyncSetting(@StringRes int resourceKey, Set<String> defaultValue) {
            mResourceKey = resourceKey;
            mDefaultValue = defaultValue;
        }
    }

    private static final String PREFERENCES_NAME = "sync_manager_preferences";
    private static final String KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync_timestamp_%s";

    private final OAX mOA;
    private final SharedPreferences mPreferences;

    private Map<String, SyncStatus> mSyncStatusMap;
    private List<SyncStatusListener> mSyncStatusListeners;

    // member repositories

    private final UserProfileRepository mUserProfile;
    private final BasketsRepository mBaskets;
    private final ForeignBasketsRepository mForeignBaskets;
    private final ChallengesRepository mChallenges;
    private final CommentsRepository mComments;
    private final ConditionsRepository mConditions;
    private final ForeignConditionsRepository mForeignConditions;
    private final PoisRepository mPois;
    private final ForeignPoisRepository mForeignPois;
    private final GastronomiesRepository mGastronomies;
    private final ForeignGastronomiesRepository mForeignGastronomies;
    private final PurchasesRepository mPurchases;
    private final ToursRepository mTours;
    private final ForeignToursRepository mForeignTours;
    private final TracksRepository mTracks;
    private final ForeignTracksRepository mForeignTracks;
    private final FacilitiesRepository mFacilities;
    private final ForeignFacilitiesRepository mForeignFacilities;
    private final TasksRepository mTasks;
    private final ForeignTasksRepository mForeignTasks;
    private final ContentReachRepository mContentReach;
    private final OfflineRepository mOffline;
    private final OfflineMapsRepository mOfflineMaps;
    private final StarredBasketsRepository mStarredBaskets;
    private final MyMapRepository mMyMap;
    private final ImagesRepository mImages;
    private final BuddyBeaconRepository mBuddyBeacon;


    /**
     * Don't call directly. Use {@link #instance(Context)} instead.
     */
    private RepositoryManager(Context context) {
        // All three network timeouts are set to 45 000 ms, that is 45 seconds, for this manager's
        // own OAX instance.
        mOA = new OAX(
            context,
            ManifestReader.getConfiguration(context).newBuilder()
                .writeTimeout(45_000L)
                .readTimeout(45_000L)
                .connectTimeout(45_000L)
                .build()
        );

        try {
            mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            mSyncStatusMap = new LinkedHashMap<>();
            // Every known authority starts with a non-running status so getSyncStatus never
            // returns null for a known authority before the async load completes.
            for (String authority : SyncAuthority.getKnownSyncAuthorities(context)) {
                mSyncStatusMap.put(authority, SyncStatus.builder()
                    .running(false)
                    .build());
            }
            mSyncStatusListeners = new CopyOnWriteArrayList<>();

            // init repositories
            mUserProfile = new UserProfileRepository(mOA);
            mBaskets = new BasketsRepository(mOA);
            mForeignBaskets = new ForeignBasketsRepository(mOA);
            mChallenges = new ChallengesRepository(mOA);
            mComments = new CommentsRepository(mOA);
            mConditions = new ConditionsRepository(mOA);
            mForeignConditions = new ForeignConditionsRepository(mOA);
            mPois = new PoisRepository(mOA);
            mForeignPois = new ForeignPoisRepository(mOA);
            mGastronomies = new GastronomiesRepository(mOA);
            mForeignGastronomies = new ForeignGastronomiesRepository(mOA);
            mPurchases = new PurchasesRepository(mOA);
            mTours = new ToursRepository(mOA);
            mForeignTours = new ForeignToursRepository(mOA);
            mTracks = new TracksRepository(mOA);
            mForeignTracks = new ForeignTracksRepository(mOA);
            mFacilities = new FacilitiesRepository(mOA);
            mForeignFacilities = new ForeignFacilitiesRepository(mOA);
            mTasks = new TasksRepository(mOA);
            mForeignTasks = new ForeignTasksRepository(mOA);

            mContentReach = new ContentReachRepository(mOA);
            mOffline = new OfflineRepository(mOA);
            mOfflineMaps = new OfflineMapsRepository(mOA);
            mStarredBaskets = new StarredBasketsRepository(mOA);
            mMyMap = new MyMapRepository(mOA);
            mImages = new ImagesRepository(mOA);
            mBuddyBeacon = new BuddyBeaconRepository(mOA);

            // set self as object listener, pass on from there
            for (Repository.Type type : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), SyncAuthority.COMMUNITY.asString(mOA.getContext()))) {
                Repository<?> repo = getRepositoryByType(type);
                if (repo != null) {
                    repo.getSyncEngine().setObjectListener(this);
                }
            }

            // init/load the last sync timestamps and unsynced object ids
            // this also inits the used data repos/dbs,
            mOA.util().block(new Block<Map<String, SyncStatus>>() {
                @Override
                public Map<String, SyncStatus> get() {
                    // make sure all repositories are initialized
                    for (List<Repository.Type> types : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext()).values()) {
                        for (Repository<?> repository : getRepositoriesByType(types)) {
                            // Every repository must be initialised before loadUnsyncedObjectIds
                            // below queries its sync engine.
                            repository.lazyInit();
                        }
                    }

                    Map<String, SyncStatus> statusMap = new LinkedHashMap<>();
                    for (String authority : SyncAuthority.getKnownSyncAuthorities(mOA.getContext())) {
                        // load the sync timestamp and the unsynced object ids
                        statusMap.put(authority, getSyncStatus(authority).newBuilder()
                            .lastCompleteSyncTimestamp(loadLastCompleteSyncTimestamp(authority))
                            .unsyncedObjectIds(loadUnsyncedObjectIds(authority))
                            .build());
                    }
                    return statusMap;
                }
            }).async(new ResultListener<Map<String, SyncStatus>>() {
                @Override
                public void onResult(Map<String, SyncStatus> result) {
                    for (Map.Entry<String, SyncStatus> entry : result.entrySet()) {
                        updateSyncStatus(entry.getKey(), entry.getValue());
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("Fatal: Failed to initialize repositories", ex);
        }
    }

    /**
     * Retrieves the timestamp of the last complete sync for the given authority from the shared preferences.
     *
     * @param authority the sync authority.
     * @return the stored timestamp for the given authority or null if the timestamp was never set.
     */
    @Nullable
    protected String loadLastCompleteSyncTimestamp(String authority) {
        // The authority is the only variable part of the key, giving one preference entry per
        // authority, for example last_complete_sync_timestamp_ followed by the authority string.
        String key = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, authority);

        return mPreferences.getString(key, null);
    }

    /**
     * Stores the timestamp for the given key to the shared preferences. This timestamp can be retrieved using {@link #loadLastCompleteSyncTimestamp(String)}.
     *
     * @param key       the sync authority of the timestamp.
     * @param timestamp the timestamp
     */
    protected void storeLastCompleteSyncTimestamp(String key, String timestamp) {
        String storageKey = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, key);

        mPreferences.edit().putString(storageKey, timestamp).apply();
    }

    /**
     * Removes only the timestamp entries of the currently known authorities; all changes are
     * committed together in one apply.
     */
    private void clearLastCompleteSyncTimestamps() {
        Set<String> authorities = SyncAuthority.getKnownSyncAuthorities(mOA.getContext());
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String authority : authorities) {
            String storageKey = String.format(Locale.ENGLISH, KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP, authority);
            editor.remove(storageKey);
        }
        editor.apply();
    }

    /**
     * Only repositories of the given authority are included; each one maps to its own list of
     * unsynced ids.
     */
    private Map<Repository.Type, List<String>> loadUnsyncedObjectIds(String authority) {
        Map<Repository.Type, List<String>> result = new HashMap<>();
        for (Repository<?> repo : getRepositoriesByType(SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), authority))) {
            List<String> unsyncedObjectIds = repo.getSyncEngine().loadUnsyncedObjectIds();
            result.put(repo.getType(), unsyncedObjectIds);
        }

        return result;
    }

    /**
     * Load object Ids matching the provided query.
     *
     * @param query        a {@link RepositoryQuery}
     * @param cachingOptions optional caching options
     * @return an {@link IdListResponse}
     */
    protected BaseRequest<IdListResponse> loadIds(@NonNull final RepositoryQuery query, final @Nullable CachingOptions cachingOptions) {
        // A query type without a repository yields an empty id list instead of an error.
        Repository<?> repository = getRepositoryByType(query.getType());
        if (repository != null) {
            return repository.loadIds(query, cachingOptions);
        }

        return new ResultRequest<>(IdListResponse.Simple.create(new ArrayList<>()));
    }

    /**
     * Load OoiSnippets matching the provided query.
     *
     * @param query a {@link RepositoryQuery}
     * @return a {@link PageableRequest}
     */
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull final RepositoryQuery query) {
        return loadOoiSnippets(query, null);
    }

    /**
     * Load OoiDetailed matching the provided query.
     *
     * @param query a {@link RepositoryQuery}
     * @return a {@link PageableRequest}
     */
    public PageableRequest<OoiDetailed> loadOois(@NonNull final RepositoryQuery query) {
        return loadOois(query, null);
    }

    /**
     * Load OoiSnippets matching the provided query.
     *
     * @param query        a {@link RepositoryQuery}
     * @param cachingOptions the {@link CachingOptions}
     * @return a {@link PageableRequest}
     */
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull final RepositoryQuery query, final @Nullable CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            new Pager.DataProvider<OoiSnippet>() {
                @Override
                public BaseRequest<List<OoiSnippet>> provideRequest(List<String> ids) {
                    return contents(query).loadOoiSnippets(ids);
                }
            },
            new Pager.IdProvider<IdListResponse>() {
                @Override
                public BaseRequest<IdListResponse> provideRequest(int start, int count) {
                    // The pager asks for id blocks by start and count; each block becomes its own
                    // repository query built from the original one.
                    return loadIds(query.newBlockQuery(start, count), cachingOptions);
                }
            });
    }

    /**
     * Load OoiDetaileds matching the provided query.
     *
     * @param query        a {@link RepositoryQuery}
     * @param cachingOptions the {@link CachingOptions}
     * @return a {@link PageableRequest}
     */
    public PageableRequest<OoiDetailed> loadOois(@NonNull final RepositoryQuery query, final @Nullable CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            new Pager.DataProvider<OoiDetailed>() {
                @Override
                public BaseRequest<List<OoiDetailed>> provideRequest(List<String> ids) {
                    return contents(query).loadOois(ids, cachingOptions);
                }
            },
            new Pager.IdProvider<IdListResponse>() {
                @Override
                public BaseRequest<IdListResponse> provideRequest(int start, int count) {
                    return loadIds(query.newBlockQuery(start, count), cachingOptions);
                }
            });
    }

    /**
     * Returns the Contents module. A local data source that also loads deleted objects is used if the query asks for them.
     *
     * @param query     the repository query used to load the objects.
     * @return the Contents module.
     */
    private ContentsModule contents(RepositoryQuery query) {
        ContentsModule contentsModule = mOA.contents();
        // The deleted-capable data source is swapped in only when DELETED is among the requested
        // states and the current source is already local; otherwise the shared module is returned
        // unchanged.
        if (query != null && query.mSyncStates != null && query.mSyncStates.contains(SyncObject.State.DELETED) &&
                mOA.getConfiguration() != null && mOA.getConfiguration().getContentsDataSource() != null &&
                mOA.getConfiguration().getContentsDataSource() instanceof LocalContentsDataSource) {

            // switch to a new LocalContentsDataSource that can load "deleted" synced objects
            LocalContentsDataSource localContentsDataSource = new LocalContentsDataSource(true);
            localContentsDataSource.setOA(mOA);
            // This replaces the configuration on the module returned by mOA.contents(), so the
            // change applies to that module instance, not just this call.
            contentsModule.setConfiguration(mOA.getConfiguration().newBuilder()
                .contentsDataSource(localContentsDataSource)
                .build());
        }
        return contentsModule;
    }

    /**
     * Retrieve the image bitmap associated with the given id.
     * Note that the id could be a local or backend id. Backend ids are looked up in the offline repository.
     *
     * @param imageId an id (local/backend id)
     * @param width   the desired bitmap width
     * @param height  the desired bitmap height
     * @return a {@link BaseRequest}
     */
    protected BaseRequest<Bitmap> loadImage(final String imageId, final int width, final int height) {
        return mOA.util().block(new Block<Bitmap>() {
            @Override
            public Bitmap get() {
                // Ids that carry a repository type are looked up as local media in that
                // repository; any other id is treated as a backend id and served only from the
                // offline repository.
                Repository.Type type = Repository.Type.fromId(imageId);
                if (type != null) {
                    Repository<?> repo = getRepositoryByType(type);
                    SyncMedia media = repo.getSyncEngine().getMedia(imageId);
                    if (media != null && media.getType() == SyncMedia.Type.IMAGE) {
                        String uri = media.getDataUri();
                        if (uri == null) {
                            return null;
                        }

                        try {
                            // Blocks on the Glide future; this is fine only because the Block runs
                            // off the caller's thread. Interruption or load failure is logged and
                            // falls through to a null result.
                            return OAGlide.with(mOA.getContext())
                                    .asBitmap()
                                    .load(Uri.parse(uri))
                                    .submit(width, height)
                                    .get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (mOffline.hasOfflineImageId(imageId)) {
                        List<SyncMedia> mediaList = mOffline.getSyncEngine().getMediaByBackendId(imageId);
                        if (mediaList == null || mediaList.isEmpty()) {
                            return null;
                        }
                        // Only the first media entry for a backend id is used; more entries for
                        // the same id are ignored.
                        SyncMedia media = mediaList.get(0);
                        if (media != null && media.getType() == SyncMedia.Type.IMAGE) {
                            String uri = media.getDataUri();
                            if (uri == null) {
                                return null;
                            }

                            try {
                                return OAGlide.with(mOA.getContext())
                                        .asBitmap()
                                        .load(Uri.parse(uri))
                                        .submit(width, height)
                                        .get();
                            } catch (InterruptedException | ExecutionException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Look up for all possible audio for the list of Image id and return the available audio uri
     *
     * @param imageIds list of image id to lookup
     * @return the found audio uris, each image id's entries followed by a null entry
     */
    public BaseRequest<List<String>> getAudioUrls(List<String> imageIds) {
        return mOA.util().block(new Block<List<String>>() {
            @Override
            public List<String> get() {
                // Update list of image ids
                mOffline.refreshCachedIds();

                List<String> audioUrls = new ArrayList<>();
                for (String imageId : imageIds) {
                    if (mOffline.hasOfflineImageId(imageId)) {
                        List<SyncMedia> mediaList = mOffline.getSyncEngine().getMediaByBackendId(imageId);
                        if (mediaList != null && !mediaList.isEmpty()) {
                            for (SyncMedia media : mediaList) {
                                if (media != null && media.getType() == SyncMedia.Type.IMAGE) {
                                    Image image = ObjectMappers.getSharedValidatingMapper().convertValue(
                                            media.getJson(),
                                            Image.class);
                                    if (image.getAudioInfo() != null) {
                                        audioUrls.add(media.getDataUri());
                                    }
                                }
                            }
                        }
                    }
                    // A null is appended after every image id, including ids with no offline
                    // media, so callers can split the flat list back into per-image groups.
                    audioUrls.add(null);
                }
                return audioUrls;
            }
        });
    }

    public BaseRequest<InputStream> loadDocument(final String id) {
        return mOA.util().block(new Block<InputStream>() {
            @Override
            public InputStream get() {
                Repository.Type type = Repository.Type.fromId(id);
                if (type != null) {
                    Repository<?> repo = getRepositoryByType(type);
                    SyncMedia media = repo.getSyncEngine().getMedia(id);
                    if (media != null && media.getType() == SyncMedia.Type.DOCUMENT && media.getDataUri() != null) {
                        try {
                            return mOA.getContext().getContentResolver().openInputStream(Uri.parse(media.getDataUri()));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (mOffline.hasOfflineDocumentId(id)) {
                        List<SyncMedia> mediaList = mOffline.getSyncEngine().getMediaByBackendId(id);
                        if (mediaList == null || mediaList.isEmpty()) {
                            return null;
                        }
                        SyncMedia media = mediaList.get(0);
                        if (media != null && media.getType() == SyncMedia.Type.DOCUMENT && media.getDataUri() != null) {
                            try {
                                return mOA.getContext().getContentResolver().openInputStream(Uri.parse(media.getDataUri()));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Returns an instance of the {@link UserProfileRepository}.
     *
     * @return the instance of the {@link UserProfileRepository}
     */
    public UserProfileRepository getUserProfile() {
        return mUserProfile;
    }

    /**
     * Returns an instance of the {@link BasketsRepository}.
     *
     * @return the instance of the {@link BasketsRepository}
     */
    public BasketsRepository getBaskets() {
        return mBaskets;
    }

    /**
     * Returns an instance of the {@link ForeignBasketsRepository}.
     *
     * @return the instance of the {@link ForeignBasketsRepository}
     */
    public ForeignBasketsRepository getForeignBaskets() {
        return mForeignBaskets;
    }

    /**
     * Returns an instance of the {@link ChallengesRepository}.
     *
     * @return the instance of the {@link ChallengesRepository}
     */
    public ChallengesRepository getChallenges() {
        return mChallenges;
    }

    /**
     * Returns an instance of the {@link CommentsRepository}.
     *
     * @return the instance of the {@link CommentsRepository}
     */
    public CommentsRepository getComments() {
        return mComments;
    }

    /**
     * Returns an instance of the {@link ConditionsRepository}.
     *
     * @return the instance of the {@link ConditionsRepository}
     */
    public ConditionsRepository getConditions() {
        return mConditions;
    }

    /**
     * Returns an instance of the {@link ForeignConditionsRepository}.
     *
     * @return the instance of the {@link ForeignConditionsRepository}
     */
    public ForeignConditionsRepository getForeignConditions() {
        return mForeignConditions;
    }

    /**
     * Returns an instance of the {@link PoisRepository}.
     *
     * @return the instance of the {@link PoisRepository}
     */
    public PoisRepository getPois() {
        return mPois;
    }

    /**
     * Returns an instance of the {@link ForeignPoisRepository}.
     *
     * @return the instance of the {@link ForeignPoisRepository}
     */
    public ForeignPoisRepository getForeignPois() {
        return mForeignPois;
    }

    /**
     * Returns an instance of the {@link GastronomiesRepository}.
     *
     * @return the instance of the {@link GastronomiesRepository}
     */
    public GastronomiesRepository getGastronomies() {
        return mGastronomies;
    }

    /**
     * Returns an instance of the {@link ForeignGastronomiesRepository}.
     *
     * @return the instance of the {@link ForeignGastronomiesRepository}
     */
    public ForeignGastronomiesRepository getForeignGastronomies() {
        return mForeignGastronomies;
    }

    /**
     * Returns an instance of the {@link TasksRepository}.
     *
     * @return the instance of the {@link TasksRepository}
     */
    public TasksRepository getTasks() {
        return mTasks;
    }

    /**
     * Returns an instance of the {@link ForeignTasksRepository}.
     *
     * @return the instance of the {@link ForeignTasksRepository}
     */
    public ForeignTasksRepository getForeignTasks() {
        return mForeignTasks;
    }

    /**
     * Returns an instance of the {@link PurchasesRepository}.
     *
     * @return the instance of the {@link PurchasesRepository}
     */
    public PurchasesRepository getPurchases() {
        return mPurchases;
    }

    /**
     * Returns an instance of the {@link ToursRepository}.
     *
     * @return the instance of the {@link ToursRepository}
     */
    public ToursRepository getTours() {
        return mTours;
    }

    /**
     * Returns an instance of the {@link ForeignToursRepository}.
     *
     * @return the instance of the {@link ForeignToursRepository}
     */
    public ForeignToursRepository getForeignTours() {
        return mForeignTours;
    }

    /**
     * Returns an instance of the {@link TracksRepository}.
     *
     * @return the instance of the {@link TracksRepository}
     */
    public TracksRepository getTracks() {
        return mTracks;
    }

    /**
     * Returns an instance of the {@link ForeignTracksRepository}.
     *
     * @return the instance of the {@link ForeignTracksRepository}
     */
    public ForeignTracksRepository getForeignTracks() {
        return mForeignTracks;
    }

    /**
     * Returns an instance of the {@link FacilitiesRepository}.
     *
     * @return the instance of the {@link FacilitiesRepository}
     */
    public FacilitiesRepository getFacilities() {
        return mFacilities;
    }

    /**
     * Returns an instance of the {@link ForeignFacilitiesRepository}.
     *
     * @return the instance of the {@link ForeignFacilitiesRepository}
     */
    public ForeignFacilitiesRepository getForeignFacilities() {
        return mForeignFacilities;
    }

    /**
     * Returns an instance of the {@link ContentReachRepository}.
     *
     * @return the instance of the {@link ContentReachRepository}
     */
    public ContentReachRepository getContentReach() {
        return mContentReach;
    }

    /**
     * Returns an instance of the {@link OfflineRepository}.
     *
     * @return the instance of the {@link OfflineRepository}
     */
    protected OfflineRepository getOffline() {
        return mOffline;
    }

    /**
     * Returns an instance of the {@link OfflineMapsRepository}.
     *
     * @return the instance of the {@link OfflineMapsRepository}
     */
    public OfflineMapsRepository getOfflineMaps() {
        return mOfflineMaps;
    }

    /**
     * Returns an instance of the {@link StarredBasketsRepository}.
     *
     * @return the instance of the {@link StarredBasketsRepository}
     */
    public StarredBasketsRepository getStarredBaskets() {
        return mStarredBaskets;
    }

    /**
     * Returns an instance of the {@link MyMapRepository}.
     *
     * @return the instance of the {@link MyMapRepository}
     */
    public MyMapRepository getMyMap() {
        return mMyMap;
    }

    /**
     * Returns an instance of the {@link ImagesRepository}.
     *
     * @return the instance of the {@link ImagesRepository}
     */
    public ImagesRepository getImages() {
        return mImages;
    }

    /**
     * Returns an instance of the {@link BuddyBeaconRepository}.
     *
     * @return the instance of the {@link BuddyBeaconRepository}
     */
    public BuddyBeaconRepository getBuddyBeacon() {
        return mBuddyBeacon;
    }

    /**
     * Gets a number of useful utilities for the repository manager
     *
     * @return the {@link Utils} instance
     */
    public Utils utils() {
        return new Utils(mOA);
    }

    /**
     * Register a {@link SyncAuthority} listener
     *
     * @param listener a listener
     */
    public void registerSyncStatusListener(SyncStatusListener listener) {
        // Duplicate registrations are ignored. The list is copy-on-write, so listeners may
        // register or unregister during a notification.
        if (!mSyncStatusListeners.contains(listener)) {
            mSyncStatusListeners.add(listener);
        }
    }

    /**
     * Unregister a {@link SyncAuthority} listener
     *
     * @param listener a listener
     */
    public void unregisterSyncStatusListener(SyncStatusListener listener) {
        mSyncStatusListeners.remove(listener);
    }

    public SyncStatus getSyncStatus(SyncAuthority authority) {
        return getSyncStatus(authority.asString(mOA.getContext()));
    }

    protected SyncStatus getSyncStatus(String authority) {
        // Reads and writes of the status map share the singleton's lock with instance creation.
        synchronized (sInstanceLock) {
            return mSyncStatusMap.get(authority);
        }
    }

    protected void updateSyncStatus(String authority, SyncStatus status) {
        synchronized (sInstanceLock) {
            mSyncStatusMap.put(authority, status);
        }
        // Listeners are notified outside the lock and on the calling thread, which may be a
        // background thread.
        for (SyncStatusListener listener : mSyncStatusListeners) {
            if (listener != null) {
                listener.onStatusChanged(SyncAuthority.fromString(mOA.getContext(), authority), status);
            }
        }
    }

    /**
     * Returns null for a type not listed here; a null type throws NullPointerException at the
     * switch.
     */
    public Repository<?> getRepositoryByType(Repository.Type type) {
        switch (type) {
            case PURCHASES:
                return getPurchases();
            case USER_PROFILE:
                return getUserProfile();
            case CHALLENGES:
                return getChallenges();
            case TOURS:
                return getTours();
            case FOREIGN_TOURS:
                return getForeignTours();
            case TRACKS:
                return getTracks();
            case FOREIGN_TRACKS:
                return getForeignTracks();
            case FACILITIES:
                return getFacilities();
            case FOREIGN_FACILITIES:
                return getForeignFacilities();
            case COMMENTS:
                return getComments();
            case CONDITIONS:
                return getConditions();
            case FOREIGN_CONDITIONS:
                return getForeignConditions();
            case POIS:
                return getPois();
            case FOREIGN_POIS:
                return getForeignPois();
            case GASTRONOMIES:
                return getGastronomies();
            case FOREIGN_GASTROS:
                return getForeignGastronomies();
            case TASKS:
                return getTasks();
            case FOREIGN_TASKS:
                return getForeignTasks();
            case BASKETS:
                return getBaskets();
            case FOREIGN_BASKETS:
                return getForeignBaskets();
            case STARRED_BASKETS:
                return getStarredBaskets();
            case CONTENT_REACH:
                return getContentReach();
            case OFFLINE:
                return getOffline();
            case OFFLINE_MAPS:
                return getOfflineMaps();
            case MY_MAP:
                return getMyMap();
            case IMAGES:
                return getImages();
            case BUDDY_BEACON:
                return getBuddyBeacon();
            default:
                return null;
        }
    }

    @NonNull
    protected List<Repository<?>> getRepositoriesByType(List<Repository.Type> types) {
        List<Repository<?>> repositories = new ArrayList<>();
        for (Repository.Type type : types) {
            repositories.add(getRepositoryByType(type));
        }

        // Null entries for types without a repository may still be present in the returned list.
        CollectionUtils.safe(repositories);
        return repositories;
    }

    /**
     * Gets a number of json for offline sdk stored ooi.
     *
     * @param localIds            a list of {@link String}
     * @param option              the {@link DisplayOption} of the returned jsons
     * @param cachingOptions      optional caching options, only used for verbose jsons
     * @param includeDeleted      whether to include deleted objects in the response
     * @return the list of jsons {@link List<ObjectNode>}. The resulting list could have lower number of objects and some ordering applied.
     */
    @NonNull
    protected List<ObjectNode> loadJsons(List<String> localIds, DisplayOption option, final CachingOptions cachingOptions, boolean includeDeleted) {
        Set<Repository<?>> repositoriesQueried = new LinkedHashSet<>();
        List<ObjectNode> oois = new ArrayList<>();

        Map<String, List<String>> localIdsSegregated = new HashMap<>();

        for (String lid : localIds) {
            Repository.Type repoType = Repository.Type.fromId(lid);
            String repoIdentifierOrBackend = null;
            if (repoType != null) {
                repoIdentifierOrBackend = repoType.mIdentifier;
                Repository<?> repo = getRepositoryByType(repoType);
                repositoriesQueried.add(repo);
            } else {
                // no repository type in the id: look it up in the repositories, the order of lookups matters
                if (mOffline.hasId(lid)) {
                    repositoriesQueried.add(mOffline);
                    repoIdentifierOrBackend = "offline_backend";
                } else if (mPurchases.hasId(lid)) {
                    repositoriesQueried.add(mPurchases);
                    repoIdentifierOrBackend = "purchases_backend";
                } else if (getChallenges().hasId(lid)) {
                    repositoriesQueried.add(mChallenges);
                    repoIdentifierOrBackend = "challenges_backend";
                } else if (getBaskets().hasId(lid)) {
                    repositoriesQueried.add(mBaskets);
                    repoIdentifierOrBackend = "baskets_backend";
                } else if (getForeignBaskets().hasId(lid)) {
                    repositoriesQueried.add(mForeignBaskets);
                    repoIdentifierOrBackend = "foreign_baskets_backend";
                } else if (getConditions().hasId(lid)) {
                    repositoriesQueried.add(mConditions);
                    repoIdentifierOrBackend = "conditions_backend";
                } else if (getForeignConditions().hasId(lid)) {
                    repositoriesQueried.add(mForeignConditions);
                    repoIdentifierOrBackend = "foreign_conditions_backend";
                } else if (getComments().hasId(lid)) {
                    repositoriesQueried.add(mComments);
                    repoIdentifierOrBackend = "comments_backend";
                } else if (getTasks().hasId(lid)) {
                    repositoriesQueried.add(mTasks);
                    repoIdentifierOrBackend = "tasks_backend";
                } else if (getForeignTasks().hasId(lid)) {
                    repositoriesQueried.add(mForeignTasks);
                    repoIdentifierOrBackend = "foreign_tasks_backend";
                } else if (getTours().hasId(lid)) {
                    repositoriesQueried.add(mTours);
                    repoIdentifierOrBackend = "tours_backend";
                } else if (getForeignTours().hasId(lid)) {
                    repositoriesQueried.add(mForeignTours);
                    repoIdentifierOrBackend = "foreign_tours_backend";
                } else if (getTracks().hasId(lid)) {
                    repositoriesQueried.add(mTracks);
                    repoIdentifierOrBackend = "tracks_backend";
                } else if (getForeignTracks().hasId(lid)) {
                    repositoriesQueried.add(mForeignTracks);
                    repoIdentifierOrBackend = "foreign_tracks_backend";
                } else if (getPois().hasId(lid)) {
                    repositoriesQueried.add(mPois);
                    repoIdentifierOrBackend = "pois_backend";
                } else if (getForeignPois().hasId(lid)) {
                    repositoriesQueried.add(mForeignPois);
                    repoIdentifierOrBackend = "foreign_pois_backend";
                } else if (getGastronomies().hasId(lid)) {
                    repositoriesQueried.add(mGastronomies);
                    repoIdentifierOrBackend = "gastros_backend";
                } else if (getForeignGastronomies().hasId(lid)) {
                    repositoriesQueried.add(mForeignGastronomies);
                    repoIdentifierOrBackend = "foreign_gastros_backend";
                } else if (getFacilities().hasId(lid)) {
                    repositoriesQueried.add(mFacilities);
                    repoIdentifierOrBackend = "facilities_backend";
                } else if (getForeignFacilities().hasId(lid)) {
                    repositoriesQueried.add(mForeignFacilities);
                    repoIdentifierOrBackend = "foreign_facilities_backend";
                } else if (getMyMap().hasId(lid)) {
                    repositoriesQueried.add(mMyMap);
                    repoIdentifierOrBackend = "my_map_backend";
                }
            }

            // Ids that neither carry a type nor are found in any repository are silently dropped,
            // so the result can be shorter than the input.
            if (repoIdentifierOrBackend != null) {
                List<String> objectIds = localIdsSegregated.get(repoIdentifierOrBackend);
                if (objectIds == null) {
                    objectIds = new ArrayList<>();
                    objectIds.add(lid);
                    localIdsSegregated.put(repoIdentifierOrBackend, objectIds);
                } else {
                    objectIds.add(lid);
                }
            }
        }

        // A typed id whose type has no repository adds null to the set; those entries are removed
        // before the set is handed on.
        CollectionUtils.removeNulls(repositoriesQueried);

        // Only verbose requests with caching options trigger an online sync of the queried
        // repositories before the local read.
        if (option == DisplayOption.VERBOSE) {
            // Request online fetch to cache results
            if (cachingOptions != null && !repositoriesQueried.isEmpty()) {
                SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), repositoriesQueried, cachingOptions);
            }
        }

        // Results are grouped per repository in HashMap order, so the output order need not match
        // the order of the input ids.
        for (Map.Entry<String, List<String>> localEntryIds : localIdsSegregated.entrySet()) {
            // Keys ending in "_backend" are expected not to resolve as repository identifiers,
            // which routes them to the backend-id lookup in the else branch.
            Repository.Type repoType = Repository.Type.fromIdentifier(localEntryIds.getKey());
            if (repoType != null) {
                Repository<?> repo = getRepositoryByType(repoType);
                if (repo != null) {
                    switch (option) {
                        case SNIPPET:
                            List<SyncDatabaseObject> snippetObjects = repo.getSyncEngine().loadSnippetsJsonsByLocalIds(localEntryIds.getValue(), includeDeleted);
                            oois.addAll(extractJson(snippetObjects));
                            break;

                        case VERBOSE:
                            List<SyncDatabaseObject> verboseObjects = repo.getSyncEngine().loadJsonsByLocalIds(localEntryIds.getValue(), includeDeleted);
                            oois.addAll(extractJson(verboseObjects));
                            break;
                        default:
                            break;
                    }
                }
            } else {
                List<ObjectNode> ooisIntermediate = null;

                String entryIdentifier = localEntryIds.getKey();
                Repository<?> repo = null;
                switch (entryIdentifier) {
                    case "tours_backend":
                        repo = getTours();
                        break;
                    case "foreign_tours_backend":
                        repo = getForeignTours();
                        break;
                    case "tracks_backend":
                        repo = getTracks();
                        break;
                    case "foreign_tracks_backend":
                        repo = getForeignTracks();
                        break;
                    case "conditions_backend":
                        repo = getConditions();
                        break;
                    case "foreign_conditions_backend":
                        repo = getForeignConditions();
                        break;
                    case "pois_backend":
                        repo = getPois();
                        break;
                    case "foreign_pois_backend":
                        repo = getForeignPois();
                        break;
                    case "gastros_backend":
                        repo = getGastronomies();
                        break;
                    case "foreign_gastros_backend":
                        repo = getForeignGastronomies();
                        break;
                    case "facilities_backend":
                        repo = getFacilities();
                        break;
                    case "foreign_facilities_backend":
                        repo = getForeignFacilities();
                        break;
                    case "baskets_backend":
                        repo = getBaskets();
                        break;
                    case "foreign_baskets_backend":
                        repo = getForeignBaskets();
                        break;
                    case "comments_backend":
                        repo = getComments();
                        break;
                    case "challenges_backend":
                        repo = getChallenges();
                        break;
                    case "purchases_backend":
                        repo = getPurchases();
                        break;
                    case "offline_backend":
                        repo = getOffline();
                        break;
                    case "tasks_backend":
                        repo = getTasks();
                        break;
                    case "foreign_tasks_backend":
                        repo = getForeignTasks();
                        break;
                    case "my_map_backend":
                        repo = getMyMap();
                        break;
                }

                if (repo != null) {
                    switch (option) {
                        case SNIPPET:
                            ooisIntermediate = extractJson(repo.getSyncEngine().loadSnippetsJsonsByBackendIds(localEntryIds.getValue(), includeDeleted));
                            break;

                        case VERBOSE:
                            ooisIntermediate = extractJson(repo.getSyncEngine().loadJsonsByBackendIds(localEntryIds.getValue(), includeDeleted));
                            break;
                    }
                }

                if (ooisIntermediate != null) {
                    // Lets remove localId field from those ids
                    for (ObjectNode jsonNode : ooisIntermediate) {
                        // Objects found through a backend id have their localId field removed so
                        // the returned json carries only the backend identity the caller asked
                        // with.
                        jsonNode.remove("localId");
                    }
                    oois.addAll(ooisIntermediate);
                }
            }
        }

        return oois;
    }

    /**
     * Maps given local offline repo ids to their related backend data.
     *
     * @param localIds a list of local ids of offline repo.
     * @return list of backend ids correspondent to the local ids. Null if the conversion fails for one of the local ids.
     */
    public List<String> mapLocalIdsToBackendIdsOrFail(List<String> localIds) {
        Map<String, String> idMap = mapLocalIdsToBackendIds(localIds);
        // Dropping null values before comparing sizes makes any unmapped id shrink the map below
        // the input size, so one failure yields null. Duplicate input ids also collapse to one
        // key, so a list with repeats returns null as well.
        idMap.values().removeAll(Collections.singleton(null));

        return idMap.size() == localIds.size() ? new ArrayList<>(idMap.values()) : null;
    }

    /**
     * Maps given local offline repo ids to their related backend data.
     *
     * @param localIds a list of local ids from offline repo.
     * @return A map with input localId as key and the respective converted backend ids as value. Values can be null if the input id could not be converted.
     */
    @NonNull
    public Map<String, String> mapLocalIdsToBackendIds(@NonNull Collection<String> localIds) {
        Map<Repository.Type, List<String>> localIdGroups = new LinkedHashMap<>();
        Map<String, String> resultMap = new LinkedHashMap<>();
        for (String localId : localIds) {
            Repository.Type type = Repository.Type.fromId(localId);
            if (type != null) {
                List<String> ids = localIdGroups.get(type);
                if (ids == null) {
                    ids = new ArrayList<>();
                    localIdGroups.put(type, ids);
                }
                ids.add(localId);
                // Typed local ids start as null and are only overwritten when the sync engine
                // returns a backend id that is not itself a local id, so unresolved or still-local
                // objects stay null.
                resultMap.put(localId, null);
            } else if (localId.matches("[0-9]+")) {
                resultMap.put(localId, localId);
            }
        }

        for (Map.Entry<Repository.Type, List<String>> entry : localIdGroups.entrySet()) {
            Repository<?> repo = getRepositoryByType(entry.getKey());
            if (repo != null) {
                Map<String, String> localIdMapping = repo.getSyncEngine().mapLocalIdsToBackendIds(entry.getValue());
                for (Map.Entry<String, String> localIdMappingEntry : localIdMapping.entrySet()) {
                    // ignore internal ids, they should never leave the sdk
                    if (localIdMappingEntry.getValue() != null && !SyncUtils.isLocalId(localIdMappingEntry.getValue())) {
                        resultMap.put(localIdMappingEntry.getKey(), localIdMappingEntry.getValue());
                    }
                }
            }
        }

        return resultMap;
    }

    /**
     * Maps given backend ids to local ids.
     *
     * @param backendIds a list of backend related ids.
     * @return A map with the backend ids as keys and their related local ids as values.
     */
    @NonNull
    public Map<String, Set<String>> mapBackendIdsToLocalIds(@NonNull Collection<String> backendIds) {
        Map<String, Set<String>> localIds = new LinkedHashMap<>();
        for (String backendId : backendIds) {
            localIds.put(backendId, new HashSet<String>());
        }

        List<String> idList = new ArrayList<>(backendIds);
        final Map<String, List<Repository.Type>> repositoryMap = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext());
        List<Repository<?>> repositories = new ArrayList<>();
        for (List<Repository.Type> types : repositoryMap.values()) {
            repositories.addAll(getRepositoriesByType(types));
        }
        // All repositories from every authority are searched, so one backend id can collect local
        // ids from several repositories.
        for (Repository<?> repo : repositories) {
            Map<String, String> syncInformation = repo.getSyncEngine().mapBackendIdsToLocalIds(idList);

            for (Map.Entry<String, String> entry : syncInformation.entrySet()) {
                // Only values that are real local ids are collected; a backend id no repository
                // knows keeps an empty set in the result.
                if (entry.getValue() != null && SyncUtils.isLocalId(entry.getValue())) {
                    Set<String> localIdsForBackendId = localIds.get(entry.getKey());
                    localIdsForBackendId.add(entry.getValue());
                }
            }
        }

        return localIds;
    }

    /**
     * Check whether it's possible to lookup given object id .
     *
     * @param localId a local or backend id
     * @return true found/false not found
     */
    boolean doesObjectExist(String localId) {
        // Check for null
        if (localId == null) {
            return false;
        }

        Set<Repository<?>> repositories = new LinkedHashSet<>();

        // A backend id can map to local copies in several repositories, so every repository
        // holding one is checked; a local id names exactly one repository through its type.
        if (!SyncUtils.isLocalId(localId)) { // Backend id found
            Map<String, Set<String>> result = mapBackendIdsToLocalIds(CollectionUtils.wrap(localId));
            if (result.size() < 1) {
                return false;
            }
            Set<String> localIds = result.get(localId);
            if (localIds == null || localIds.size() < 1) {
                return false;
            }

            for (String id : localIds) {
                Repository.Type rtype = Repository.Type.fromId(id);

                if (rtype == null) {
                    continue;
                }

                Repository<?> repo = getRepositoryByType(rtype);
                if (repo == null) {
                    continue;
                }

                repositories.add(repo);
            }
        } else { // Local id found
            Repository.Type rtype = Repository.Type.fromId(localId);

            if (rtype == null) {
                return false;
            }

            Repository<?> repo = getRepositoryByType(rtype);
            if (repo == null) {
                return false;
            }
            repositories.add(repo);
        }

        for (Repository<?> repository : repositories) {
            // The original id is passed as given, so for a backend id each sync engine is asked
            // about the backend id itself, not the mapped local ids.
            if (repository.getSyncEngine().doesObjectExist(localId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Request an update for the community repositories.
     *
     * @param trigger the {@link SyncTrigger} for this request
     */
    public void requestCommunitySync(SyncTrigger trigger) {
        List<Repository.Type> syncObjectTypes = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext(), mOA.getContext().getString(AppResources.StringResources.syncAuthorityCommunity));

        List<Repository.Type> syncList = new ArrayList<>(syncObjectTypes);
        if (mOA.getContext().getResources().getBoolean(AppResources.BoolResources.syncOfflineMapsWithCommunity)) {
            // also sync offline maps
            syncList.add(Repository.Type.OFFLINE_MAPS);
        }
        requestSync(trigger, syncList);
    }

    /**
     * Request an update for the community repositories.
     */
    public void requestCommunitySync() {
        requestCommunitySync(SyncTrigger.AUTOMATIC);
    }

    /**
     * Request an update for single or multiple offline types
     *
     * @param repositories a list of repositories to update.
     */
    public void requestSync(Repository.Type... repositories) {
        requestSync(SyncTrigger.AUTOMATIC, repositories);
    }

    /**
     * Request an update for single or multiple offline types
     *
     * @param repositories a list of repositories to update.
     */
    public void requestSync(List<Repository.Type> repositories) {
        requestSync(SyncTrigger.AUTOMATIC, repositories);
    }

    /**
     * Request an update for single or multiple offline types
     *
     * @param trigger      sync trigger
     * @param repositories a list of repositories to update.
     */
    public void requestSync(SyncTrigger trigger, Repository.Type... repositories) {
        // Copying into an ArrayList keeps the list mutable, which the BASKETS insertion in the
        // overload below needs; Arrays.asList alone is fixed in size.
        requestSync(trigger, repositories != null ? new ArrayList<>(Arrays.asList(repositories)) : new ArrayList<Repository.Type>());
    }

    /**
     * Request an update for single or multiple offline types
     *
     * @param trigger      sync trigger
     * @param repositories a list of repositories to update.
     */
    public void requestSync(final SyncTrigger trigger, List<Repository.Type> repositories) {
        // An empty request does nothing, and no status update is sent. The list must be mutable
        // because BASKETS may be inserted into it.
        if (repositories.isEmpty()) {
            return;
        }

        if (repositories.contains(Repository.Type.MY_MAP)) {
            // sync baskets right before my map
            repositories.add(repositories.indexOf(Repository.Type.MY_MAP), Repository.Type.BASKETS);
        }

        Map<String, List<Repository.Type>> encodedSyncMap = SyncAuthority.groupByAuthority(mOA.getContext(), repositories);
        for (Map.Entry<String, List<Repository.Type>> syncGroup : encodedSyncMap.entrySet()) {
            final String syncAuthority = syncGroup.getKey();
            final List<Repository.Type> repositoryTypes = syncGroup.getValue();

            // The community authority starts a sync only when enabled in resources and only after
            // a successful auto login; a disabled community sync changes no status at all.
            if (syncAuthority.equals(mOA.getContext().getString(AppResources.StringResources.syncAuthorityCommunity))) {
                if (mOA.getContext().getResources().getBoolean(AppResources.BoolResources.communitySyncEnabled)) {
                    // The status goes to running before the login check so listeners see progress
                    // at once; every failure path below sets running back to false with an error.
                    updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                        .currentRepository(null)
                        .syncError(null)
                        .queriedRepositories(repositoryTypes)
                        .doneRepositories(null)
                        .running(true)
                        .build());

                    // The community sync only starts for a logged in user.
                    mOA.communityX().user().canAutoLogin().async(new ResultListener<Boolean>() {
                        @Override
                        public void onResult(Boolean canAutoLogin) {
                            if (canAutoLogin != null && canAutoLogin) {
                                mOA.communityX().user().autoLogin().async(new ResultListener<LoginResult>() {
                                    @Override
                                    public void onResult(LoginResult result) {
                                        // A null result, a network error result or no connectivity
                                        // are all reported as a network error, even if the login
                                        // itself succeeded.
                                        if (result != null && result.getType() != LoginResult.Type.NETWORK_ERROR && ConnectivityUtils.isNetworkAvailable(mOA.getContext())) {
                                            if (result.isSuccess()) {
                                                Account account = AccountUtils.createOrGetAccount(mOA.getContext());
                                                Bundle bundle = new Bundle();
                                                SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", bundle, repositoryTypes);
                                                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                                                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                                trigger.putTo(bundle, "sync_trigger");

                                                ContentResolver.setSyncAutomatically(account, syncAuthority, true);
                                                // Adding the periodic sync on every request keeps a
                                                // twelve-hour schedule (43 200 seconds) registered
                                                // for this account and authority.
                                                ContentResolver.addPeriodicSync(account, syncAuthority, Bundle.EMPTY, TimeUnit.HOURS.toSeconds(12));
                                                ContentResolver.requestSync(account, syncAuthority, bundle);
                                            } else {
                                                Log.e(getClass().getName(), "Sync not started - user not logged in");
                                                updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                                                    .running(false)
                                                    .syncError(SyncError.NOT_LOGGED_IN)
                                                    .build());
                                            }
                                        } else {
                                            Log.e(getClass().getName(), "Sync not started - network down");
                                            updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                                                .running(false)
                                                .syncError(SyncError.NETWORK_ERROR)
                                                .build());
                                        }
                                    }
                                });
                            } else {
                                // no automatic login possible, so the user is not logged in
                                updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                                    .running(false)
                                    .syncError(SyncError.NOT_LOGGED_IN)
                                    .build());
                            }
                        }
                    });
                }
            } else if (syncAuthority.equals(mOA.getContext().getString(AppResources.StringResources.syncAuthorityWithoutLogin))) {
                // The authority without login skips the login check and requests the sync right
                // away.
                updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
                    .currentRepository(null)
                    .syncError(null)
                    .queriedRepositories(repositoryTypes)
                    .doneRepositories(null)
                    .running(true)
                    .build());

                Account account = AccountUtils.createOrGetAccount(mOA.getContext());
                Bundle bundle = new Bundle();
                SyncAuthority.putRepositoryTypesToBundle("queried_repository_types", bundle, repositoryTypes);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                trigger.putTo(bundle, "sync_trigger");

                ContentResolver.setSyncAutomatically(account, syncAuthority, true);
                ContentResolver.addPeriodicSync(account, syncAuthority, Bundle.EMPTY, TimeUnit.HOURS.toSeconds(12));
                ContentResolver.requestSync(account, syncAuthority, bundle);
            }
        }
    }

    private void reset(boolean safe) {
        clearLastCompleteSyncTimestamps();
        for (Map.Entry<String, List<Repository.Type>> repoGroup : SyncAuthority.getDefaultSyncRepositoryTypesOrdered(mOA.getContext()).entrySet()) {
            String syncAuthority = repoGroup.getKey();

            // Cancel all syncs processing for authority
            ContentResolver.cancelSync(null, syncAuthority);

            // Reset all data inside repositories
            List<Repository<?>> repositories = getRepositoriesByType(repoGroup.getValue());
            for (Repository<?> repo : repositories) {
                if (safe) {
                    repo.safeReset();
                } else {
                    repo.reset();
                }
            }
            // Reset each sync status
            updateSyncStatus(syncAuthority, SyncStatus.builder().build());
        }

        // Notify about finishing the reset
        Intent intent;
        if (safe) {
            intent = new Intent(ACTION_SYNC_MANAGER_SAFE_RESET);
        } else {
            intent = new Intent(ACTION_SYNC_MANAGER_RESET);
        }
        // The broadcast goes out only after every repository and status has been reset, so
        // receivers see the finished state.
        LocalBroadcastManager.getInstance(mOA.getContext()).sendBroadcast(intent);
    }

    /**
     * Cancel all ongoing syncs, reset last sync timestamps and data for all {@link Repository} objects.
     * Registered listeners will receive a local broadcast {@link #ACTION_SYNC_MANAGER_RESET} after the completion.
     */
    public void reset() {
        reset(false);
    }

    /**
     * Cancel all ongoing syncs, reset last sync timestamps and safely reset the data for all {@link Repository} objects.
     * Registered listeners will receive a local broadcast {@link #ACTION_SYNC_MANAGER_SAFE_RESET} after the completion.
     */
    public void safeReset() {
        reset(true);
    }

    /**
     * Copies the json of each database object into a new list in the same order.
     */
    private static List<ObjectNode> extractJson(List<SyncDatabaseObject> staticObjects) {
        List<ObjectNode> snippets = new ArrayList<>();
        for (SyncDatabaseObject dbObject : staticObjects) {
            snippets.add(dbObject.getJson());
        }

        return snippets;
    }

    @Override
    public void onCreateObject(Repository.Type type, ObjectNode json) {
        // Any change from a repository reloads the unsynced ids of that repository's whole
        // authority, not just the changed object.
        String syncAuthority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);

        updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
            .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
            .build());
    }

    @Override
    public void onUpdateObject(Repository.Type type, ObjectNode json) {
        String syncAuthority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);

        updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
            .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
            .build());
    }

    @Override
    public void onUpdateObjectState(Repository.Type type, SyncObject.State state) {
        String syncAuthority = SyncAuthority.getSyncAuthority(mOA.getContext(), type);

        updateSyncStatus(syncAuthority, getSyncStatus(syncAuthority).newBuilder()
            .unsyncedObjectIds(loadUnsyncedObjectIds(syncAuthority))
            .build());
    }

    //
    // settings
    //

    /**
     * Sets a boolean setting
     *
     * @param setting {@link BoolSyncSetting}
     * @param value   {@code boolean}
     */
    public void set(BoolSyncSetting setting, boolean value) {
        // The preference key is the string resource named by the setting, resolved against the
        // current context.
        mPreferences.edit().putBoolean(mOA.getContext().getString(setting.mResourceKey), value).apply();
    }

    /**
     * Gets a boolean setting
     *
     * @param setting {@link BoolSyncSetting}
     * @return {@code boolean} value
     */
    public boolean get(BoolSyncSetting setting) {
        return mPreferences.getBoolean(mOA.getContext().getString(setting.mResourceKey), setting.mDefaultValue);
    }

    /**
     * Sets a string setting
     *
     * @param setting {@link StringSyncSetting}
     * @param value   {@link String}
     */
    public void set(StringSyncSetting setting, String value) {
        mPreferences.edit().putString(mOA.getContext().getString(setting.mResourceKey), value).apply();
    }

    /**
     * Gets a string setting
     *
     * @param setting {@link StringSyncSetting}
     * @return {@link String} value
     */
    @Nullable
    public String get(StringSyncSetting setting) {
        return mPreferences.getString(mOA.getContext().getString(setting.mResourceKey), setting.mDefaultValue);
    }

    /**
     * Sets a string set setting
     *
     * @param setting {@link StringSetSyncSetting}
     * @param value   {@link Set<String>}
     */
    public void set(StringSetSyncSetting setting, Set<String> value) {
        mPreferences.edit().putStringSet(mOA.getContext().getString(setting.mResourceKey), value).apply();
    }

    /**
     * Gets a string set setting
     *
     * @param setting {@link StringSetSyncSetting}
     * @return {@link Set<String>} value
     */
    @Nullable
    public Set<String> get(StringSetSyncSetting setting) {
        // Hands back a fresh copy of the default set so a caller that edits the result cannot
        // change the shared enum default; a stored set is returned as SharedPreferences gives it.
        return mPreferences.getStringSet(mOA.getContext().getString(setting.mResourceKey), setting.mDefaultValue != null ? new HashSet<>(setting.mDefaultValue) : null);
    }

    //
    // filter settings
    //

    public BaseRequest<List<FilterSetting>> loadFilterSettings(RepositoryQuery filter) {
        return new ResultRequest<>(FilterSettingGenerator.createFilterSettings(mOA.getContext(), filter));
    }

    /**
     * The {@link SyncAuthority} listener interface
     */
    public interface SyncStatusListener {

        void onStatusChanged(SyncAuthority authority, SyncStatus status);

    }
}
