/*
 * Stores downloaded copies of objects for offline use and answers which object, image and document
 * ids are available offline. create copies an object into the sync store on a blocking request. It
 * gives the copy a new local id together with the object's backend id, and then refreshes the
 * cached id sets. Cached ids are widened so that a lookup by either local or backend id succeeds.
 * The image and document id sets are loaded lazily under the instance lock and cleared on reset.
 * Sync always starts, but every server hook returns empty data or CONTINUE_WITH_OBJECT_ERROR, so
 * nothing is exchanged with the server.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfflineRepository extends Repository<OoiDetailed> {

	/**
	 * This is the blob name under which navigation data is stored per object; the three metadata
	 * keys below name fields in that blob's metadata.
	 */
	public static final String KEY_BLOB_NAVIGATION = "navigation";
	public static final String METADATA_KEY_BLOB_NAVIGATION_SOURCES = "sources";
	public static final String METADATA_KEY_BLOB_NAVIGATION_PROFILE = "profile";
	public static final String METADATA_KEY_BLOB_NAVIGATION_SPEED = "speed";

	/**
	 * Backend ids of offline images and documents; both sets are null until the first
	 * refreshCachedIds and are set back to null by reset and safeReset.
	 */
	private Set<String> mOfflineImageIds;
	private Set<String> mOfflineDocumentIds;

	protected OfflineRepository( OAX oa ) {
		super( oa, Type.OFFLINE );
	}

	@Override
	public OoiDetailed newItem( Bundle bundle ) {
		throw new UnsupportedOperationException( "newItem() is not available for this repository" );
	}

	@Override
	public BaseRequest<OoiDetailed> create( final OoiDetailed ooi ) {
		// The copy is made only for a valid object that is not already stored under its local or
		// backend id and is not unsynced content. Otherwise the method returns null itself, not a
		// request.
		if ( ooi.isValid() &&
			!hasId( SyncUtils.getLocalId( ooi ) ) &&
			!hasId( SyncUtils.getBackendId( ooi ) ) &&
			!RepositoryManager.instance( getOA().getContext() ).utils().isUnsyncedContent( ooi ) ) {

			// Everything in this block runs on the blocking request, including the id mapping.
			return getOA().util().block( () -> {
				String now = TimestampUtils.iso8601Timestamp();

				final String backendObjectId;
				{
					// Map the id to its backend id
					List<String> backendObjectIds = RepositoryManager.instance( getOA().getContext() ).mapLocalIdsToBackendIdsOrFail( CollectionUtils.wrap( ooi.getId() ) );

					// An object whose id does not map to exactly one backend id is not copied, and
					// the request resolves to null.
					if ( backendObjectIds == null || backendObjectIds.size() != 1 ) {
						// The id couldn't be mapped
						return null;
					}

					backendObjectId = backendObjectIds.get( 0 );
				}

				// The copy gets a new local id from the sync engine, while its "id" field holds
				// the backend id.
				String localId = getSyncEngine().generateId();

				ObjectNode objectNode = getDbJson().asJson( ooi );
				ObjectNode snippetNode = getDbJson().asSnippetJson( ooi );
				// Put the new localId and remoteIds to the data JSON
				objectNode.put( "localId", localId );
				snippetNode.put( "localId", localId );
				objectNode.put( "id", backendObjectId );
				snippetNode.put( "id", backendObjectId );

				// The first argument to the sync engine's create is null; a null result means
				// nothing was stored, so no broadcast is sent.
				objectNode = getSyncEngine().create( null, objectNode, snippetNode, now );

				if ( objectNode != null ) {
					refreshCachedIds(); // safety measure
					sendCreateBroadcast( localId, backendObjectId );
					return getDbJson().fromJson( objectNode, OoiDetailed.class );
				}

				return null;
			} );
		}

		return null;
	}

	@Override
	public BaseRequest<OoiDetailed> update( OoiDetailed ooi ) {
		throw new UnsupportedOperationException( "update() is not supported for this repository" );
	}

	@Override
	protected Set<String> loadCachedIds() {
		// The cached set is widened in two passes. For example, cached {L1} with L1→B1 becomes
		// {L1, B1}, and then B1→{L1, L2} adds L2, giving {L1, B1, L2}.
		Set<String> cachedIds = super.loadCachedIds();

		// Also add the backendIds
		Map<String, String> localIdToBackendIds = RepositoryManager.instance( getOA().getContext() ).mapLocalIdsToBackendIds( cachedIds );
		// Local ids without a backend id map to null; removing those values keeps null out of the
		// cached set.
		localIdToBackendIds.values().removeAll( Collections.singleton( null ) );
		if ( !localIdToBackendIds.isEmpty() ) {
			cachedIds.addAll( localIdToBackendIds.values() );
		}

		// Also add the localIds
		Map<String, Set<String>> backendIdToLocalId = RepositoryManager.instance( getOA().getContext() ).mapBackendIdsToLocalIds( cachedIds );
		// The reverse lookup runs over the widened set, backend ids included, so other local ids
		// that share a backend id are added too.
		backendIdToLocalId.values().removeAll( Collections.singleton( null ) );
		for ( Set<String> localIds : backendIdToLocalId.values() ) {
			cachedIds.addAll( localIds );
		}

		return cachedIds;
	}

	// region Overrides

	@Override
	protected synchronized void refreshCachedIds() {
		super.refreshCachedIds();

		// Both media sets are rebuilt from the sync engine while the lock is held, so readers
		// below never see one set updated and the other stale.
		mOfflineImageIds = new HashSet<>( getSyncEngine().loadMediaBackendIds( SyncMedia.Type.IMAGE ) );
		mOfflineDocumentIds = new HashSet<>( getSyncEngine().loadMediaBackendIds( SyncMedia.Type.DOCUMENT ) );
	}

	@Override
	protected void reset() {
		super.reset();

		// Only the fields are cleared, under the lock; the next hasOfflineImageId or
		// hasOfflineDocumentId call reloads them.
		synchronized ( this ) {
			mOfflineImageIds = null;
			mOfflineDocumentIds = null;
		}
	}

	@Override
	protected void safeReset() {
		super.safeReset();

		synchronized ( this ) {
			mOfflineImageIds = null;
			mOfflineDocumentIds = null;
		}
	}

	/**
	 * A null set triggers a refresh first; the call runs on the same lock, so the check and the
	 * reload happen as one step.
	 */
	protected synchronized boolean hasOfflineImageId( String offlineImageId ) {
		if ( mOfflineImageIds == null ) {
			refreshCachedIds();
		}

		return mOfflineImageIds.contains( offlineImageId );
	}

	protected synchronized boolean hasOfflineDocumentId( String offlineDocumentId ) {
		if ( mOfflineDocumentIds == null ) {
			refreshCachedIds();
		}

		return mOfflineDocumentIds.contains( offlineDocumentId );
	}

	/**
	 * Returning true for every trigger runs sync each time, even though every server hook below
	 * does nothing.
	 */
	@Override
	protected boolean syncShouldStart( SyncTrigger syncTrigger ) {
		// Always start sync
		return true;
	}

	// endregion

	// region Overrides - unsupported

	@Override
	protected SyncData<List<ResultIdObject>> fetchAllIds() {
		// Empty lists with no error give sync nothing to download.
		return new SyncData<>( Collections.<ResultIdObject>emptyList(), null );
	}

	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer( List<String> backendObjectIds ) {
		return new SyncData<>( Collections.<ResultObject>emptyList(), null );
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer( String backendObjectId, ObjectNode pushObject ) {
		// Not supported
		return new SyncData<>( null, SyncError.CONTINUE_WITH_OBJECT_ERROR );
	}

	@Override
	protected SyncError handleQueue( final SyncEngineQueueStore.Tag tag, final String localObjectId, final List<ObjectNode> objectNodes ) {
		// no-op
		return null;
	}

	@Override
	protected SyncData<ResultObject> createObjectOnServer( ObjectNode objectNode, String updatedAt ) {
		// Not supported
		return new SyncData<>( null, SyncError.CONTINUE_WITH_OBJECT_ERROR );
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer( String backendId, ObjectNode objectNode, List<SyncPatch> patches, String changedAt ) {
		// Not supported
		return new SyncData<>( null, SyncError.CONTINUE_WITH_OBJECT_ERROR );
	}

	@Override
	protected SyncData<MediaResultObject> createImageOnServer( final String backendId, ObjectNode metaDataObjectNode, byte[] data, String timestamp ) {
		// Not supported
		return new SyncData<>( null, SyncError.CONTINUE_WITH_OBJECT_ERROR );
	}

	// endregion
}
