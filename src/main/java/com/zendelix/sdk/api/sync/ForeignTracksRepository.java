/*
 * Keeps foreign track objects in the local sync store. Local edits are written through the sync
 * engine here. Fetching, updating and deleting on the server, and the diff key blacklist, are
 * taken from the tracks repository that RepositoryManager returns. update sets a fresh
 * lastModifiedAt and filters the images before storing, and it broadcasts only when the engine
 * hands back a stored object.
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
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

/**
 * A {@link Repository} implementation that syncs foreign track objects. Server calls are delegated to the
 * tracks repository.
 */
public class ForeignTracksRepository extends ForeignContentRepository<Track> {

	/**
	 * Passes the FOREIGN_TRACKS type and its own id cache setting, so foreign track ids are cached
	 * apart from ordinary tracks.
	 */
	public ForeignTracksRepository(OAX oa) {
		super(oa, Type.FOREIGN_TRACKS, RepositoryManager.StringSetSyncSetting.FOREIGN_TRACKS_ID_CACHE);
	}

	@Override
	public BaseRequest<Track> update(Track item) {
		// An item whose id maps to any other Type gets a null request instead of one, so callers
		// must handle null as well as an unsyncable item.
		if (!SyncUtils.isSyncable(item) || Type.fromId(item.getId()) != Type.FOREIGN_TRACKS) {
			return null;
		}

		return getOA().util().block(new Block<Track>() {
			@Override
			public Track get() {
				// If the original/updated timestamp of the item we want to update is not set
				// we need to build it here:
				Meta.Builder metaBuilder = (item.getMeta() != null) ? item.getMeta().newBuilder() : Meta.builder();
				// The existing timestamp builder is reused when present, so fields such as
				// createdAt survive and only lastModifiedAt is replaced below.
				Timestamp.Builder timestampBuilder = ((item.getMeta() != null) && (item.getMeta().getTimestamp() != null)) ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

				// Only the images that extractSyncableImages keeps for this item id are stored
				// with the track.
				List<Image> images = extractSyncableImages(item.getImages(), item.getId());

				Track.Builder itemBuilder = item.newBuilder();
				final Track track = itemBuilder
					.meta(metaBuilder.timestamp(timestampBuilder
						.lastModifiedAt(TimestampUtils.iso8601Timestamp())
						.build())
						.build())
					.images(images)
					.build();

				Track item = null;
				// The engine row is addressed by the local id, and both the full JSON and the
				// snippet JSON are written so list and detail reads stay in step.
				ObjectNode updated = getSyncEngine().update(SyncUtils.getLocalId(track), getDbJson().asJson(track), getDbJson().asSnippetJson(track));
				if (updated != null) {
					item = getDbJson().fromJson(updated, Track.class);
				}

				// A null from the engine means the update did not land, so no broadcast is sent
				// and the request yields null.
				if (item != null) {
					sendUpdateBroadcast(SyncUtils.getLocalId(item), SyncUtils.getBackendId(item));
				}

				return item;
			}
		});
	}

	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
		// The manager is looked up on every call, so each server operation uses whatever tracks
		// repository it holds at that moment.
		return RepositoryManager.instance(getOA().getContext()).getTracks().fetchObjectsFromServer(ids);
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode item) {
		return RepositoryManager.instance(getOA().getContext()).getTracks().deleteObjectOnServer(id, item);
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode item, List<SyncPatch> patches, String lastModifiedAt) {
		return RepositoryManager.instance(getOA().getContext()).getTracks().updateObjectOnServer(id, item, patches, lastModifiedAt);
	}

	@Override
	protected Set<String> blacklistedKeysForDiff() {
		return RepositoryManager.instance(getOA().getContext()).getTracks().blacklistedKeysForDiff();
	}

	/**
	 * Queued remote entries are ignored and no error is reported for them.
	 */
	@Override
	protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> remoteQueue) {
		// do nothing
		return null;
	}

}
