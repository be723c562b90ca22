/*
 * Stores and syncs gastronomy objects. newItem builds an unsaved item that carries a fresh local
 * id. create and update stamp timestamps and the workflow state, then write through the sync
 * engine and broadcast the change. The load methods page through id lists and then fetch objects
 * for each page. The sync engine hooks call the community synchronization API, strip local ids and
 * local-only images before upload, re-attach those images to the server's answer, and map each
 * outcome to SyncData or a SyncError. syncShouldStart returns false, which turns off automatic
 * sync.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repository for gastronomy objects, synced with the community backend.
 */
public class GastronomiesRepository extends Repository<Gastronomy> {

	/**
	 * Bundle keys that newItem reads; any missing key leaves its field null.
	 */
	public static final String ARG_TITLE = "title";
	public static final String ARG_TEXT = "text";
	public static final String ARG_LOCATION = "location";

	public GastronomiesRepository(OAX oa) {
		super(oa, Type.GASTRONOMIES);
	}

	/**
	 * {@inheritDoc}
	 * <p>You may set the following arguments in the provided bundle to set properties within the
	 * new item:</p>
	 * <dl>
	 * <dt>{@value ARG_TITLE}
	 * <dd>Sets the item's title
	 * <dt>{@value ARG_TEXT}
	 * <dd>Sets the item's main text
	 * <dt>{@value ARG_LOCATION}
	 * <dd>Sets the item's location (an {@link ApiLocation} in bundle notation)
	 * </dl>
	 */
	@Override
	public Gastronomy newItem(Bundle args) {
		// With a null bundle, title, text and location are all null and only the ids and workflow
		// are set.
		String title = (args != null) ? args.getString(ARG_TITLE) : null;
		String text = (args != null) ? args.getString(ARG_TEXT) : null;
		ApiLocation location = (args != null) ? BundleUtils.getApiLocation(args, ARG_LOCATION) : null;

		// The same generated value is used as both id and localId, so the item can be addressed
		// before it has a backend id.
		String localId = getSyncEngine().generateId();

		// The single text argument fills both teaserText and the long text.
		Gastronomy.Builder builder = Gastronomy.builder()
			.id(localId)
			.set("localId", localId)
			.title(title)
			.teaserText(text)
			.texts(Texts.builder()
				.longText(text)
				.build())
			.point(location)
			.meta(Meta.builder()
				.workflow(Meta.WorkflowState.NEW)
				.build());

		// The item is only built here; it is not stored until it is passed to create.
		return builder.build();
	}

	@Override
	public BaseRequest<Gastronomy> create(Gastronomy item) {
		// A null item yields a null request rather than a failing one.
		if (item == null) {
			return null;
		}

		// A missing or empty localId is replaced with a freshly generated one, so an item from any
		// source can still be created.
		if ((SyncUtils.getLocalId(item) == null) || SyncUtils.getLocalId(item).isEmpty()) {
			// Generate & set a local ID if the item doesn't contain one
			item = item.newBuilder().set("localId", getSyncEngine().generateId()).build();
		}

		// Syncability is checked after the local id has been ensured.
		if (!SyncUtils.isSyncable(item)) {
			return null;
		}
		// Final copy, so the anonymous block can capture the possibly rebuilt item.
		final Gastronomy gastronomy = item;

		return getOA().util().block(new Block<Gastronomy>() {
			@Override
			public Gastronomy get() {
				// If the original/updated timestamp of the item we want to update is not set
				// we need to build it here:
				Meta.Builder metaBuilder = (gastronomy.getMeta() != null) ? gastronomy.getMeta().newBuilder() : Meta.builder();

				// Set workflow to "new" if the setting keep_workflow_state is not true.
				if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.KEEP_WORKFLOW_STATE)) {
					// When the KEEP_WORKFLOW_STATE resource is true, the item keeps its existing
					// workflow state; otherwise the state is forced to NEW.
					metaBuilder.workflow(Meta.WorkflowState.NEW);
				}

				Timestamp.Builder timestampBuilder = ((gastronomy.getMeta() != null) && (gastronomy.getMeta().getTimestamp() != null)) ? gastronomy.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
				// The teaser is overwritten with the long text, or with null when texts is absent,
				// so any teaser set on the item is dropped on create.
				String teaserText = (gastronomy.getTexts() != null) ? gastronomy.getTexts().getLong() : null;

				// One timestamp value serves as createdAt, as lastModifiedAt and as the engine's
				// create argument, so all three agree.
				String timestamp = TimestampUtils.iso8601Timestamp();
				List<Image> images = extractSyncableImages(gastronomy.getImages(), gastronomy.getId());
				final Gastronomy gastronomyToStore = gastronomy.newBuilder()
					.images(images)
					.meta(metaBuilder
						.timestamp(timestampBuilder
							.createdAt(timestamp)
							.lastModifiedAt(timestamp)
							.build())
						.build())
					.teaserText(teaserText)
					.build();

				Gastronomy item = null;
				// The caller receives the object parsed from the node the engine returns, not
				// gastronomyToStore.
				ObjectNode saved = getSyncEngine().create(null, getDbJson().asJson(gastronomyToStore), getDbJson().asSnippetJson(gastronomyToStore), timestamp);
				if (saved != null) {
					item = getDbJson().fromJson(saved, Gastronomy.class);
				}

				if (item != null) {
					// update cached ids
					refreshCachedIds();
					sendCreateBroadcast(SyncUtils.getLocalId(item), SyncUtils.getBackendId(item));
				}

				return item;
			}
		});
	}

	@Override
	public BaseRequest<Gastronomy> update(Gastronomy item) {
		// Unlike create, there is no null check or local id generation here, so isSyncable is the
		// only gate.
		if (!SyncUtils.isSyncable(item)) {
			return null;
		}
		final Gastronomy gastronomy = item;

		return getOA().util().block(new Block<Gastronomy>() {
			@Override
			public Gastronomy get() {
				// If the original/updated timestamp of the item we want to update is not set
				// we need to build it here:
				Meta.Builder metaBuilder = (gastronomy.getMeta() != null) ? gastronomy.getMeta().newBuilder() : Meta.builder();

				// Set workflow to "new" if the setting keep_workflow_state is not true.
				if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.KEEP_WORKFLOW_STATE)) {
					metaBuilder.workflow(Meta.WorkflowState.NEW);
				}

				// Reusing the stored timestamp keeps createdAt; only lastModifiedAt changes. The
				// teaser is not recomputed here, unlike in create.
				Timestamp.Builder timestampBuilder = ((gastronomy.getMeta() != null) && (gastronomy.getMeta().getTimestamp() != null)) ? gastronomy.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

				List<Image> images = extractSyncableImages(gastronomy.getImages(), gastronomy.getId());
				final Gastronomy gastronomyToStore = gastronomy.newBuilder()
					.images(images)
					.meta(metaBuilder
						.timestamp(timestampBuilder
							.lastModifiedAt(TimestampUtils.iso8601Timestamp())
							.build())
						.build())
					.build();

				Gastronomy item = null;
				// The row is looked up by local id, so an item without a local id cannot be
				// matched.
				ObjectNode updated = getSyncEngine().update(SyncUtils.getLocalId(gastronomyToStore), getDbJson().asJson(gastronomyToStore), getDbJson().asSnippetJson(gastronomyToStore));
				if (updated != null) {
					item = getDbJson().fromJson(updated, Gastronomy.class);
				}

				if (item != null) {
					sendUpdateBroadcast(SyncUtils.getLocalId(item), SyncUtils.getBackendId(item));
				}

				return item;
			}
		});
	}

	public PageableRequest<GastronomySnippet> loadGastronomySnippets(GastronomiesRepositoryQuery query) {
		// Null caching options are forwarded to the two-argument overload.
		return loadGastronomySnippets(query, null);
	}

	public PageableRequest<Gastronomy> loadGastronomies(GastronomiesRepositoryQuery query) {
		return loadGastronomies(query, null);
	}

	public PageableRequest<GastronomySnippet> loadGastronomySnippets(final GastronomiesRepositoryQuery query, final CachingOptions cachingOptions) {
		// The id provider loads one block of ids per page through loadIds with offset and count,
		// and the data provider then loads snippets for exactly those ids; query.mCount is passed
		// to the pager as the count.
		return RequestFactory.createChainedPagerRequest(query.mCount,
			new Pager.DataProvider<GastronomySnippet>() {
				@Override
				public BaseRequest<List<GastronomySnippet>> provideRequest(final List<String> ids) {
					return getOA().contents().loadGastronomySnippets(ids, cachingOptions);
				}
			},
			new Pager.IdProvider<IdListResponse>() {
				@Override
				public BaseRequest<IdListResponse> provideRequest(int offset, int count) {
					return loadIds(query.newBlockQuery(offset, count), cachingOptions);
				}
			});
	}

	public PageableRequest<Gastronomy> loadGastronomies(final GastronomiesRepositoryQuery query, final CachingOptions cachingOptions) {
		// Same paging scheme as loadGastronomySnippets, except that full gastronomies are loaded
		// for each page of ids.
		return RequestFactory.createChainedPagerRequest(query.mCount,
			new Pager.DataProvider<Gastronomy>() {
				@Override
				public BaseRequest<List<Gastronomy>> provideRequest(final List<String> ids) {
					return getOA().contents().loadGastronomies(ids, cachingOptions);
				}
			},
			new Pager.IdProvider<IdListResponse>() {
				@Override
				public BaseRequest<IdListResponse> provideRequest(int offset, int count) {
					return loadIds(query.newBlockQuery(offset, count), cachingOptions);
				}
			});
	}

	// -- Sync engine methods

	@Override
	protected SyncData<List<ResultIdObject>> fetchAllIds() {
		// The call blocks until the list of all backend ids with their timestamps has been loaded.
		CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadGastronomyIds().sync();
		if ((result != null) && (result.getData() != null)) {
			IdListAnswer answer = result.getData();

			List<ResultIdObject> ids = new ArrayList<>();
			for (IdObject obj : answer.getContents()) {
				String lastModifiedAt = SyncUtils.getLastModifiedAt(obj);
				if (lastModifiedAt == null) {
					// A missing timestamp is replaced with a fixed marker string, so every
					// ResultIdObject carries a non-null value.
					lastModifiedAt = "missing_timestamp";
				}
				ids.add(new ResultIdObject(obj.getId(), lastModifiedAt));
			}

			Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + ids.size() + " ids");
			return new SyncData<>(ids, null);

		} else if ((result != null) && (result.getError() != null) && (result.getError() == CommunityResult.Error.NOT_LOGGED_IN)) {
			Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
			return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
		}

		Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
		return new SyncData<>(null, SyncError.NETWORK_ERROR);
	}

	@Override
	protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
		CommunityResult<List<Gastronomy>> result = getOA().communityX().synchronization().loadGastronomies(ids).sync();
		if ((result != null) && (result.getData() != null)) {
			List<Gastronomy> objects = result.getData();

			List<ResultObject> resultObjects = new ArrayList<>();
			for (Gastronomy obj : objects) {
				// Each result is keyed by the backend id and stores the full JSON, the snippet
				// JSON and the meta lastModifiedAt.
				resultObjects.add(new ResultObject(obj.getId(), getDbJson().asJson(obj), getDbJson().asSnippetJson(obj), SyncUtils.getMetaLastModifiedAt(obj)));
			}

			Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");
			return new SyncData<>(resultObjects, null);

		} else if ((result != null) && (result.getError() != null) && (result.getError() == CommunityResult.Error.NOT_LOGGED_IN)) {
			Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
			return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
		}

		Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
		return new SyncData<>(null, SyncError.NETWORK_ERROR);
	}

	@Override
	protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode item) {
		CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteGastronomy(id).sync();
		// Success requires the data to be true; a false answer without a login error is reported
		// as NETWORK_ERROR.
		if ((result != null) && (result.getData() != null) && result.getData()) {
			Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + id);
			return new SyncData<>(new DeleteResultObject(id, null), null);

		} else if ((result != null) && (result.getError() != null) && (result.getError() == CommunityResult.Error.NOT_LOGGED_IN)) {
			Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
			return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
		}

		Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
		return new SyncData<>(null, SyncError.NETWORK_ERROR);
	}

	@Override
	protected SyncData<ResultObject> createObjectOnServer(ObjectNode item, String localId) {
		Gastronomy gastronomy = getDbJson().fromJson(item, Gastronomy.class);
		// An item that cannot be parsed, or is not syncable, gives CONTINUE_WITH_OBJECT_ERROR
		// without any server call.
		if ((gastronomy == null) || !SyncUtils.isSyncable(gastronomy)) {
			Log.e(getType().mIdentifier, "createObjectOnServer(): gastronomy is not valid: " + item.toString());
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		// split images into backend and local images
		List<Image> backendImages = extractBackendImages(gastronomy.getImages());
		List<Image> localImages = new ArrayList<>(gastronomy.getImages());
		// Local images are all images minus the backend ones. For example, [A with a backend id, B
		// local] uploads [A] and keeps [B] to add back afterwards.
		localImages.removeAll(backendImages);

		IdObject localPrimaryImage = gastronomy.getPrimaryImage();
		// The primary image counts as local when it has no backend id or when its backend id is
		// itself a local id; a local primary image is uploaded as null.
		boolean isLocalPrimaryImage = (localPrimaryImage != null) && ((SyncUtils.getObjectBackendId(localPrimaryImage) == null) || SyncUtils.isLocalId(SyncUtils.getObjectBackendId(localPrimaryImage)));

		// set local id as external info
		Meta.Builder metaBuilder = (gastronomy.getMeta() != null) ? gastronomy.getMeta().newBuilder() : Meta.builder();
		// The local id travels to the server only as the meta externalInfo id.
		Meta meta = metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(gastronomy)).build()).build();

		// Id, localId and a local primary image are cleared so the backend assigns its own id and never
		// sees local references.
		Gastronomy.Builder builder = gastronomy.newBuilder()
			.id(null)
			.set("localId", null)
			.images(backendImages)
			.primaryImage(isLocalPrimaryImage ? null : localPrimaryImage)
			.meta(meta);
		Gastronomy toUpload = builder.build();

		ObjectNode uploadJson = SyncUtils.asUploadJson(toUpload);

		// The create counts as successful only when the answer carries an object.
		CommunityResult<SyncAnswer<Gastronomy>> result = getOA().communityX().synchronization().createGastronomy(uploadJson).sync();
		if ((result != null) && (result.getData() != null) && (result.getData().getObject() != null)) {
			Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");
			Gastronomy createdGastronomy = result.getData().getObject();

			// Server images come first and the held-back local images are appended, so local
			// images are not lost before they are uploaded.
			List<Image> allImages = new ArrayList<>(createdGastronomy.getImages());
			allImages.addAll(localImages);

			createdGastronomy = createdGastronomy.newBuilder()
				.images(allImages)
				.primaryImage(!isLocalPrimaryImage ? createdGastronomy.getPrimaryImage() : localPrimaryImage)
				.build();

			return new SyncData<>(new ResultObject(createdGastronomy.getId(), getDbJson().asJson(createdGastronomy), getDbJson().asSnippetJson(createdGastronomy), SyncUtils.getMetaLastModifiedAt(createdGastronomy)), null);

		} else if ((result != null) && (result.getError() != null)) {
			SyncError error =
				(result.getError() == CommunityResult.Error.NOT_LOGGED_IN)
				? SyncError.NOT_LOGGED_IN
				: SyncError.UNKNOWN_ERROR;
			Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + error.name());
			return new SyncData<>(null, error);

		} else if ((result != null) && (result.getData() != null) && (result.getData().getErrors() != null)) {
			Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
			return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
		}

		// A null result, or data with neither an object nor errors, is treated as a network error.
		Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
		return new SyncData<>(null, SyncError.NETWORK_ERROR);
	}

	@Override
	protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode item, List<SyncPatch> patches, String lastModifiedAt) {
		Gastronomy gastronomy = getDbJson().fromJson(item, Gastronomy.class);
		if ((gastronomy == null) || !SyncUtils.isSyncable(gastronomy)) {
			Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): gastronomy is not valid: " + item.toString());
			return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
		}

		// unset external info
		Meta.Builder metaBuilder = (gastronomy.getMeta() != null) ? gastronomy.getMeta().newBuilder() : Meta.builder();
		// externalInfo is cleared on update, whereas create sets it to the local id.
		Meta meta = metaBuilder.externalInfo(null).build();

		// split images into backend and local images
		List<Image> backendImages = extractBackendImages(gastronomy.getImages());
		List<Image> localImages = new ArrayList<>(gastronomy.getImages());
		localImages.removeAll(backendImages);

		IdObject localPrimaryImage = gastronomy.getPrimaryImage();
		boolean isLocalPrimaryImage = ((localPrimaryImage != null) && ((SyncUtils.getObjectBackendId(localPrimaryImage) == null) || SyncUtils.isLocalId(SyncUtils.getObjectBackendId(localPrimaryImage))));

		// Unlike create, the item's own id is kept in the upload; only localId, local images and a
		// local primary image are removed.
		ObjectNode uploadJson = SyncUtils.asUploadJson(gastronomy.newBuilder()
			.images(backendImages)
			.primaryImage(isLocalPrimaryImage ? null : localPrimaryImage)
			// Don't send localId to the backend:
			.set("localId", null)
			.meta(meta)
			.build());

		// The server object is addressed by the id parameter, not by the id stored in the item
		// JSON.
		CommunityResult<SyncAnswer<Gastronomy>> result = getOA().communityX().synchronization().updateGastronomy(id, uploadJson).sync();
		if ((result != null) && (result.getData() != null) && (result.getData().getObject() != null)) {
			Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): successfully updated");
			Gastronomy updatedGastronomy = result.getData().getObject();

			// re-add local images
			List<Image> allImages = new ArrayList<>(updatedGastronomy.getImages());
			allImages.addAll(localImages);

			// As in create, the local images are appended after the server's images, and a local
			// primary image replaces the one the server returned.
			updatedGastronomy = updatedGastronomy.newBuilder()
				.images(allImages)
				.primaryImage(!isLocalPrimaryImage ? updatedGastronomy.getPrimaryImage() : localPrimaryImage)
				.build();

			return new SyncData<>(new ResultObject(updatedGastronomy.getId(), getDbJson().asJson(updatedGastronomy), getDbJson().asSnippetJson(updatedGastronomy), SyncUtils.getMetaLastModifiedAt(updatedGastronomy)), null);

		} else if ((result != null) && (result.getError() != null)) {
			SyncError error =
				(result.getError() == CommunityResult.Error.NOT_LOGGED_IN)
				? SyncError.NOT_LOGGED_IN
				: SyncError.UNKNOWN_ERROR;
			Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): session error: " + error.name());
			return new SyncData<>(null, error);

		} else if ((result != null) && (result.getData() != null) && (result.getData().getErrors() != null)) {
			Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
			return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
		}

		Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
		return new SyncData<>(null, SyncError.NETWORK_ERROR);
	}

	/**
	 * Queued remote entries are not processed and no error is returned.
	 */
	@Override
	protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> remoteQueue) {
		// Not implemented
		return null;
	}

	/**
	 * Disable automatic sync.
	 */
	@Override
	protected boolean syncShouldStart(SyncTrigger source) {
		// Returns false for every SyncTrigger, so no trigger starts a sync for this repository.
		return false;
	}

}
