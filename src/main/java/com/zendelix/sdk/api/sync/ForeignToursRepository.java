/*
 * Stores locally edited tours with foreign-content IDs in the sync engine, and forwards their
 * server traffic to the regular tours repository. update checks the ID type and updates only the
 * last-modified time within the existing meta. It keeps the images that extractSyncableImages
 * returns, writes full and snippet JSON through the engine, and broadcasts the stored result. The
 * fetch, delete, patch and diff-key hooks all use the tours repository from RepositoryManager for
 * the current context, while the queue hook returns null.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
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
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

public class ForeignToursRepository extends ForeignContentRepository<Tour> {

    public ForeignToursRepository(OAX oa) {
        // The base class is given the tour repository type and its string-set setting, the same
        // type update requires of incoming IDs.
        super(oa, Repository.Type.FOREIGN_TOURS, RepositoryManager.StringSetSyncSetting.FOREIGN_TOURS_ID_CACHE);
    }

    @Override
    public BaseRequest<Tour> update(Tour tour) {
        // A tour that is not syncable, or whose ID maps to a different repository type, returns a
        // null request and is not stored.
        if (!SyncUtils.isSyncable(tour) || Repository.Type.fromId(tour.getId()) != Repository.Type.FOREIGN_TOURS) {
            return null;
        }

        return getOA().util().block(new Block<Tour>() {
            @Override
            public Tour get() {
                final Meta.Builder meta;
                // Meta and timestamp are rebuilt from the existing values where present, so only
                // lastModifiedAt changes and the workflow state stays as it was.
                if (tour.getMeta() != null) {
                    meta = tour.getMeta().newBuilder();
                } else {
                    meta = Meta.builder();
                }

                final Timestamp.Builder timestamp;
                if (tour.getMeta() != null && tour.getMeta().getTimestamp() != null) {
                    timestamp = tour.getMeta().getTimestamp().newBuilder();
                } else {
                    timestamp = Timestamp.builder();
                }

                final List<Image> syncableImages = extractSyncableImages(tour.getImages(), tour.getId());

                Tour tourToStore = tour.newBuilder()
                                       .meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                                                     .build())
                                                 .build())
                                       .images(syncableImages)
                                       .build();

                // The local ID, full JSON and snippet JSON go to the sync engine; when it returns
                // null, the method returns null and skips the broadcast.
                ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(tourToStore), getDbJson().asJson(tourToStore), getDbJson().asSnippetJson(tourToStore));
                Tour updatedTour = (result != null)
                        ? getDbJson().fromJson(result, Tour.class) : null;

                if (updatedTour != null) {
                    // Listeners receive the local and backend IDs only for a tour the engine
                    // actually returned.
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedTour), SyncUtils.getBackendId(updatedTour));
                }

                return updatedTour;
            }
        });
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        // Fetching and the other server hooks are delegated to the tours repository, so foreign
        // tours follow its request logic.
        return RepositoryManager.instance(getOA().getContext()).getTours().fetchObjectsFromServer(backendIds);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode localJsonObject) {
        return RepositoryManager.instance(getOA().getContext()).getTours().deleteObjectOnServer(backendId, localJsonObject);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode localJsonObject, List<SyncPatch> serverPatches, String serverRevision) {
        return RepositoryManager.instance(getOA().getContext()).getTours().updateObjectOnServer(backendId, localJsonObject, serverPatches, serverRevision);
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Diff-excluded keys come from the tours repository, keeping patch contents aligned with
        // regular tours.
        return RepositoryManager.instance(getOA().getContext()).getTours().blacklistedKeysForDiff();
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> queue) {
        return null;
    }
}
