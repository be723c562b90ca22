/*
 * Stores locally edited points of interest with foreign-content IDs in the sync engine, and
 * forwards server calls to the regular POI repository. In update, the ID type is checked and the
 * workflow may be set to NEW. A fresh last-modified time is stamped, the images are filtered
 * through extractSyncableImages, and full and snippet JSON go to the sync engine before the stored
 * result is broadcast. The fetch, delete, patch and diff-key hooks all use the POI repository from
 * RepositoryManager for the current context, and the queue hook is a no-op.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

public class ForeignPoisRepository extends ForeignContentRepository<Poi> {

    public ForeignPoisRepository(OAX oa) {
        // The base class receives the POI repository type and its string-set setting, matching the
        // type update expects from incoming IDs.
        super(oa, Repository.Type.FOREIGN_POIS, RepositoryManager.StringSetSyncSetting.FOREIGN_POIS_ID_CACHE);
    }

    @Override
    public BaseRequest<Poi> update(Poi poi) {
        // A POI that is not syncable, or whose ID maps to another repository type, yields a null
        // request and nothing is stored.
        if (!SyncUtils.isSyncable(poi) || Repository.Type.fromId(poi.getId()) != Repository.Type.FOREIGN_POIS) {
            return null;
        }

        return getOA().util().block(new Block<Poi>() {
            @Override
            public Poi get() {
                final Meta.Builder meta;
                // Existing meta is copied so fields such as workflow or timestamp survive unless
                // overwritten below; a POI without meta starts from an empty builder.
                if (poi.getMeta() != null) {
                    meta = poi.getMeta().newBuilder();
                } else {
                    meta = Meta.builder();
                }

                // When the app resource SKIP_WORKFLOW_NEW is false, every stored POI has its
                // workflow reset to NEW; setting it true keeps whatever state the meta already
                // had.
                if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.SKIP_WORKFLOW_NEW)) {
                    meta.workflow(Meta.WorkflowState.NEW);
                }

                final Timestamp.Builder timestamp;
                if (poi.getMeta() != null && poi.getMeta().getTimestamp() != null) {
                    timestamp = poi.getMeta().getTimestamp().newBuilder();
                } else {
                    timestamp = Timestamp.builder();
                }

                final List<Image> syncableImages = extractSyncableImages(poi.getImages(), poi.getId());

                Poi poiToStore = poi.newBuilder()
                        .images(syncableImages)
                        .meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                        .build())
                                .build())
                        .build();

                // Both the full and the snippet JSON are written under the local ID; a null engine
                // result leads to a null return and no broadcast.
                ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(poiToStore), getDbJson().asJson(poiToStore), getDbJson().asSnippetJson(poiToStore));
                Poi updatedPoi = (result != null)
                        ? getDbJson().fromJson(result, Poi.class) : null;

                if (updatedPoi != null) {
                    // Listeners get the local and backend IDs of the stored POI, and only when the
                    // engine returned one.
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedPoi), SyncUtils.getBackendId(updatedPoi));
                }

                return updatedPoi;
            }
        });
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        // Server fetching, like the delete and patch hooks below, is delegated to the POI
        // repository, so both POI kinds reach the server the same way.
        return RepositoryManager.instance(getOA().getContext()).getPois().fetchObjectsFromServer(backendIds);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode localJsonObject) {
        return RepositoryManager.instance(getOA().getContext()).getPois().deleteObjectOnServer(backendId, localJsonObject);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode localJsonObject, List<SyncPatch> serverPatches, String serverRevision) {
        return RepositoryManager.instance(getOA().getContext()).getPois().updateObjectOnServer(backendId, localJsonObject, serverPatches, serverRevision);
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Diff-excluded keys come from the POI repository too, so both repositories skip the same
        // fields when building patches.
        return RepositoryManager.instance(getOA().getContext()).getPois().blacklistedKeysForDiff();
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> queue) {
        return null;
    }
}
