/*
 * Keeps the "my map" set of objects in sync from the server and offers paged reads over it. During
 * sync, fetchAllIds reads the MY_MAP basket held locally and maps its items to backend ids. It
 * then fetches their server timestamps, and fetchObjectsFromServer downloads the full objects and
 * stores both full and snippet JSON. Changes flow only from the server to this store. The public
 * mutators throw, and the server write hooks refuse each object with CONTINUE_WITH_OBJECT_ERROR.
 * The two paging methods pair an id source built from loadIds with a content loader that turns
 * each block of ids into snippets or full objects.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** @exclude */
public class MyMapRepository
	extends Repository<OoiDetailed> {

	/**
	 * The repository is registered under the MY_MAP type, which also supplies the log tag used
	 * throughout this class.
	 */
	public MyMapRepository( OAX oa ) {
		super( oa, Type.MY_MAP );
	}

	/**
	 * Each of newItem, create, update, delete and deleteByIds throws
	 * UnsupportedOperationException, so contents can change only through sync.
	 */
	@Override
	public OoiDetailed newItem( Bundle bundle ) {
		throw new UnsupportedOperationException( "newItem() is not available for this repository" );
	}

	@Override
	public BaseRequest<OoiDetailed> create( OoiDetailed ooi ) {
		throw new UnsupportedOperationException( "create() is not available for this repository" );
	}

	@Override
	public BaseRequest<OoiDetailed> update( OoiDetailed ooi ) {
		throw new UnsupportedOperationException( "update() is not available for this repository" );
	}

	@Override
	public BaseRequest<OoiDetailed> delete( OoiDetailed ooi ) {
		throw new UnsupportedOperationException( "delete() is not available for this repository" );
	}

	@Override
	public BaseRequest<List<String>> deleteByIds( Collection<String> ids ) {
		throw new UnsupportedOperationException( "deleteByIds() is not available for this repository" );
	}

	// region Plugins

	/**
	 * Creates a {@link PageableRequest} for paging through a list of {@link OoiSnippet}s.
	 *
	 * @param query           A configured {@link MyMapRepositoryQuery}
	 * @return the created {@link PageableRequest}
	 * @see Pager
	 */
	public PageableRequest<OoiSnippet> loadOoiSnippets( MyMapRepositoryQuery query ) {
		// This overload passes null caching options to the two-argument version.
		return loadOoiSnippets( query, null );
	}

	/**
	 * Creates a {@link PageableRequest} for paging through a list of {@link OoiDetailed}s.
	 *
	 * @param query           A configured {@link MyMapRepositoryQuery}
	 * @return the created {@link PageableRequest}
	 * @see Pager
	 */
	public PageableRequest<OoiDetailed> loadOois( MyMapRepositoryQuery query ) {
		return loadOois( query, null );
	}

	/**
	 * Creates a {@link PageableRequest} for paging through a list of {@link OoiSnippet}s.
	 *
	 * @param query           A configured {@link MyMapRepositoryQuery}
	 * @param cachingOptions The caching options
	 * @return the created {@link PageableRequest}
	 * @see Pager
	 */
	public PageableRequest<OoiSnippet> loadOoiSnippets( final MyMapRepositoryQuery query, final CachingOptions cachingOptions ) {
		// The pager asks the id provider for a block by offset and size, built with
		// query.newBlockQuery(from, size). It then gives that block's ids to the data provider,
		// which loads the matching snippets from the contents module. The query's mCount is passed
		// as the pager's first argument.
		return RequestFactory.createChainedPagerRequest(
			query.mCount,
			new Pager.DataProvider<OoiSnippet>() {
				@Override
				public BaseRequest<List<OoiSnippet>> provideRequest( List<String> ids ) {
					return getOA().contents().loadOoiSnippets( ids, cachingOptions );
				}
			},
			new Pager.IdProvider<IdListResponse>() {
				@Override
				public BaseRequest<IdListResponse> provideRequest( int from, int size ) {
					return loadIds( query.newBlockQuery( from, size ), cachingOptions );
				}
			}
		);
	}

	/**
	 * Creates a {@link PageableRequest} for paging through a list of {@link OoiDetailed}s.
	 *
	 * @param query           A configured {@link MyMapRepositoryQuery}
	 * @param cachingOptions The caching options
	 * @return the created {@link PageableRequest}
	 * @see Pager
	 */
	public PageableRequest<OoiDetailed> loadOois( final MyMapRepositoryQuery query, final CachingOptions cachingOptions ) {
		// This works like loadOoiSnippets, except that the data provider loads full detailed
		// objects for each block of ids.
		return RequestFactory.createChainedPagerRequest(
			query.mCount,
			new Pager.DataProvider<OoiDetailed>() {
				@Override
				public BaseRequest<List<OoiDetailed>> provideRequest( List<String> ids ) {
					return getOA().contents().loadOois( ids, cachingOptions );
				}
			},
			new Pager.IdProvider<IdListResponse>() {
				@Override
				public BaseRequest<IdListResponse> provideRequest( int from, int size ) {
					return loadIds( query.newBlockQuery( from, size ), cachingOptions );
				}
			}
		);
	}

	// endregion

	// region Overrides

	@Override
	protected SyncData<List<ResultIdObject>> fetchAllIds() {
		// The basket is loaded synchronously; a null basket aborts the sync step with
		// UNKNOWN_ERROR before any network call is made.
		Basket byIds = RepositoryManager.instance( getOA().getContext() ).getBaskets().load( BasketsRepository.BasketId.MY_MAP.getLocalId() ).sync();
		if ( byIds == null ) {
			return new SyncData<>( null, SyncError.UNKNOWN_ERROR );
		}

		// Basket items carry local ids, but the timestamp service needs backend ids. Items that
		// have no backend mapping give null values, and these are removed before the request.
		List<String> localIds = CollectionUtils.asIdList( byIds.getItems() );
		Map<String, String> map = RepositoryManager.instance( getOA().getContext() ).mapLocalIdsToBackendIds( localIds );
		List<String> backendIds = new ArrayList<>( map.values() );
		CollectionUtils.removeNulls( backendIds );

		// This is a blocking call to the community synchronization service; it returns one
		// IdObject per known backend id along with its modification time.
		CommunityResult<IdListAnswer> communityResult = getOA().communityX().synchronization().loadTimestamps( backendIds ).sync();

		IdListAnswer idListAnswer;
		if ( communityResult != null && communityResult.getData() != null ) {
			idListAnswer = communityResult.getData();
		}
		else {
			// Anything other than a missing login is reported as a network error
			if ( communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN ) {
				// A missing login gets its own error code so that it can be told apart from every
				// other failure, which is reported as NETWORK_ERROR.
				Log.e( getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN" );
				return new SyncData<>( null, SyncError.NOT_LOGGED_IN );
			}

			Log.e( getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR" );
			return new SyncData<>( null, SyncError.NETWORK_ERROR );
		}

		List<ResultIdObject> allIds = new ArrayList<>();
		for ( IdObject idObject : idListAnswer.getContents() ) {
			// An object without a last-modified time is still listed, but under the placeholder
			// "missing_timestamp" instead of being dropped.
			String lastModifiedAt = SyncUtils.getLastModifiedAt( idObject );
			if ( lastModifiedAt == null ) {
				lastModifiedAt = "missing_timestamp";
			}

			allIds.add( new ResultIdObject( idObject.getId(), lastModifiedAt ) );
		}

		Log.d( getType().mIdentifier, "fetchAllIds(): loaded " + allIds.size() + " ids" );
		return new SyncData<>( allIds, null );
	}

	/**
	 * The basket-driven store keeps no outgoing queue, so queued nodes are ignored and a null
	 * error is returned.
	 */
	@Override
	protected SyncError handleQueue( final SyncEngineQueueStore.Tag tag, final String localOoiId, final List<ObjectNode> objectNodes ) {
		// no-op
		return null;
	}

	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer( List<String> backendIds ) {
		// This fetches the full objects for the requested backend ids synchronously; its error
		// handling mirrors fetchAllIds.
		CommunityResult<List<OoiDetailed>> communityResult = getOA().communityX().synchronization().loadOois( backendIds ).sync();

		List<OoiDetailed> ois;
		if ( communityResult != null && communityResult.getData() != null ) {
			ois = communityResult.getData();
		}
		else {
			// Anything other than a missing login is reported as a network error
			if ( communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN ) {
				Log.e( getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN" );
				return new SyncData<>( null, SyncError.NOT_LOGGED_IN );
			}

			Log.e( getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR" );
			return new SyncData<>( null, SyncError.NETWORK_ERROR );
		}

		List<ResultObject> allObjects = new ArrayList<>();
		for ( OoiDetailed ooi : ois ) {
			// Each object is stored as full JSON and as snippet JSON, keyed by its id and stamped
			// with its metadata last-modified time.
			allObjects.add( new ResultObject(
				ooi.getId(),
				getDbJson().asJson( ooi ),
				getDbJson().asSnippetJson( ooi ),
				SyncUtils.getMetaLastModifiedAt( ooi )
			) );
		}

		Log.d( getType().mIdentifier, "fetchObjectsFromServer(): loaded " + allObjects.size() + " ids" );
		return new SyncData<>( allObjects, null );
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer( String localId, ObjectNode objectNode ) {
		// Must not be called for this repository
		Log.e( MyMapRepository.class.getName(), "deleteObjectOnServer must not be called for myMap" );
		// Returning CONTINUE_WITH_OBJECT_ERROR reports a failure for this object only, instead of
		// throwing; the create and update hooks below do the same.
		return SyncData.create( null, SyncError.CONTINUE_WITH_OBJECT_ERROR );
	}

	@Override
	protected SyncData<ResultObject> createObjectOnServer( ObjectNode objectNode, String lastModifiedAtString ) {
		// Must not be called for this repository
		Log.e( MyMapRepository.class.getName(), "createObjectOnServer must not be called for myMap" );
		return SyncData.create( null, SyncError.CONTINUE_WITH_OBJECT_ERROR );
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer( String backendId, ObjectNode objectNode, List<SyncPatch> patches, String lastModifiedAtString ) {
		// Must not be called for this repository
		Log.e( MyMapRepository.class.getName(), "updateObjectOnServer must not be called for myMap" );
		return SyncData.create( null, SyncError.CONTINUE_WITH_OBJECT_ERROR );
	}

	// endregion
}
