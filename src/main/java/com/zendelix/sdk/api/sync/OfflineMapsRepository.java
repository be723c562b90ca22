/*
 * Stores offline map definitions in the local sync engine, keeps them in step with the community
 * backend, and pulls the objects each map refers to into the offline repository. newItem builds a
 * map from Bundle arguments, create and update stamp timestamps, translate the related object's
 * local id to a backend id and write through the sync engine, and the delete methods chain removal
 * of the map with removal of its related offline object. During a sync cycle the engine calls the
 * fetch, create, update, delete and queue hooks; syncDidStart resets the per-cycle hit set and
 * syncDidFinish queues every map's bounding boxes for tile download. Map usage hits flow from
 * addHitForMap through a FIFO queue into handleQueue, which reports them after filtering.
 * RelatedOois downloads related objects, media and navigation data, and OfflineIdCollection
 * answers which map belongs to a given object id.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sync.TileSyncManager;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.UrlUtils;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import okhttp3.Request;

public class OfflineMapsRepository extends Repository<OfflineMap> {

    /**
     * Queue key shared by addHitForMap, which enqueues hits under it, and handleQueue, which only
     * processes objects arriving under this exact name; changing one without the other leaves hits
     * unprocessed.
     */
    private static final String QUEUE_KEY_MAP_ROYALTIES_HITS = "sync_queue_map_royalties_hits";

    // Bundle arguments
    public static final String ARG_ID = "id";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MAP_TYPE = "map_type";
    public static final String ARG_MAP_NAME = "map_name";
    public static final String ARG_STYLE_NAME = "style_name";
    public static final String ARG_OVERLAY_NAMES = "overlay_names";
    public static final String ARG_RELATED_OBJECT = "related_object";
    /**
     * Expected to hold a parcelable ArrayList of BoundingBoxWrapper; newItem unwraps each entry
     * and skips null wrappers and null values.
     */
    public static final String ARG_BOUNDING_BOXES = "bounding_boxes";
    public static final String ARG_SOURCES = "sources";
    /**
     * Optional; when absent newItem picks 10 for RASTER maps and 8 for any other or missing map
     * type, while ARG_MAX_ZOOM falls back to 17.
     */
    public static final String ARG_MIN_ZOOM = "min_zoom";
    public static final String ARG_MAX_ZOOM = "max_zoom";

    /**
     * Ids of maps whose hit was already queued in the current sync cycle, so each map is queued at
     * most once per cycle. It is cleared in syncDidStart, which is not synchronized on the
     * repository, so the set itself is wrapped with Collections.synchronizedSet.
     */
    private final Set<String> mCachedHitForMapIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Registers the repository under the OFFLINE_MAPS type, which the base class uses to pick its
     * sync engine storage.
     */
    public OfflineMapsRepository(@NonNull OAX oa) {
        super(oa, Type.OFFLINE_MAPS);
    }

    /**
     * Builds an unsaved OfflineMap from Bundle arguments; nothing is written to the database here.
     * Null arguments or a config that fails isValid raise IllegalArgumentException, while missing
     * bounding boxes, overlays or related object simply yield empty or null fields.
     */
    @Override
    @NonNull
    public OfflineMap newItem(@Nullable Bundle args) {
        if (args == null) {
            // Wrong or missing data
            throw new IllegalArgumentException("OfflineMap cannot be created with null arguments");
        }

        String id = args.getString(ARG_ID);
        String title = args.getString(ARG_TITLE);
        BaseMap.MapType mapType = (BaseMap.MapType) args.getSerializable(ARG_MAP_TYPE);
        String mapName = args.getString(ARG_MAP_NAME);
        String[] sources = args.getStringArray(ARG_SOURCES);
        BaseMapStyle.Name styleName = (BaseMapStyle.Name) args.getSerializable(ARG_STYLE_NAME);
        String[] overlayNames = args.getStringArray(ARG_OVERLAY_NAMES);
        // Worked example: a RASTER map without ARG_MIN_ZOOM gets 10..17, a vector map or one with
        // no type gets 8..17; explicit values in the bundle always win.
        int minZoom = args.getInt(ARG_MIN_ZOOM, mapType == BaseMap.MapType.RASTER ? 10 : 8);
        int maxZoom = args.getInt(ARG_MAX_ZOOM, 17);

        // A LinkedHashSet keeps the caller's order and drops duplicates; names that
        // BaseMapOverlay.Name.from cannot resolve come back as null and are skipped, so ["a", "a",
        // "unknown"] yields one entry if "a" is known.
        Set<BaseMapOverlay.Name> overlayNameSet = new LinkedHashSet<>();
        if (overlayNames != null) {
            for (String overlayName : overlayNames) {
                final BaseMapOverlay.Name name = BaseMapOverlay.Name.from(overlayName);
                if (name != null) {
                    overlayNameSet.add(name);
                }
            }
        }

        // Missing sources become an empty list so the builder never receives null for them.
        OfflineMapConfig mapConfig = OfflineMapConfig.builder()
                .type(mapType)
                .name(mapName)
                .sources(sources != null ? Arrays.asList(sources) : new ArrayList<>())
                .style(styleName)
                .overlayNames(overlayNameSet)
                .build();
        // Validation happens before any id is generated, so an invalid request consumes no local
        // id.
        if (!mapConfig.isValid()) {
            // Wrong or missing data
            throw new IllegalArgumentException("OfflineMapConfig is not valid");
        }

        // An absent key leaves the list null and the map gets an empty bounding box list;
        // syncDidFinish later iterates these boxes to queue tiles.
        List<BoundingBoxWrapper> boundingBoxWrappers = args.getParcelableArrayList(ARG_BOUNDING_BOXES);
        List<BoundingBox> boundingBoxes = new ArrayList<>();
        if (boundingBoxWrappers != null) {
            for (BoundingBoxWrapper wrapper : boundingBoxWrappers) {
                if (wrapper != null) {
                    boundingBoxes.add(wrapper.value());
                }
            }
            // Drops boxes whose wrapper returned a null value, since the loop only filtered null
            // wrappers.
            CollectionUtils.removeNulls(boundingBoxes);
        }

        // May be null; a map without a related object is still valid and is skipped by the
        // related-object handling in create, update, delete and loadOfflineIdCollection.
        RelatedOoi relatedObject = BundleUtils.getRelatedOoi(args, ARG_RELATED_OBJECT);

        // A generated id is used as both id and localId so the map can be addressed locally before
        // the backend assigns anything.
        if (id == null) {
            // Use a local id
            id = getSyncEngine().generateId();
        }

        // An empty Meta is attached so create can extend the existing builder with timestamps
        // instead of starting from null.
        return OfflineMap.builder()
                .id(id)
                .set("localId", id)
                .title(title)
                .mapConfig(mapConfig)
                .boundingBoxes(boundingBoxes)
                .relatedObject(relatedObject)
                .minZoom(minZoom)
                .maxZoom(maxZoom)
                .meta(Meta.builder().build())
                .build();
    }

    /**
     * Reuses the list loader with a one-element list and reduces its result to a single map, or
     * null when no row matches.
     */
    @Override
    @NonNull
    public BaseRequest<OfflineMap> load(@Nullable String id) {
        // CollectionUtils.wrap turns the single id into the list form loadOfflineMaps expects.
        return RequestFactory.createSingleResultRequest(loadOfflineMaps(CollectionUtils.wrap(id)));
    }

    /**
     * Writes a new map through the sync engine inside a blocking request. Null input or a
     * non-syncable map returns null instead of a request; inside the request a failed related-id
     * translation or a null engine result yields a null map.
     */
    @Override
    @Nullable
    public BaseRequest<OfflineMap> create(@Nullable OfflineMap item) {
        if (item == null) {
            return null;
        }

        // An item without a local id, or with an empty one, receives a freshly generated one
        // before the syncability check runs on it.
        if (SyncUtils.getLocalId(item) == null || SyncUtils.getLocalId(item).isEmpty()) {
            // Generate missing id
            item = item.newBuilder().set("localId", getSyncEngine().generateId()).build();
        }

        // Checked on the item that already carries the generated local id.
        if (!SyncUtils.isSyncable(item)) {
            // Can't sync this OfflineMap
            return null;
        }

        // The lambda needs an effectively final reference, so the possibly reassigned item is
        // copied here.
        OfflineMap finalItem = item;
        return getOA().util().block(() -> {
            OfflineMap offlineMap = finalItem;

            // Is the related object valid?

            if (offlineMap.getRelatedObject() != null
                    && offlineMap.getRelatedObject().isValid()
                    && SyncUtils.isLocalId(offlineMap.getRelatedObject().getId())) {
                // Try to map the local id to a backend id
                final List<String> mapping = RepositoryManager.instance(getOA().getContext())
                        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
                // Exactly one backend id is required; a related object whose local id cannot be
                // mapped aborts the create and nothing is stored.
                if (mapping == null || mapping.size() != 1) {
                    return null;
                }

                // Use the backend id instead of the local id
                final RelatedOoi translatedRelatedOoi = offlineMap.getRelatedObject().newBuilder()
                        .set("localId", null)
                        .id(mapping.get(0))
                        .build();
                //noinspection ConstantConditions
                offlineMap = offlineMap.newBuilder()
                        .relatedObject(translatedRelatedOoi)
                        .build();
            }

            // Existing meta and timestamp fields are preserved; only createdAt and lastModifiedAt
            // are overwritten, both with the same ISO-8601 value.
            final Meta.Builder meta = offlineMap.getMeta() != null
                    ? offlineMap.getMeta().newBuilder()
                    : Meta.builder();
            final Timestamp.Builder timestamp = offlineMap.getMeta() != null && offlineMap.getMeta().getTimestamp() != null
                    ? offlineMap.getMeta().getTimestamp().newBuilder()
                    : Timestamp.builder();

            // The same timestamp goes into the meta and into the sync engine call so both record
            // one creation instant.
            final String isoTimestamp = TimestampUtils.iso8601Timestamp();
            //noinspection ConstantConditions
            offlineMap = offlineMap.newBuilder()
                    .meta(meta.timestamp(timestamp.createdAt(isoTimestamp).lastModifiedAt(isoTimestamp).build()).build())
                    .build();

            // Store in db
            final ObjectNode node = getDbJson().asJson(offlineMap);
            // The same JSON node is passed twice with no existing id; the engine returns the
            // stored node or null on failure.
            final ObjectNode createdNode = getSyncEngine().create(null, node, node, isoTimestamp);
            // The stored node is read back rather than reusing offlineMap, so the result reflects
            // whatever the engine added when storing it.
            final OfflineMap newMap = createdNode != null
                    ? getDbJson().fromJson(createdNode, OfflineMap.class)
                    : null;

            // Cached ids are refreshed and a create broadcast is sent only after a successful
            // store, carrying both the local and the backend id.
            if (newMap != null) {
                refreshCachedIds();
                sendCreateBroadcast(SyncUtils.getLocalId(newMap), SyncUtils.getBackendId(newMap));
            }

            return newMap;
        });
    }

    /**
     * Rewrites an existing map through the sync engine keyed by its local id. Unlike create it
     * generates no local id; isSyncable alone decides whether a request is returned.
     */
    @Override
    @Nullable
    public BaseRequest<OfflineMap> update(@Nullable OfflineMap item) {
        if (!SyncUtils.isSyncable(item)) {
            // Can't sync this OfflineMap
            return null;
        }

        // Copied into an effectively final variable for use inside the lambda.
        OfflineMap finalItem = item;
        return getOA().util().block(() -> {
            OfflineMap offlineMap = finalItem;

            // Is the related object valid?

            if (offlineMap.getRelatedObject() != null
                    && offlineMap.getRelatedObject().isValid()
                    && SyncUtils.isLocalId(offlineMap.getRelatedObject().getId())) {
                // Try to map the local id to a backend id
                final List<String> mapping = RepositoryManager.instance(getOA().getContext())
                        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
                // As in create, the update is abandoned with a null result when the related
                // object's local id does not map to exactly one backend id.
                if (mapping == null || mapping.size() != 1) {
                    return null;
                }

                // Use the backend id instead of the local id
                final RelatedOoi translatedRelatedOoi = offlineMap.getRelatedObject().newBuilder()
                        .set("localId", null)
                        .id(mapping.get(0))
                        .build();
                //noinspection ConstantConditions
                offlineMap = offlineMap.newBuilder()
                        .relatedObject(translatedRelatedOoi)
                        .build();
            }

            // Meta and timestamp builders start from the existing values so createdAt survives the
            // update.
            final Meta.Builder meta = offlineMap.getMeta() != null
                    ? offlineMap.getMeta().newBuilder()
                    : Meta.builder();
            final Timestamp.Builder timestamp = offlineMap.getMeta() != null && offlineMap.getMeta().getTimestamp() != null
                    ? offlineMap.getMeta().getTimestamp().newBuilder()
                    : Timestamp.builder();

            // Only lastModifiedAt is refreshed here; createdAt keeps its value from the original
            // create.
            final String isoTimestamp = TimestampUtils.iso8601Timestamp();
            //noinspection ConstantConditions
            offlineMap = offlineMap.newBuilder()
                    .meta(meta.timestamp(timestamp.lastModifiedAt(isoTimestamp).build()).build())
                    .build();

            // Store in db
            final ObjectNode node = getDbJson().asJson(offlineMap);
            // The engine locates the row by local id; a null return means no row was updated and
            // no broadcast is sent.
            final ObjectNode updatedNode = getSyncEngine().update(SyncUtils.getLocalId(offlineMap), node, node);
            final OfflineMap newMap = updatedNode != null
                    ? getDbJson().fromJson(updatedNode, OfflineMap.class)
                    : null;

            // Unlike create, cached ids are not refreshed because the set of stored ids is
            // unchanged by an update.
            if (newMap != null) {
                sendUpdateBroadcast(SyncUtils.getLocalId(newMap), SyncUtils.getBackendId(newMap));
            }

            return newMap;
        });
    }

    /**
     * Deletes the map through the base class and, when the map has a related object, then removes
     * that object from the offline repository. The caller still receives the deleted map; the
     * inner deletion only matters for its error state.
     */
    @Override
    @Nullable
    public BaseRequest<OfflineMap> delete(@Nullable OfflineMap item) {
        final BaseRequest<OfflineMap> deleteRequest = super.delete(item);

        // Without a related object, or when the base class returned no request, the plain deletion
        // request is returned unchanged.
        if (item == null || item.getRelatedObject() == null || deleteRequest == null) {
            // Nothing related to delete
            return deleteRequest;
        }

        // The related id is taken from the map produced by the deletion request, not from the item
        // argument.
        return new ChainedOptionalRequest<OfflineMap, OfflineMap>(deleteRequest) {
            @NonNull
            @Override
            public BaseRequest<OfflineMap> with(@Nullable OfflineMap offlineMap) {
                // Get the related object's id for deletion
                final String backendId = offlineMap != null && offlineMap.getRelatedObject() != null
                        ? offlineMap.getRelatedObject().getId()
                        : null;

                if (backendId != null) {
                    // A known offline ooi
                    final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

                    // The offline repository's list of deleted ids is replaced by the map itself,
                    // so callers of delete always receive an OfflineMap result.
                    return new TransformOptionalRequest<List<String>, OfflineMap>(repositoryManager.getOffline().deleteByIds(CollectionUtils.wrap(backendId))) {
                        @NonNull
                        @Override
                        public OfflineMap to(@Nullable List<String> input) {
                            // Use the original offline map since we're only interested in the error state
                            return offlineMap;
                        }
                    };
                }

                // Still return the corresponding map
                return new ResultRequest<>(offlineMap);
            }
        };
    }

    /**
     * Builds a four-step chain: resolve the given local or backend ids to map local ids, load
     * those maps, delete their related objects from the offline repository, then hand back the
     * base class deletion request. The final result is the base deletion's id list; the related
     * deletion result is discarded.
     */
    @Override
    @Nullable
    public BaseRequest<List<String>> deleteByIds(@NonNull Collection<String> localOrBackendIds) {
        // Let the super class handle the offline maps
        final BaseRequest<List<String>> deleteByIdsRequest = super.deleteByIds(localOrBackendIds);

        // Match any provided ids (either local or backend) to offline map ids
        final BaseRequest<List<String>> localIdsRequest = getOA().util().block(() -> {
            // Matches each given id, whether local or backend, to the local id of a stored offline
            // map.
            return findMatchingLocalIdsBlocking(localOrBackendIds);
        });

        // Load maps for ids
        ChainedOptionalRequest<List<String>, List<OfflineMap>> loadIdsRequest = new ChainedOptionalRequest<List<String>, List<OfflineMap>>(localIdsRequest) {
            @NonNull
            @Override
            public BaseRequest<List<OfflineMap>> with(@Nullable List<String> localIds) {
                // A null list here makes loadOfflineMaps read every stored map, because null means
                // all ids there.
                return loadOfflineMaps(localIds);
            }
        };

        // Delete the related ids via the offline repository
        ChainedOptionalRequest<List<OfflineMap>, List<String>> deleteRelatedIdsRequest = new ChainedOptionalRequest<List<OfflineMap>, List<String>>(loadIdsRequest) {
            @NonNull
            @Override
            public BaseRequest<List<String>> with(@Nullable List<OfflineMap> offlineMaps) {
                // Collect related ooi ids
                final List<String> relatedIds = new ArrayList<>();

                if (offlineMaps != null) {
                    for (OfflineMap offlineMap : offlineMaps) {
                        if (offlineMap.getRelatedObject() != null) {
                            // Maps without a related object contribute nothing; an empty list is
                            // still passed on to the offline repository.
                            relatedIds.add(offlineMap.getRelatedObject().getId());
                        }
                    }
                }

                final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

                return repositoryManager.getOffline().deleteByIds(relatedIds);
            }
        };

        // Chain the 2 deletion calls
        return new ChainedOptionalRequest<List<String>, List<String>>(deleteRelatedIdsRequest) {
            @NonNull
            @Override
            public BaseRequest<List<String>> with(@Nullable List<String> strings) {
                // Proceed with the regular deletion
                return deleteByIdsRequest;
            }
        };
    }

    /**
     * Deletes every map whose related object matches one of the given ids, in any of its
     * correlated forms. Ids that match no map are ignored, and the remaining map ids go through
     * deleteByIds, which also removes the related offline objects.
     */
    @NonNull
    public BaseRequest<List<String>> deleteByRelatedObjectIds(@NonNull List<String> ids) {
        return new ChainedRequest<OfflineIdCollection, List<String>>(loadOfflineIdCollection()) {
            @NonNull
            @Override
            public BaseRequest<List<String>> with(@NonNull OfflineIdCollection input) {
                // Two given ids that correlate to the same map add that map id twice; the list is
                // not deduplicated.
                final List<String> mappedIds = new ArrayList<>();

                for (String oaRelatedId : ids) {
                    final String offlineMapId = input.getMapId(oaRelatedId);
                    if (offlineMapId != null) {
                        mappedIds.add(offlineMapId);
                    }
                }

                // The outer instance is named explicitly because the anonymous ChainedRequest has
                // its own with method in scope.
                return OfflineMapsRepository.this.deleteByIds(mappedIds);
            }
        };
    }

    /**
     * Converts stored JSON rows into OfflineMap objects with the shared validating mapper;
     * conversions that yield null are removed before returning.
     */
    @NonNull
    private List<OfflineMap> from(@Nullable List<SyncDatabaseObject> objects) {
        final List<OfflineMap> maps = new ArrayList<>();

        for (SyncDatabaseObject object : objects) {
            final ObjectNode json = object.getJson();
            final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();
            final OfflineMap map = mapper.convertValue(json, OfflineMap.class);
            maps.add(map);
        }

        CollectionUtils.removeNulls(maps);
        return maps;
    }

    @NonNull
    private BaseRequest<List<OfflineMap>> loadOfflineMaps(@Nullable List<String> localIds) {
        // Runs the database read inside a blocking request so callers chain on it instead of
        // reading on their own thread.
        return getOA().util().block(() -> {
            // All ids if none are given
            final List<String> ids = localIds == null ? getSyncEngine().loadLocalIds() : localIds;

            return from(getSyncEngine().loadJsonsByLocalIds(ids, false));
        });
    }

    /**
     * Finds the map whose related object matches the given id, accepting the original, backend or
     * any correlated local id. It builds a full OfflineIdCollection first, then loads the one
     * matching map.
     */
    @NonNull
    public BaseRequest<OfflineMap> findOfflineMapForOoi(@NonNull String idOrCorrelatedId) {
        return new ChainedRequest<OfflineIdCollection, OfflineMap>(loadOfflineIdCollection()) {
            @NonNull
            @Override
            public BaseRequest<OfflineMap> with(@NonNull OfflineIdCollection input) {
                final String mapId = input.getMapId(idOrCorrelatedId);

                // No map refers to this object; the request completes with a null map instead of
                // failing.
                if (mapId == null) {
                    return new ResultRequest<>((OfflineMap) null);
                }

                return RequestFactory.createSingleResultRequest(loadOfflineMaps(CollectionUtils.wrap(mapId)));
            }
        };
    }

    /**
     * Public entry point that loads all stored maps by passing null to the private loader.
     */
    @NonNull
    public BaseRequest<List<OfflineMap>> loadOfflineMaps() {
        return loadOfflineMaps(null);
    }

    /**
     * Builds the lookup from every correlated object id to the id of the map that references it.
     * For each map the set holds the related object's original id, its backend id when the
     * original was local and maps to exactly one, and every local id sharing that backend id.
     * Example: map M1 refers to local L1, L1 maps to B1, and B1 maps back to L1 and L2, so L1, B1
     * and L2 all point to M1.
     */
    @NonNull
    public BaseRequest<OfflineIdCollection> loadOfflineIdCollection(@NonNull List<OfflineMap> offlineMaps) {
        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        return getOA().util().block(() -> {
            final Map<String, Set<String>> mapOoiMapping = new HashMap<>();

            for (OfflineMap offlineMap : offlineMaps) {
                final Set<String> correlatedObjectIds = new HashSet<>();

                // Maps without a related object add no entries to the lookup.
                if (offlineMap.getRelatedObject() == null) {
                    continue;
                }

                // The original id
                String oaId = offlineMap.getRelatedObject().getId();

                correlatedObjectIds.add(oaId);

                // Find the backend id
                if (SyncUtils.isLocalId(oaId)) {
                    final List<String> mapping = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(oaId));
                    if (mapping != null && mapping.size() == 1) {
                        oaId = mapping.get(0);
                        correlatedObjectIds.add(oaId);
                    } else {
                        // An unmapped local id ends the search, leaving the set with just the
                        // original id.
                        oaId = null;
                    }
                }

                if (oaId != null) {
                    // Find the local ids as well
                    final Map<String, Set<String>> backendLocalMapping = repositoryManager.mapBackendIdsToLocalIds(CollectionUtils.wrap(oaId));
                    // One backend id may map to several local ids; all of them are added so any of
                    // them finds the map.
                    final Set<String> localIdSet = backendLocalMapping.get(oaId);
                    if (localIdSet != null) {
                        correlatedObjectIds.addAll(localIdSet);
                    }
                }

                // Removes a null original id, which would otherwise become a null key in the
                // lookup.
                CollectionUtils.removeNulls(correlatedObjectIds);

                // Remember the offline map mapping
                mapOoiMapping.put(offlineMap.getId(), correlatedObjectIds);
            }

            // Inverts map-to-ids into id-to-map; when two maps share an object id, the one visited
            // last in the HashMap's unspecified order wins.
            final Map<String, String> offlineOoiIdMapIdMapping = new HashMap<>();
            for (Map.Entry<String, Set<String>> entry : mapOoiMapping.entrySet()) {
                for (String ooiId : entry.getValue()) {
                    offlineOoiIdMapIdMapping.put(ooiId, entry.getKey());
                }
            }

            return new OfflineIdCollection(offlineOoiIdMapIdMapping);
        });
    }

    /**
     * Loads all maps first and then builds the collection, so every lookup through it reflects the
     * current database contents.
     */
    @NonNull
    private BaseRequest<OfflineIdCollection> loadOfflineIdCollection() {
        return new ChainedRequest<List<OfflineMap>, OfflineIdCollection>(loadOfflineMaps()) {
            @NonNull
            @Override
            public BaseRequest<OfflineIdCollection> with(@NonNull List<OfflineMap> input) {
                return loadOfflineIdCollection(input);
            }
        };
    }

    // Map royalties hits queue

    public synchronized void addHitForMap(@NonNull String mapId) {
        // A map already hit in this sync cycle is ignored until syncDidStart clears the set.
        if (mCachedHitForMapIds.contains(mapId)) {
            return;
        }

        // The id is recorded before enqueuing, so a failed enqueue is not retried for this map
        // until the next cycle.
        mCachedHitForMapIds.add(mapId);

        // The enqueue runs asynchronously with no callback; the caller returns immediately and
        // never sees the outcome.
        getOA().util().block(() -> {
            // Stores the map id under "id", which handleQueue reads back with path("id").
            final ObjectNode node = ObjectMappers.getSharedMapper().createObjectNode()
                    .put("id", mapId);

            getSyncEngine().addObjectsToQueue(CollectionUtils.wrap(new FifoQueueObject(
                    QUEUE_KEY_MAP_ROYALTIES_HITS,
                    SyncEngineQueueStore.Tag.AFTER,
                    node)));
        }).async(null);
    }

    // Overrides

    @Override
    protected void syncDidStart(int syncId, @NonNull SyncTrigger trigger) {
        // Clearing at sync start lets each map be hit again once per new cycle.
        mCachedHitForMapIds.clear();

        // The base class implementation runs after the hit set is reset.
        super.syncDidStart(syncId, trigger);
    }

    @Override
    protected void syncDidFinish(int syncId, @NonNull SyncTrigger trigger, @Nullable SyncError error) {
        // After each sync, and only when the tile manager reports that tiles should be synced,
        // loads all maps synchronously and queues every bounding box for tile download. Both
        // success and failure mark tiles as synced; the result only selects the log line. With no
        // maps, nothing is queued or marked. The base implementation always runs last.
        final TileSyncManager tileSyncManager = new TileSyncManager(getOA().getContext());

        if (tileSyncManager.shouldSync()) {
            // sync() blocks the calling thread until all maps are loaded.
            final List<OfflineMap> maps = loadOfflineMaps().sync();

            if (maps != null && !maps.isEmpty()) {
                for (OfflineMap offlineMap : maps) {
                    final List<BoundingBox> boundingBoxes = offlineMap.getBoundingBoxes();
                    for (BoundingBox boundingBox : boundingBoxes) {
                        // Arguments go in the order north-east latitude, north-east longitude,
                        // south-west latitude, south-west longitude.
                        tileSyncManager.queueTilesForBounds(
                                boundingBox.getNorthEast().getLatitude(),
                                boundingBox.getNorthEast().getLongitude(),
                                boundingBox.getSouthWest().getLatitude(),
                                boundingBox.getSouthWest().getLongitude());
                    }
                }

                Log.d("OfflineRepository", "SyncQueue skyline map bounds: load skyline data...");
                // Downloads everything queued above in one blocking call and reports whether it
                // succeeded.
                boolean success = tileSyncManager.syncPendingTiles();
                if (success) {
                    Log.d("OfflineRepository", "SyncQueue skyline map bounds: finished loading skyline data, success!");
                    tileSyncManager.markSynced();
                } else {
                    Log.d("OfflineRepository", "SyncQueue skyline map bounds: finished loading skyline data, error!");
                    tileSyncManager.markSynced();
                }
            }
        }

        // Called whether or not tiles were processed, so the base class always sees the end of the
        // sync.
        super.syncDidFinish(syncId, trigger, error);
    }

    /**
     * Asks the backend for all offline map ids with their last-modified timestamps. A missing
     * result or missing data becomes NOT_LOGGED_IN only for that specific error; every other
     * failure is reported as NETWORK_ERROR.
     */
    @Override
    @NonNull
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        final CommunityResult<IdListAnswer> result =
                getOA().communityX().synchronization().loadOfflineMapIds().sync();

        if (result == null || result.getData() == null) {
            if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }

            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        final IdListAnswer answer = result.getData();

        final List<ResultIdObject> list = new ArrayList<>();
        // Each backend id becomes a ResultIdObject pairing the id with its timestamp.
        for (IdObject idObject : answer.getContents()) {
            String timestamp = SyncUtils.getLastModifiedAt(idObject);
            // A placeholder keeps the timestamp non-null so every id still enters the list.
            if (timestamp == null) {
                // Missing timestamp
                timestamp = "missing_timestamp";
            }

            list.add(new ResultIdObject(idObject.getId(), timestamp));
        }

        Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + list.size() + " ids");
        return new SyncData<>(list, null);
    }

    /**
     * Downloads the given maps from the backend and converts each into a ResultObject for the sync
     * engine. Failures map to NOT_LOGGED_IN or NETWORK_ERROR exactly as in fetchAllIds.
     */
    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        final CommunityResult<List<OfflineMap>> result =
                getOA().communityX().synchronization().loadOfflineMaps(ids).sync();

        if (result == null || result.getData() == null) {
            if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }

            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        final List<ResultObject> list = new ArrayList<>();
        for (OfflineMap map : result.getData()) {
            // The same JSON node is passed twice, followed by the meta's last-modified timestamp.
            final ObjectNode json = getDbJson().asJson(map);
            list.add(new ResultObject(map.getId(), json, json, SyncUtils.getMetaLastModifiedAt(map)));
        }

        Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + list.size() + " ids");
        return new SyncData<>(list, null);
    }

    /**
     * Deletes one map on the backend by id; the json argument is not consulted. A false data value
     * counts as failure, so only an explicit true reaches the success branch.
     */
    @Override
    @NonNull
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode json) {
        final CommunityResult<Boolean> result =
                getOA().communityX().synchronization().deleteOfflineMap(id).sync();

        if (result == null || result.getData() == null || !result.getData()) {
            if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }

            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + id);
        // On success the engine receives the deleted id with a null second field.
        return new SyncData<>(new DeleteResultObject(id, null), null);
    }

    /**
     * Uploads a locally created map. Unparsable or non-syncable JSON and a related object without
     * a backend id both return CONTINUE_WITH_OBJECT_ERROR. The related object gets its backend id,
     * and the local id moves into meta.externalInfo while the localId field is cleared before
     * upload.
     */
    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @NonNull String newTimestamp) {
        final OfflineMap offlineMap = getDbJson().fromJson(json, OfflineMap.class);
        if (offlineMap == null || !SyncUtils.isSyncable(offlineMap)) {
            // Can't sync object
            Log.e(getType().mIdentifier, "createObjectOnServer(): offlineMap is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Translate the related object
        RelatedOoi relatedOoi = null;

        // Only a related object with a non-null id is translated; otherwise relatedOoi stays null
        // and the uploaded map has no related object.
        if (offlineMap.getRelatedObject() != null && offlineMap.getRelatedObject().getId() != null) {
            // Translate the ooi's related id to a backend id
            final List<String> mapping = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
            // A related object that has not been synced yet has no backend id, so the map is held
            // back.
            if (mapping == null || mapping.size() != 1) {
                // Not yet synced
                Log.e(getType().mIdentifier, "createObjectOnServer(): related ooi is not synced yet - skipping offline maps upload");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            // Use the backend id instead of the local id
            relatedOoi = offlineMap.getRelatedObject().newBuilder()
                    .id(mapping.get(0))
                    .set("localId", null)
                    .build();

            // OTHER is replaced with the type reported by the backend's snippet; when the snippet
            // cannot be loaded the upload is skipped with CONTINUE_WITH_OBJECT_ERROR.
            if (relatedOoi.getType() == OoiType.OTHER) {
                // For "other" ooi types explicitly set the type from the backend
                final OoiSnippet snippet = getOA().contents().loadOoiSnippet(relatedOoi.getId()).sync();
                if (snippet == null) {
                    // Cannot fetch the ooi type
                    Log.e(getType().mIdentifier, "createObjectOnServer(): related ooi has type other - failed to load th snippet to fix the type");
                    return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
                }

                relatedOoi = relatedOoi.newBuilder()
                        .type(snippet.getType())
                        .build();
            }
        }

        // Set the local id to the meta and remove it from the object for network requests
        final Meta metaWithLocalId = (offlineMap.getMeta() != null
                ? offlineMap.getMeta().newBuilder()
                : Meta.builder())
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(offlineMap)).build())
                .build();
        //noinspection ConstantConditions
        final OfflineMap offlineMapWithLocalId = offlineMap.newBuilder()
                .set("localId", null)
                .relatedObject(relatedOoi)
                .meta(metaWithLocalId)
                .build();

        // Upload the offline map
        final ObjectNode uploadJson = getDbJson().asJson(offlineMapWithLocalId);
        // The backend answers with a Boolean only, so nothing from the response is stored.
        final CommunityResult<Boolean> result =
                getOA().communityX().synchronization().createOfflineMap(uploadJson).sync();

        // A reported error becomes NOT_LOGGED_IN for that error and UNKNOWN_ERROR for any other; a
        // failure without a reported error is treated as NETWORK_ERROR.
        if (result == null || result.getData() == null || !result.getData()) {
            if (result != null && result.getError() != null) {
                SyncError error = SyncError.UNKNOWN_ERROR;

                if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    error = SyncError.NOT_LOGGED_IN;
                }

                Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + error.name());
                return new SyncData<>(null, error);
            }

            Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");

        // Return the result to the sync engine
        final String backendTimestamp = SyncUtils.getMetaLastModifiedAt(offlineMapWithLocalId);
        // The engine stores the uploaded JSON. Its timestamp comes from the map's own meta
        // lastModifiedAt when present, otherwise from the engine's newTimestamp; a map with
        // lastModifiedAt "T1" reports T1 whatever newTimestamp is.
        return new SyncData<>(new ResultObject(
                offlineMapWithLocalId.getId(), uploadJson, uploadJson, backendTimestamp != null ? backendTimestamp : newTimestamp), null);
    }

    /**
     * Uploads a changed map by sending the full translated map through the same upload call that
     * createObjectOnServer uses. The validation, related-id translation, local-id handling and
     * error mapping match createObjectOnServer, except that no type correction is done for OTHER
     * objects.
     */
    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String localId, @NonNull ObjectNode json, @NonNull List<SyncPatch> diffs, @NonNull String newTimestamp) {
        final OfflineMap offlineMap = getDbJson().fromJson(json, OfflineMap.class);
        if (offlineMap == null || !SyncUtils.isSyncable(offlineMap)) {
            // Can't sync object
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + localId + "): offlineMap is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Translate the related object
        RelatedOoi relatedOoi = null;

        // Any non-null related object is translated here, and one that cannot be mapped to exactly
        // one backend id returns CONTINUE_WITH_OBJECT_ERROR.
        if (offlineMap.getRelatedObject() != null) {
            // Translate the ooi's related id to a backend id
            final List<String> mapping = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
            if (mapping == null || mapping.size() != 1) {
                // Not yet synced
                Log.e(getType().mIdentifier, "createObjectOnServer(): related ooi is not synced yet - skipping offline map upload");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            // Use the backend id instead of the local id
            relatedOoi = offlineMap.getRelatedObject().newBuilder()
                    .id(mapping.get(0))
                    .set("localId", null)
                    .build();
        }

        // Set the local id to the meta and remove it from the object for network requests
        final Meta metaWithLocalId = (offlineMap.getMeta() != null
                ? offlineMap.getMeta().newBuilder()
                : Meta.builder())
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(offlineMap)).build())
                .build();
        //noinspection ConstantConditions
        final OfflineMap offlineMapWithLocalId = offlineMap.newBuilder()
                .set("localId", null)
                .relatedObject(relatedOoi)
                .meta(metaWithLocalId)
                .build();

        // Upload the offline map
        final ObjectNode uploadJson = getDbJson().asJson(offlineMapWithLocalId);
        // A Boolean answer again; the uploaded JSON itself becomes the engine's stored state on
        // success.
        final CommunityResult<Boolean> result =
                getOA().communityX().synchronization().createOfflineMap(uploadJson).sync();

        // Uses the same mapping as create: a reported error gives NOT_LOGGED_IN or UNKNOWN_ERROR,
        // and a failure without one gives NETWORK_ERROR.
        if (result == null || result.getData() == null || !result.getData()) {
            if (result != null && result.getError() != null) {
                SyncError error = SyncError.UNKNOWN_ERROR;

                if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    error = SyncError.NOT_LOGGED_IN;
                }

                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + localId + "): session error: " + error.name());
                return new SyncData<>(null, error);
            }

            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + localId + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + localId + "): successfully updated");

        // Return the result to the sync engine
        final String backendTimestamp = SyncUtils.getMetaLastModifiedAt(offlineMapWithLocalId);
        // The timestamp falls back to newTimestamp when the map's meta has no lastModifiedAt.
        return new SyncData<>(new ResultObject(
                offlineMapWithLocalId.getId(), uploadJson, uploadJson, backendTimestamp != null ? backendTimestamp : newTimestamp), null);
    }

    /**
     * Processes queued map hits. Null returns count as handled, and QUEUE_FAILED_CONTINUE_SYNC is
     * returned when the map configuration or the hit request fails. Example: queued ids L1, L1 and
     * L2, where L1 maps to B1 and L2 has no backend id, give {B1}; with candidates {B1, B3}, only
     * B1 is reported.
     */
    @Override
    @Nullable
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String queueKeyName,
            @NonNull List<ObjectNode> objects) {

        // Any other queue key is ignored and reported as handled.
        if (QUEUE_KEY_MAP_ROYALTIES_HITS.equals(queueKeyName)) {
            final Set<String> offlineMapLocalIds = new HashSet<>();

            for (ObjectNode object : objects) {
                if (object == null) {
                    continue;
                }

                // asText(null) gives null for a missing or null "id", so such entries are skipped.
                final String localId = object.path("id").asText(null);

                if (localId != null) {
                    offlineMapLocalIds.add(localId);
                }
            }

            // Nothing usable was queued, so there is nothing to send and no error.
            if (offlineMapLocalIds.isEmpty()) {
                return null;
            }

            // Convert to backend ids
            final Map<String, String> backendIdMapping = getSyncEngine().mapLocalIdsToBackendIds(new ArrayList<>(offlineMapLocalIds));
            // Local ids without a backend id yield null values, removed next; duplicate backend
            // ids collapse in the set.
            final Set<String> backendIds = new HashSet<>(backendIdMapping.values());
            CollectionUtils.removeNulls(backendIds);

            // Filter against the platform's map royalty candidates
            final MapConfiguration configuration = getOA().projectX().mapConfiguration().sync();
            if (configuration == null) {
                return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
            }

            // Only maps listed as royalty candidates are reported; the others are dropped without
            // error.
            final Set<String> filteredBackendIds = CollectionUtils.intersection(backendIds, configuration.getMapRoyaltyCandidates());

            if (filteredBackendIds.isEmpty()) {
                return null;
            }

            // Register the hit
            final CommunityResult<Boolean> result = getOA().platformDataX().mapRoyaltiesHit(filteredBackendIds).sync();
            // Only an explicit true from the platform counts as success; null or false return the
            // continue-sync failure.
            if (result != null && result.getData() != null && result.getData()) {
                // Success!
                return null;
            }

            return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
        }

        return null;
    }

    // Additional queries

    @NonNull
    public RelatedOois relatedOois() {
        // Each call returns a new helper; it keeps no state besides its link to this repository.
        return new RelatedOois();
    }

    @Override
    protected boolean syncShouldStart(@NonNull SyncTrigger trigger) {
        // Sync is allowed for every trigger.
        return true;
    }

    /**
     * Downloads the objects that offline maps refer to, together with their images, audio,
     * documents and navigation data, and stores them in the offline repository. Each method
     * returns a chain of requests; a null at any step ends the chain.
     */
    public class RelatedOois {

        /**
         * Turns a local id into its single backend id; backend ids pass through unchanged, and a
         * local id that does not map to exactly one backend id gives a null result.
         */
        @NonNull
        private BaseRequest<String> ensureBackendId(@NonNull String localOrBackendId) {
            return getOA().util().block(() -> {
                String id = localOrBackendId;

                if (SyncUtils.isLocalId(id)) {
                    final RepositoryManager repositoryManager = RepositoryManager.instance(OfflineMapsRepository.this.getOA().getContext());
                    final List<String> mapping = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                    if (mapping == null || mapping.size() != 1) {
                        return null;
                    }
                    id = mapping.get(0);
                }

                return id;
            });
        }

        /**
         * Refreshes one related object in the offline repository: resolve its backend id, delete
         * any stored copy, load the detailed object from the content service, then store it.
         */
        @NonNull
        public BaseRequest<OoiDetailed> download(@NonNull String localOrBackendId) {
            final ChainedRequest<String, OoiDetailed> ensureRequest = new ChainedRequest<String, OoiDetailed>(ensureBackendId(localOrBackendId)) {
                @NonNull
                @Override
                public BaseRequest<OoiDetailed> with(@NonNull String input) {
                    final String id = input;

                    final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

                    // The old copy is deleted under the id the caller passed, which may be local,
                    // while loading uses the resolved backend id.
                    BaseRequest<List<String>> deleteRequest = offlineRepository.deleteByIds(CollectionUtils.wrap(localOrBackendId));

                    // This step takes a nullable list, so loading runs regardless of what the
                    // deletion returned.
                    final ChainedOptionalRequest<List<String>, OoiDetailed> loadRequest = new ChainedOptionalRequest<List<String>, OoiDetailed>(deleteRequest) {
                        @NonNull
                        @Override
                        public BaseRequest<OoiDetailed> with(@Nullable List<String> input) {
                            // Delete done, load
                            return getOA().contents().loadOoi(id);
                        }
                    };

                    final ChainedRequest<OoiDetailed, OoiDetailed> storeRequest = new ChainedRequest<OoiDetailed, OoiDetailed>(loadRequest) {
                        @NonNull
                        @Override
                        public BaseRequest<OoiDetailed> with(@NonNull OoiDetailed input) {
                            // Store in offline repository
                            final BaseRequest<OoiDetailed> createRequest = offlineRepository.create(input);
                            // A null create request becomes a completed request with a null object
                            // so the chain still finishes.
                            return createRequest != null ? createRequest : new ResultRequest<OoiDetailed>((OoiDetailed) null);
                        }
                    };

                    // Return the store request
                    return storeRequest;
                }
            };

            return ensureRequest;
        }

        @NonNull
        public BaseRequest<List<String>> delete(@NonNull String id) {
            // Removes the stored related object from the offline repository by the given id.
            return RepositoryManager.instance(getOA().getContext()).getOffline()
                    .deleteByIds(CollectionUtils.wrap(id));
        }

        @NonNull
        public BaseRequest<Boolean> storeBlob(@NonNull String objectId, @NonNull String key, @NonNull ObjectNode meta, @NonNull InputStream inputStream) {
            // Saves arbitrary data under objectId and key in the offline repository.
            return RepositoryManager.instance(getOA().getContext()).getOffline()
                    .createBlob(objectId, key, meta, inputStream);
        }

        /**
         * Downloads an image with Glide at low priority, sized to fit within tileSize by tileSize
         * with aspect ratio kept and no transformation, then stores an offline Image pointing at
         * the downloaded file. The new image copies id, point, title, relations, meta, video info
         * and texts from the source but not its audio info.
         */
        @NonNull
        public BaseRequest<Image> downloadImage(@NonNull final String oaId, @NonNull Image image, int tileSize) {
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

            final BaseRequest<File> downloadFileRequest = getOA().util().block(() -> {
                final FutureTarget<File> futureTarget = OAGlide.with(getOA().getContext())
                        .download(OAImage.builder(image).maintainAspect(tileSize, tileSize).build())
                        .priority(Priority.LOW)
                        .dontTransform()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .submit();

                // get() blocks until the download finishes; interruption or a failed download
                // yields null, which ends the chain before storing.
                try {
                    return futureTarget.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    return null;
                }
            });

            final ChainedRequest<File, Image> storeImageRequest = new ChainedRequest<File, Image>(downloadFileRequest) {
                @NonNull
                @Override
                public BaseRequest<Image> with(@NonNull File localImage) {

                    final Uri imageUri = Uri.fromFile(localImage);

                    // Build a new image object
                    final Image newImage = offlineRepository.newImage(imageUri.toString(), oaId)
                            .newBuilder()
                            .id(image.getId())
                            .point(image.getPoint())
                            .title(image.getTitle())
                            .relations(image.getRelations())
                            .meta(image.getMeta())
                            .videoInfo(image.getVideoInfo())
                            .texts(image.getTexts())
                            .build();

                    // Store to offline repository
                    final BaseRequest<Image> createImageRequest = offlineRepository.createImage(newImage);
                    // A null create request becomes a completed null result.
                    return createImageRequest != null ? createImageRequest : new ResultRequest<Image>((Image) null);
                }
            };

            // Return the store request
            return storeImageRequest;
        }

        /**
         * Downloads an image's audio file over HTTP into the cache, then stores an offline Image
         * that points at the local file and also keeps the source's audio info. The image must
         * carry audio info, because its audio file URL is read while building the request.
         */
        @NonNull
        public BaseRequest<Image> downloadAudio(@NonNull final String oaId, @NonNull Image image) {
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

            // ensureHttpUrl normalises the stored audio URL before OkHttp builds the request.
            final ChainedRequest<InputStream, File> downloadFileRequest = new ChainedRequest<InputStream, File>(getOA().util().inputStream(new Request.Builder()
                    .url(UrlUtils.ensureHttpUrl(image.getAudioInfo().getAudioFile()))
                    .build())) {
                @NonNull
                @Override
                public BaseRequest<File> with(@NonNull InputStream input) {
                    return getOA().util().block(() -> {

                        // The file goes to "audio/audioFile" under the app's cache directory.
                        final File audioDir = new File(getOA().getContext().getCacheDir(), "audio");
                        final File audioOutput = new File(audioDir, "audioFile");

                        // A write failure returns null, so no offline image is created.
                        try {
                            StreamUtils.writeStreamToFile(input, audioOutput);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        return audioOutput;
                    });
                }
            };

            final ChainedRequest<File, Image> storeImageRequest = new ChainedRequest<File, Image>(downloadFileRequest) {
                @NonNull
                @Override
                public BaseRequest<Image> with(@NonNull File audioFile) {

                    // The stored location is the local file URI, while audioInfo still holds the
                    // remote URL.
                    final Uri audioUri = Uri.fromFile(audioFile);

                    // Build a new image object
                    final Image newImage = offlineRepository.newImage(audioUri.toString(), oaId)
                            .newBuilder()
                            .id(image.getId())
                            .point(image.getPoint())
                            .title(image.getTitle())
                            .relations(image.getRelations())
                            .meta(image.getMeta())
                            .videoInfo(image.getVideoInfo())
                            .audioInfo(image.getAudioInfo())
                            .texts(image.getTexts())
                            .build();

                    // Store to offline repository
                    final BaseRequest<Image> createImageRequest = offlineRepository.createImage(newImage);
                    // Falls back to a completed null result when the offline repository returns no
                    // request.
                    return createImageRequest != null ? createImageRequest : new ResultRequest<Image>((Image) null);
                }
            };

            // Return the store request
            return storeImageRequest;
        }

        /**
         * Downloads a document over HTTP into the cache, then stores an offline Document that
         * points at the local file while keeping the original URL in its url field.
         */
        @NonNull
        public BaseRequest<Document> downloadDocument(@NonNull String oaId, @NonNull Document document) {
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

            final ChainedRequest<InputStream, File> downloadFileRequest = new ChainedRequest<InputStream, File>(getOA().util().inputStream(new Request.Builder()
                    .url(UrlUtils.ensureHttpUrl(document.getUrl()))
                    .build())) {
                @NonNull
                @Override
                public BaseRequest<File> with(@NonNull InputStream input) {
                    return getOA().util().block(() -> {

                        // The file is written to "documents/Document.pdf" under the app's cache
                        // directory.
                        final File documentDir = new File(getOA().getContext().getCacheDir(), "documents");
                        final File documentOutput = new File(documentDir, "Document.pdf");

                        // Any IOException while writing ends the chain with a null file.
                        try {
                            StreamUtils.writeStreamToFile(input, documentOutput);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        return documentOutput;
                    });
                }
            };

            final ChainedRequest<File, Document> storeImageRequest = new ChainedRequest<File, Document>(downloadFileRequest) {
                @NonNull
                @Override
                public BaseRequest<Document> with(@NonNull File documentFile) {

                    final Uri documentUri = Uri.fromFile(documentFile);

                    // Build a new document object
                    final Document newDocument = offlineRepository.newDocument(documentUri.toString(), oaId)
                            .newBuilder()
                            .id(document.getId())
                            .point(document.getPoint())
                            .title(document.getTitle())
                            .url(document.getUrl())
                            .meta(document.getMeta())
                            .texts(document.getTexts())
                            .build();

                    // Store to offline repository
                    final BaseRequest<Document> createDocumentRequest = offlineRepository.createDocument(newDocument);
                    // A null create request becomes a completed null result.
                    return createDocumentRequest != null ? createDocumentRequest : new ResultRequest<Document>((Document) null);
                }
            };

            // Return the store request
            return storeImageRequest;
        }

        /**
         * Fetches a navigation GeoJSON for the object and query, serialises it to JSON bytes and
         * stores them as a blob under the key "navigation". The stored meta records the query's
         * sources, profile and speed next to the blob.
         */
        @NonNull
        public BaseRequest<Boolean> downloadNavigationBlob(@NonNull String oaId, @NonNull NavigationQuery query) {
            // The same validating mapper serialises the GeoJSON and builds the meta node.
            final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

            // Caching options are passed with the UPDATE policy and the maxStale value as given.
            final BaseRequest<GeoJsonFeatureCollection> downloadRequest = getOA().navigation().loadNavigationGeoJson(
                    oaId, query, CachingOptions.builder()
                            .maxStale(-1)
                            .policy(CachingOptions.Policy.UPDATE)
                            .build());

            final ChainedRequest<GeoJsonFeatureCollection, InputStream> serializeRequest = new ChainedRequest<GeoJsonFeatureCollection, InputStream>(downloadRequest) {
                @NonNull
                @Override
                public BaseRequest<InputStream> with(@NonNull GeoJsonFeatureCollection input) {
                    return getOA().util().block(() -> {
                        try {
                            // Serialises the whole feature collection in memory and wraps it as a
                            // stream for the blob store.
                            return new ByteArrayInputStream(mapper.writeValueAsBytes(input));
                        } catch (JsonProcessingException e) {
                            // Serialization failed
                        }
                        // A serialization failure yields null, which ends the chain before
                        // anything is stored.
                        return null;
                    });
                }
            };

            final ChainedRequest<InputStream, Boolean> storeBlobRequest = new ChainedRequest<InputStream, Boolean>(serializeRequest) {
                @NonNull
                @Override
                public BaseRequest<Boolean> with(@NonNull InputStream input) {
                    // Meta stored with the blob describes the query that produced it.
                    final ObjectNode meta = mapper.createObjectNode();

                    // Sources are written as a POJO so the mapper serialises the list itself.
                    meta.putPOJO("sources", query.getSources());
                    meta.put("profile", query.getProfile());
                    meta.put("speed", query.getSpeed());

                    // Stored in the offline repository under the object id with the fixed key
                    // "navigation".
                    return RepositoryManager.instance(getOA().getContext()).getOffline()
                            .createBlob(oaId, "navigation", meta, input);
                }
            };

            return storeBlobRequest;
        }
    }

    // Helpers

    public static class OfflineIdCollection {
        /**
         * Keys are every correlated object id (original, backend or local) and values are offline
         * map ids; the map is held as given, not copied.
         */
        private final Map<String, String> mOfflineOoiIdMapIdMapping;

        public OfflineIdCollection(@NonNull Map<String, String> ooiMapIdMapping) {
            mOfflineOoiIdMapIdMapping = ooiMapIdMapping;
        }

        @Nullable
        public String getMapId(@NonNull String ooiId) {
            // Returns null for an id that no map refers to.
            return mOfflineOoiIdMapIdMapping.get(ooiId);
        }
    }

}
