/*
 * Stores locally edited tasks with foreign-content IDs in the sync engine, and sends their server
 * traffic through the regular tasks repository. The update method checks the ID type and refreshes
 * the last-modified time while keeping the rest of the meta. It keeps only the images that
 * extractSyncableImages returns, then writes full and snippet JSON to the engine and broadcasts
 * the stored result. Fetching, deleting, patching and diff-key selection reuse the tasks
 * repository from RepositoryManager for the current context, and queue handling returns null.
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
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

public class ForeignTasksRepository extends ForeignContentRepository<Task> {

    public ForeignTasksRepository(OAX oa) {
        // The task repository type and its string-set setting, passed to the base class, define
        // which IDs this class accepts in update.
        super(oa, Repository.Type.FOREIGN_TASKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TASKS_ID_CACHE);
    }

    @Override
    public BaseRequest<Task> update(Task task) {
        // Tasks that are not syncable, or whose ID resolves to another repository type, get a null
        // request, so callers must handle a missing request.
        if (!SyncUtils.isSyncable(task) || Repository.Type.fromId(task.getId()) != Repository.Type.FOREIGN_TASKS) {
            return null;
        }

        return getOA().util().block(new Block<Task>() {
            @Override
            public Task get() {
                final Meta.Builder meta;
                // Existing meta and timestamp are reused through builders so only lastModifiedAt
                // changes; the workflow state is left as it was.
                if (task.getMeta() != null) {
                    meta = task.getMeta().newBuilder();
                } else {
                    meta = Meta.builder();
                }

                final Timestamp.Builder timestamp;
                if (task.getMeta() != null && task.getMeta().getTimestamp() != null) {
                    timestamp = task.getMeta().getTimestamp().newBuilder();
                } else {
                    timestamp = Timestamp.builder();
                }

                final List<Image> syncableImages = extractSyncableImages(task.getImages(), task.getId());

                Task taskToStore = task.newBuilder()
                                       .images(syncableImages)
                                       .meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                                                     .build())
                                                 .build())
                                       .build();

                // The engine stores full and snippet JSON under the local ID; a null result is
                // passed back as null, and no broadcast is sent.
                ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(taskToStore), getDbJson().asJson(taskToStore), getDbJson().asSnippetJson(taskToStore));
                Task updatedTask = (result != null)
                        ? getDbJson().fromJson(result, Task.class) : null;

                if (updatedTask != null) {
                    // The change is broadcast with both IDs only after the engine returned a
                    // stored task.
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedTask), SyncUtils.getBackendId(updatedTask));
                }

                return updatedTask;
            }
        });
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        // Server calls for foreign tasks go through the tasks repository, so its request behaviour
        // applies here unchanged.
        return RepositoryManager.instance(getOA().getContext()).getTasks().fetchObjectsFromServer(backendIds);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode localJsonObject) {
        return RepositoryManager.instance(getOA().getContext()).getTasks().deleteObjectOnServer(backendId, localJsonObject);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode localJsonObject, List<SyncPatch> serverPatches, String serverRevision) {
        return RepositoryManager.instance(getOA().getContext()).getTasks().updateObjectOnServer(backendId, localJsonObject, serverPatches, serverRevision);
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Keys excluded from diffs are the same as for regular tasks, taken from the tasks
        // repository.
        return RepositoryManager.instance(getOA().getContext()).getTasks().blacklistedKeysForDiff();
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> queue) {
        return null;
    }
}
