/*
 * Stores locally edited gastronomies with foreign-content IDs in the sync engine, and forwards
 * their server traffic to the regular gastronomies repository. The update method checks the ID
 * type and can mark the object's workflow as NEW. It then sets a fresh last-modified time, keeps
 * only the images that extractSyncableImages returns, writes full and snippet JSON through the
 * sync engine, and broadcasts the stored result. Fetching, deleting, patching and diff-key
 * selection reuse the gastronomies repository from RepositoryManager for the current context.
 * Queue handling is overridden to do nothing.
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
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

public class ForeignGastronomiesRepository extends ForeignContentRepository<Gastronomy> {

    public ForeignGastronomiesRepository(OAX oa) {
        // The repository type and the string-set setting given to the base class tie this class to
        // foreign gastronomy IDs, the same type update checks.
        super(oa, Repository.Type.FOREIGN_GASTROS, RepositoryManager.StringSetSyncSetting.FOREIGN_GASTROS_ID_CACHE);
    }

    @Override
    public BaseRequest<Gastronomy> update(Gastronomy gastronomy) {
        // A null request comes back for a gastronomy that is not syncable or whose ID belongs to
        // another repository type; nothing is written in that case.
        if (!SyncUtils.isSyncable(gastronomy) || Repository.Type.fromId(gastronomy.getId()) != Repository.Type.FOREIGN_GASTROS) {
            return null;
        }

        return getOA().util().block(new Block<Gastronomy>() {
            @Override
            public Gastronomy get() {
                final Meta.Builder meta;
                // Building from the existing meta keeps its fields; without meta an empty builder
                // is used, and the timestamp below follows the same pattern.
                if (gastronomy.getMeta() != null) {
                    meta = gastronomy.getMeta().newBuilder();
                } else {
                    meta = Meta.builder();
                }

                // The app resource is read on every update: when SKIP_WORKFLOW_NEW is false, the
                // workflow is set to NEW whatever state the meta held before; when true, the old
                // state is kept.
                if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.SKIP_WORKFLOW_NEW)) {
                    meta.workflow(Meta.WorkflowState.NEW);
                }

                final Timestamp.Builder timestamp;
                if (gastronomy.getMeta() != null && gastronomy.getMeta().getTimestamp() != null) {
                    timestamp = gastronomy.getMeta().getTimestamp().newBuilder();
                } else {
                    timestamp = Timestamp.builder();
                }

                final List<Image> syncableImages = extractSyncableImages(gastronomy.getImages(), gastronomy.getId());

                Gastronomy gastronomyToStore = gastronomy.newBuilder()
                        .images(syncableImages)
                        .meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                        .build())
                                .build())
                        .build();

                // The sync engine stores the full and snippet JSON under the local ID; if it
                // returns null, the method returns null and no broadcast follows.
                ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(gastronomyToStore), getDbJson().asJson(gastronomyToStore), getDbJson().asSnippetJson(gastronomyToStore));
                Gastronomy updatedGastronomy = (result != null)
                        ? getDbJson().fromJson(result, Gastronomy.class) : null;

                if (updatedGastronomy != null) {
                    // A broadcast carrying the local and backend IDs goes out only for an object
                    // that was actually returned by the engine.
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedGastronomy), SyncUtils.getBackendId(updatedGastronomy));
                }

                return updatedGastronomy;
            }
        });
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        // Server calls are handed to the gastronomies repository, so foreign gastronomies share
        // its request logic and any change made there.
        return RepositoryManager.instance(getOA().getContext()).getGastronomies().fetchObjectsFromServer(backendIds);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode localJsonObject) {
        return RepositoryManager.instance(getOA().getContext()).getGastronomies().deleteObjectOnServer(backendId, localJsonObject);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode localJsonObject, List<SyncPatch> serverPatches, String serverRevision) {
        return RepositoryManager.instance(getOA().getContext()).getGastronomies().updateObjectOnServer(backendId, localJsonObject, serverPatches, serverRevision);
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Diff-excluded keys also come from the gastronomies repository, keeping patches for both
        // kinds of gastronomy consistent.
        return RepositoryManager.instance(getOA().getContext()).getGastronomies().blacklistedKeysForDiff();
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> queue) {
        return null;
    }
}
