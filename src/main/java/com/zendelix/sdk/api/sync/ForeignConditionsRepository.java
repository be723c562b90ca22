/*
 * Repository for conditions written by other authors that the user edits. update stamps the
 * condition with a new last-modified time, keeps only the images extractSyncableImages returns,
 * stores the result in the sync engine and broadcasts the change. Fetching, deleting and updating
 * on the server, along with the keys left out of diffs, are delegated to the regular conditions
 * repository obtained from RepositoryManager, so both kinds use one network path.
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
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

public class ForeignConditionsRepository extends ForeignContentRepository<Condition> {

    public ForeignConditionsRepository(final OAX oa) {
        // The superclass keeps the cached ids of conditions opened for editing under
        // FOREIGN_CONDITIONS_ID_CACHE.
        super(oa, Repository.Type.FOREIGN_CONDITIONS, RepositoryManager.StringSetSyncSetting.FOREIGN_CONDITIONS_ID_CACHE);
    }

    /**
     * Updates the given condition in the sync engine.
     *
     * @param condition The condition.
     */
    @Override
    public BaseRequest<Condition> update(final Condition condition) {
        // Returns null instead of a request when the condition can't be synced or its id is not a
        // foreign condition id, so callers must check the returned request for null.
        if (!SyncUtils.isSyncable(condition) || Repository.Type.fromId(condition.getId()) != Repository.Type.FOREIGN_CONDITIONS) {
            return null;
        }

        // The engine update runs inside a Block, and the stored condition is delivered through the
        // returned BaseRequest.
        return getOA().util().block(new Block<Condition>() {
            @Override
            public Condition get() {
                // The existing meta and timestamp are copied so that only lastModifiedAt is
                // replaced; a missing meta or timestamp starts from an empty builder.
                Meta.Builder metaBuilder = condition.getMeta() != null ? condition.getMeta().newBuilder() : Meta.builder();
                Timestamp.Builder timestampBuilder = condition.getMeta() != null && condition.getMeta().getTimestamp() != null
                        ? condition.getMeta().getTimestamp().newBuilder()
                        : Timestamp.builder();

                // The condition's image list is replaced by what extractSyncableImages returns for
                // this condition id.
                List<Image> images = extractSyncableImages(condition.getImages(), condition.getId());

                Condition updatedCondition = condition.newBuilder()
                        .images(images)
                        .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                        .build();

                // The engine receives the local id together with the full and the snippet JSON. A
                // null result makes the request yield null and suppresses the broadcast.
                ObjectNode updateData = getSyncEngine().update(SyncUtils.getLocalId(updatedCondition), getDbJson().asJson(updatedCondition), getDbJson().asSnippetJson(updatedCondition));
                Condition updatedContent = updateData == null ? null : getDbJson().fromJson(updateData, Condition.class);
                if (updatedContent != null) {
                    // The broadcast uses the ids of the stored condition returned by the engine.
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedContent), SyncUtils.getBackendId(updatedContent));
                }
                return updatedContent;
            }
        });
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Uses the regular conditions repository, so foreign conditions are fetched through the
        // same server call.
        return RepositoryManager.instance(getOA().getContext()).getConditions().fetchObjectsFromServer(ids);
    }

    // <editor-fold defaultstate="collapsed" desc="ChangeQueue">
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String localId, List<ObjectNode> queue) {
        // Queued changes are not handled for conditions
        return null;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Net layer">
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode deletedData) {
        // Deletion on the server goes through the regular conditions repository.
        return RepositoryManager.instance(getOA().getContext()).getConditions().deleteObjectOnServer(backendId, deletedData);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode jsonSnippet, List<SyncPatch> patch, String etag) {
        // The backend id, snippet, patch list and etag are passed through unchanged.
        return RepositoryManager.instance(getOA().getContext()).getConditions().updateObjectOnServer(backendId, jsonSnippet, patch, etag);
    }

    // </editor-fold>

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Uses the same diff key set as regular conditions, so both ignore the same fields when
        // building patches.
        return RepositoryManager.instance(getOA().getContext()).getConditions().blacklistedKeysForDiff();
    }
}
