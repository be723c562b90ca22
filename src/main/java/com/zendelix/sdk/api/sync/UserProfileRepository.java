/*
 * Keeps the one user profile record in the sync engine and exchanges it with the backend. The
 * constructor and both resets write a placeholder record under a fixed local id. During sync,
 * fetchAllIds loads the backend id and timestamp and rebinds that placeholder to the backend id,
 * fetchObjectsFromServer loads the full profile, and updateObjectOnServer uploads local edits. A
 * local update stamps the last-modified time, writes to the sync engine and broadcasts the change,
 * while load only reads when the user can auto-login. Manual create, both deletes and the server
 * create/delete hooks throw, and queue handling does nothing.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Special Repository for user profile. Sets up the data at init
 *
 */
public class UserProfileRepository extends Repository<User> {

    /**
     * Id of the placeholder profile; generateId combines it with the type to give the
     * placeholder's local id.
     */
    public static final String USER_PROFILE_DEFAULT_ID = "user_profile";

    /**
     * The placeholder is written under this local id and later looked up by it in fetchAllIds, so
     * both places must derive it from the same inputs.
     */
    public static String userProfileDefaultLocalId() {
        return SyncEngine.generateId(Type.USER_PROFILE, USER_PROFILE_DEFAULT_ID);
    }

    /**
     * Writing the placeholder here means the sync engine DB holds a profile row before the first
     * sync runs.
     */
    public UserProfileRepository(OAX oa) {
        super(oa, Type.USER_PROFILE);
        // make sure userProfile exists in sync engine DB
        recreateDefaultUserProfile();
    }

    @Override
    protected void lazyInit() {
        // Only delegates; the profile needs no setup beyond what the constructor already wrote.
        super.lazyInit();
    }

    @Override
    public User newItem(Bundle profile) {
        // The only profile record is the placeholder written by recreateDefaultUserProfile, so new
        // items are refused.
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @Override
    public BaseRequest<User> create(User ooi) {
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @Override
    public BaseRequest<User> load(final String id) {
        // The profile is only read for a signed-in user (an active session or stored credentials);
        // signed out there is no profile (null), as the app's pages expect.
        final BaseRequest<Boolean> canAutoLoginRequest = getOA().communityX().user().canAutoLogin();
        return new ChainedRequest<Boolean, User>(canAutoLoginRequest) {
            @Override
            public BaseRequest<User> with(Boolean result) {
                // Only an exact TRUE falls through to the generic load; FALSE or a null result
                // both complete with a null profile.
                return Boolean.TRUE.equals(result) ? UserProfileRepository.super.load(id) : RequestFactory.createResultRequest((User) null);
            }
        };
    }

    @Override
    public BaseRequest<User> update(final User ooi) {
        // Returns null rather than a request for a profile that SyncUtils.isSyncable rejects, so
        // callers must check for null.
        if (!SyncUtils.isSyncable(ooi)) {
            return null;
        }

        // update the user asynchronously, and notify the listeners if the user was updated
        return getOA().util().block(new Block<User>() {
            @Override
            public User get() {
                // make sure the meta/timestamp objects exist and overwrite the last_modified_at property
                final Meta.Builder metaBuilder = ooi.getMeta() != null ? ooi.getMeta().newBuilder() : Meta.builder();
                final Timestamp.Builder timestampBuilder =
                        ooi.getMeta() != null && ooi.getMeta().getTimestamp() != null ? ooi.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
                // The stored image list is whatever extractSyncableImages returns for this user's
                // id, not necessarily the caller's list.
                final List<Image> syncableImages = extractSyncableImages(ooi.getImages(), ooi.getId());
                final User userWithIds = ooi.newBuilder()
                        .images(syncableImages)
                        .meta(metaBuilder.timestamp(
                                timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                        .build();
                final ObjectNode fullJson = getDbJson().asJson(userWithIds);
                final ObjectNode snippetJson = getDbJson().asSnippetJson(userWithIds);
                // The engine updates the record found by local id from both the full and the
                // snippet JSON, and returns the stored JSON or null.
                final ObjectNode newJson = getSyncEngine().update(SyncUtils.getLocalId(userWithIds), fullJson, snippetJson);
                // When the engine returns null, the request result is null and no broadcast is
                // sent.
                final User updatedUser = newJson != null ? getDbJson().fromJson(newJson, User.class) : null;
                if (updatedUser != null) {
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedUser), SyncUtils.getBackendId(updatedUser));
                }
                return updatedUser;
            }
        });
    }

    @Override
    public BaseRequest<User> delete(User ooi) {
        throw new UnsupportedOperationException("User profile cannot be deleted");
    }

    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids) {
        throw new UnsupportedOperationException(
                "deleteByIds() is not available for this repository");
    }

    @Override
    protected void reset() {
        super.reset();
        // fetchAllIds rebinds the placeholder by its local id, so after clearing, the placeholder
        // must be written again.
        recreateDefaultUserProfile();
    }

    @Override
    protected void safeReset() {
        super.reset();
        // Performs the same steps as reset(): clear through super.reset(), then rewrite the
        // placeholder.
        recreateDefaultUserProfile();
    }

    private void recreateDefaultUserProfile() {
        // The placeholder carries only the default id and its local id; every other field stays
        // unset until a sync fills it.
        final User userProfile = User.builder()
                .id(USER_PROFILE_DEFAULT_ID)
                .set("localId", userProfileDefaultLocalId())
                .build();
        // One node serves as both the full and the snippet JSON, because the placeholder has no
        // other fields.
        final ObjectNode jsonNode = getDbJson().asJson(userProfile);
        // createdAt is set to the epoch timestamp
        getSyncEngine().create(null, jsonNode, jsonNode, TimestampUtils.iso8601Timestamp(0L));
    }

    public boolean isLocalUser(String userId) {
        // True only when this repository holds a record with the given id.
        return hasId(userId);
    }

    // -------------------------------------------------------------------------------------------
    // Synchronization
    // -------------------------------------------------------------------------------------------

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Runs the timestamp request synchronously on the calling thread, since sync steps return
        // results directly.
        final CommunityResult<IdListAnswer> result = (CommunityResult) getOA().communityX().synchronization().loadProfileTimestamp().sync();
        // Exactly one id entry counts as success; an empty list or two entries are handled like a
        // failed request.
        if (result == null || result.getData() == null || result.getData().getContents().size() != 1) {
            if (result != null && result.getError() != null) {
                final CommunityResult.Error error = result.getError();
                // Only NOT_LOGGED_IN gets its own sync error; every other error, and a null result
                // with no error, becomes NETWORK_ERROR.
                if (error == CommunityResult.Error.NOT_LOGGED_IN) {
                    Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
                    return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
                } else {
                    Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
                    return new SyncData<>(null, SyncError.NETWORK_ERROR);
                }
            } else {
                Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        final IdObject idObject = result.getData().getContents().get(0);
        final String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
        // Uses the backend's lastModifiedAt unless it is missing or the sync is forced; then the
        // current time takes its place.
        final String timestamp = lastModifiedAt == null || getSyncTrigger().isForcedSync() ? TimestampUtils.iso8601Timestamp() : lastModifiedAt;
        // Rebinds the placeholder (found by its local id) to the real backend id before the engine compares ids.
        getSyncEngine().updateSyncObjectId(userProfileDefaultLocalId(), idObject.getId());

        Log.d(getType().mIdentifier, "fetchAllIds(): loaded userProfile id and lastModifiedAt timestamp");
        // The result is always a one-element list, holding the backend id with the chosen
        // timestamp.
        return new SyncData<>(CollectionUtils.wrap(new ResultIdObject(idObject.getId(), timestamp)), null);
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        // backendIds is not used; the whole profile is loaded with a single request.
        final CommunityResult<User> result = (CommunityResult) getOA().communityX().synchronization().loadProfile().sync();
        // Unlike fetchAllIds there is no count check here; only a null result or null data fails.
        if (result == null || result.getData() == null) {
            if (result != null && result.getError() != null) {
                final CommunityResult.Error error = result.getError();
                if (error == CommunityResult.Error.NOT_LOGGED_IN) {
                    Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
                    return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
                } else {
                    Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
                    return new SyncData<>(null, SyncError.NETWORK_ERROR);
                }
            } else {
                Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }

        final User user = result.getData();
        final String userLastModifiedAt = SyncUtils.getMetaLastModifiedAt(user);
        final ObjectNode fullNode = getDbJson().asJson(user), snippetNode = getDbJson().asSnippetJson(user);
        Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded userProfile");

        // The result is keyed by the backend id and carries the profile's meta lastModifiedAt.
        return new SyncData<>(CollectionUtils.wrap(new ResultObject(user.getId(), fullNode, snippetNode, userLastModifiedAt)), null);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode object) {
        // The profile exists on the backend only as an update target, so the engine must never ask
        // to delete it.
        throw new IllegalStateException("deleteObjectOnServer must not be called for the userProfile");
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode object, String generatedId) {
        // Creating is likewise refused, because the placeholder is rebound to the existing backend
        // profile instead.
        throw new IllegalStateException("deleteObjectOnServer must not be called for the userProfile");
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(final String id, ObjectNode jsonObject,
            List<SyncPatch> patches, String previousId) {
        final User jsonUserProfile = getDbJson().fromJson(jsonObject, User.class);
        // A profile that cannot be parsed or is not syncable yields CONTINUE_WITH_OBJECT_ERROR
        // without any network call.
        if (jsonUserProfile == null || !SyncUtils.isSyncable(jsonUserProfile)) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): user is not valid: " + jsonObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // only images that already exist on the backend are uploaded
        List<Image> webImages = extractBackendImages(jsonUserProfile.getImages());
        // keep array with images that have not been synchronized, don't send them to the server
        List<Image> unsyncedImages = new ArrayList<>(jsonUserProfile.getImages());
        // removeAll compares by equals, so what remains is every image that extractBackendImages
        // did not return.
        unsyncedImages.removeAll(webImages);

        // don't send contact.email and localId
        final Contact.Builder contactBuilder = jsonUserProfile.getContact() != null ?
                jsonUserProfile.getContact().newBuilder() : Contact.builder();
        // The upload copy drops contact.email and localId; the stored JSON still keeps both.
        final User.Builder uploadBuilder = jsonUserProfile.newBuilder()
                .contact(contactBuilder.email(null).build())
                .images(webImages)
                .set("localId", null);
        // replace a missing firstName/lastName with a blank
        if (jsonUserProfile.getFirstName() == null || jsonUserProfile.getFirstName().isEmpty()) {
            // A null or empty name is sent as a single space, e.g. firstName "" uploads as " ".
            uploadBuilder.firstName(" ");
        }
        if (jsonUserProfile.getLastName() == null || jsonUserProfile.getLastName().isEmpty()) {
            uploadBuilder.lastName(" ");
        }
        final User cleanedUserProfile = uploadBuilder.build();
        final ObjectNode json = SyncUtils.asUploadJson(cleanedUserProfile);

        // Sent synchronously; the outcome decides between the success branch and the three error
        // branches below.
        final CommunityResult<SyncAnswer> result = (CommunityResult) getOA().communityX().synchronization().updateProfile(json).sync();
        // Success requires a returned object, not just a non-null answer.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): successfully updated the user");
            final User updatedUser = (User) result.getData().getObject();

            // use a new combined image list for the ResultObjects
            List<Image> updatedImages = new ArrayList<>(updatedUser.getImages());
            // Server images come first, then the local-only ones are appended. For example, local
            // [a (backend), b (local)] uploads [a]; if the server returns [a'], the stored list is
            // [a', b], so b stays for a later sync.
            updatedImages.addAll(unsyncedImages);
            final User completeUpdatedUser = updatedUser.newBuilder().images(updatedImages).build();

            final ObjectNode fullJson = getDbJson().asJson(completeUpdatedUser);
            // The full JSON is passed as the snippet too, unlike fetchObjectsFromServer, which
            // builds a separate snippet.
            return new SyncData<>(new ResultObject(completeUpdatedUser.getId(), fullJson,
                    fullJson, SyncUtils.getMetaLastModifiedAt(completeUpdatedUser)), null);
        }

        // A session error is checked first, then an API error list, and anything else counts as a
        // network failure.
        if (result != null && result.getError() != null) {
            final SyncError error;
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                // Here, errors other than NOT_LOGGED_IN map to UNKNOWN_ERROR, whereas both fetch
                // methods report NETWORK_ERROR.
                error = SyncError.UNKNOWN_ERROR;
            }
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Adds two keys to the set returned by super, so changes to permissions or logonOrgs are
        // left out of the diff.
        final Set<String> blacklistedKeysForDiff = super.blacklistedKeysForDiff();
        blacklistedKeysForDiff.add("permissions");
        blacklistedKeysForDiff.add("logonOrgs");
        return blacklistedKeysForDiff;
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String localId, List<ObjectNode> data) {
        // Returns null for every tag and ignores the queued data, so no queue entry produces an
        // error for this repository.
        return null;
    }

}
