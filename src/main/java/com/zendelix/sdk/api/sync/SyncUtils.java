package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncUtils {

    /**
     * The key name for the boolean flag that
     * determines if the initiator of the
     * sync request has been authorized to sync
     * this object.
     * <p>
     * This property is not included in the mobile JSON,
     * so it internal only.
     */
    protected static final String KEY_IS_ALLOWED_TO_SYNC = "isAllowedToSync";

    /**
     * Returns the "isAllowedToSync" flag for the given Tour.
     * <p>
     * This flag is default to true, unless it was changed
     * using {@link #setIsAllowedToSync(Tour.Builder, boolean)}.
     *
     * @param tour A tour
     * @return true if the access is allowed
     */
    public static boolean isAllowedToSync(@NonNull TourSnippet tour) {
        // A missing key or any value that is not a Boolean counts as allowed.
        Object flag = tour.get(KEY_IS_ALLOWED_TO_SYNC);
        if (flag instanceof Boolean) {
            return (boolean) flag;
        }

        return true;
    }

    /**
     * Sets the "isAllowedToSync" flag on a Tour Builder.
     * <p>
     * The flag indicates if the given user is allowed to
     * upload (create, update) or delete this object to the backend.
     * <p>
     * Please note that this flag is not backend-controlled,
     * so it must be set every time the object is loaded
     * from a backend.
     * <p>
     * This flag is default to true.
     *
     * @param tourBuilder The tour builder
     * @param allowed     if true, uploads are allowed
     * @return The tour builder
     * @see #isAllowedToSync(TourSnippet)
     */
    public static Tour.Builder setIsAllowedToSync(@NonNull Tour.Builder tourBuilder, boolean allowed) {
        return tourBuilder.set(KEY_IS_ALLOWED_TO_SYNC, allowed);
    }

    /**
     * Returns the "isAllowedToSync" flag for the given Track.
     * <p>
     * This flag is default to true, unless it was changed
     * using {@link #setIsAllowedToSync(Track.Builder, boolean)}.
     *
     * @param track A track
     * @return true if the access is allowed
     */
    public static boolean isAllowedToSync(@NonNull TrackSnippet track) {
        Object flag = track.get(KEY_IS_ALLOWED_TO_SYNC);
        if (flag instanceof Boolean) {
            return (boolean) flag;
        }

        return true;
    }

    /**
     * Sets the "isAllowedToSync" flag on a Track Builder.
     * <p>
     * The flag indicates if the given user is allowed to
     * upload (create, update) or delete this object to the backend.
     * <p>
     * Please note that this flag is not backend-controlled,
     * so it must be set every time the object is loaded
     * from a backend.
     * <p>
     * This flag is default to true.
     *
     * @param trackBuilder The track builder
     * @param allowed      if true, uploads are allowed
     * @return The track builder
     * @see #isAllowedToSync(TrackSnippet)
     */
    public static Track.Builder setIsAllowedToSync(@NonNull Track.Builder trackBuilder, boolean allowed) {
        return trackBuilder.set(KEY_IS_ALLOWED_TO_SYNC, allowed);
    }

    /**
     * Returns true if the given id is a local id of a known repository type.
     *
     * @param id The id to check.
     * @return true if it is a local id.
     */
    static boolean isLocalId(String id) {
        // An id counts as local only when some repository type recognises it; backend ids give
        // null here.
        return Repository.Type.fromId(id) != null;
    }

    /**
     * Returns the local id from an offlineMap. Or null if there no valid local id.
     *
     * @param offlineMap The offlineMap to check.
     * @return the local id from an offlineMap. Or null if there no valid local id.
     */
    @VisibleForTesting
    static String getLocalId(@Nullable OfflineMap offlineMap) {
        return getObjectLocalId(offlineMap);
    }

    /**
     * Returns the local id from an image. Or null if there no valid local id.
     *
     * @param image The image to check.
     * @return the local id from an image. Or null if there no valid local id.
     */
    @VisibleForTesting
    static String getLocalId(@Nullable Image image) {
        return getObjectLocalId(image);
    }

    /**
     * Returns the local id from a document. Or null if there no valid local id.
     *
     * @param document The document to check.
     * @return the local id from a document. Or null if there no valid local id.
     */
    @VisibleForTesting
    static String getLocalId(@Nullable Document document) {
        return getObjectLocalId(document);
    }

    public static String getLocalId(@Nullable OoiSnippet ooiSnippet) {
        return (ooiSnippet instanceof IdObject) ? getObjectLocalId((IdObject) ooiSnippet) : null;
    }

    /**
     * Returns the local id from an ooi. Or null if there no valid local id.
     *
     * @param idObject The ooi (or idObject) to check.
     * @return the local id from an ooi. Or null if there no valid local id.
     */
    @VisibleForTesting
    private static String getObjectLocalId(@Nullable IdObject idObject) {
        // Passing null throws a NullPointerException despite the annotation, so callers have to
        // check for null first, as isSyncable does.
        return (String) idObject.get("localId");
    }

    @VisibleForTesting
    public static String getBackendId(@Nullable OfflineMap offlineMap) {
        return getObjectBackendId(offlineMap);
    }

    /**
     * Returns the backend id from an image. Or null if there no valid backend id.
     *
     * @param image The image to check.
     * @return the backend id from an image. Or null if there no valid backend id.
     */
    @VisibleForTesting
    public static String getBackendId(@Nullable Image image) {
        return getObjectBackendId(image);
    }

    /**
     * Returns the backend id from a document. Or null if there no valid backend id.
     *
     * @param document The document to check.
     * @return the backend id from d document. Or null if there no valid backend id.
     */
    @VisibleForTesting
    public static String getBackendId(@Nullable Document document) {
        return getObjectBackendId(document);
    }

    /**
     * Returns the backend id from a snippet. Or null if there no valid backend id.
     *
     * @param ooiSnippet The snippet to check.
     * @return the backend id from a snippet. Or null if there no valid backend id.
     */
    @VisibleForTesting
    public static String getBackendId(@Nullable OoiSnippet ooiSnippet) {
        return (ooiSnippet instanceof IdObject) ? getObjectBackendId((IdObject) ooiSnippet) : null;
    }

    /**
     * Returns the backend id from an ooi. Or null if there no valid backend id.
     *
     * @param idObject The ooi (or idObject) to check.
     * @return the backend id from an ooi. Or null if there no valid backend id.
     */
    @VisibleForTesting
    static String getObjectBackendId(@Nullable IdObject idObject) {
        // The same rule applies here: a null argument throws.
        return (String) idObject.get("id");
    }

    /**
     * Returns the "lastModifiedAt" key from an ooi. Or null if there no valid "lastModifiedAt" key.
     *
     * @param ooi The ooi to check.
     * @return the "lastModifiedAt" key from an ooi. Or null if there no valid "lastModifiedAt" key.
     */
    @VisibleForTesting
    static String getLastModifiedAt(@Nullable IdObject ooi) {
        return (String) ooi.get("lastModifiedAt");
    }

    /**
     * Returns the "lastModifiedAt" directly from the meta object, instead
     * of relying on the mobile JSON. It must be in the meta object.
     *
     * @return The "lastModifiedAt" as string
     */
    @Nullable
    static String getMetaLastModifiedAt(@NonNull OoiDetailed ooi) {
        if (ooi.getMeta() == null || ooi.getMeta().getTimestamp() == null) {
            return null;
        }

        return ooi.getMeta().getTimestamp().getLastModifiedAt();
    }

    /**
     * Returns the "lastModifiedAt" directly from the meta object, instead
     * of relying on the mobile JSON. It must be in the meta object.
     *
     * @return The "lastModifiedAt" as string
     */
    @Nullable
    static String getMetaLastModifiedAt(@NonNull OfflineMap offlineMap) {
        if (offlineMap.getMeta() == null || offlineMap.getMeta().getTimestamp() == null) {
            return null;
        }

        return offlineMap.getMeta().getTimestamp().getLastModifiedAt();
    }

    /**
     * Returns the "name" key from an ooi. Or null if there no valid "name" key.
     *
     * @param ooi The ooi to check.
     * @return the "name" key from an ooi. Or null if there no valid "name" key.
     */
    @VisibleForTesting
    static String getName(@Nullable IdObject ooi) {
        return (String) ooi.get("name");
    }

    /**
     * Returns the "localUri" key from an image. Or null if there no valid "localUri" key.
     *
     * @param image The image to check.
     * @return the "localUri" key from an image. Or null if there no valid "localUri" key.
     */
    @VisibleForTesting
    static Uri getLocalUri(@NonNull Image image) {
        return getObjectLocalUri(image);
    }

    /**
     * Returns the "localUri" key from a document. Or null if there no valid "localUri" key.
     *
     * @param document The document to check.
     * @return the "localUri" key from a document. Or null if there no valid "localUri" key.
     */
    @VisibleForTesting
    static Uri getLocalUri(@NonNull Document document) {
        return getObjectLocalUri(document);
    }

    /**
     * Returns the "localUri" key from an ooi. Or null if there no valid "localUri" key.
     *
     * @param idObject The ooi (or idObject) to check.
     * @return the "localUri" key from an ooi. Or null if there no valid "localUri" key.
     */
    @VisibleForTesting
    private static Uri getObjectLocalUri(@NonNull IdObject idObject) {
        final String localUri = (String) idObject.get("localUri");
        return (localUri != null) ? Uri.parse(localUri) : null;
    }

    /**
     * Sets the "localUri" on an image builder and returns a pre-populated builder instance.
     *
     * @param imageBuilder An image builder.
     * @param localUri     A String representation of a local uri.
     * @return A pre-populated builder instance.
     */
    @VisibleForTesting
    static Image.Builder setLocalUri(@NonNull Image.Builder imageBuilder, @Nullable String localUri) {
        setObjectLocalUri(imageBuilder, localUri);
        return imageBuilder;
    }

    /**
     * Sets the "localUri" on a document builder and returns a pre-populated builder instance.
     *
     * @param documentBuilder A document builder.
     * @param localUri        A String representation of a local uri.
     * @return A pre-populated builder instance.
     */
    @VisibleForTesting
    static Document.Builder setLocalUri(@NonNull Document.Builder documentBuilder, @Nullable String localUri) {
        setObjectLocalUri(documentBuilder, localUri);
        return documentBuilder;
    }

    /**
     * Set local uri to null
     *
     * @param imageBuilder An image builder.
     * @return A pre-populated builder instance.
     */
    @VisibleForTesting
    static Image.Builder resetLocalUri(@NonNull Image.Builder imageBuilder) {
        setObjectLocalUri(imageBuilder, null);
        return imageBuilder;
    }


    /**
     * Set local uri to null
     *
     * @param documentBuilder A document builder.
     * @return A pre-populated builder instance.
     */
    static Document.Builder resetLocalUri(@NonNull Document.Builder documentBuilder) {
        setObjectLocalUri(documentBuilder, null);
        return documentBuilder;
    }

    /**
     * Sets the "localUri" on an IdObject base builder and returns a pre-populated builder instance.
     *
     * @param baseBuilder An IdObject base builder instance.
     * @param localUri    A String representation of a local uri.
     * @return A pre-populated builder instance.
     */
    @VisibleForTesting
    private static IdObject.BaseBuilder<?, ?> setObjectLocalUri(@NonNull IdObject.BaseBuilder<?, ?> baseBuilder, @Nullable String localUri) {
        return baseBuilder.set("localUri", localUri);
    }

    /**
     * Returns the "parentId" key from an image. Or null if there no valid "parentId" key.
     *
     * @param image The image to check.
     * @return the "parentId" key from an image. Or null if there no valid "parentId" key.
     */
    @VisibleForTesting
    static String getParentId(@Nullable Image image) {
        return getObjectParentId(image);
    }

    /**
     * Returns the "parentId" key from a document. Or null if there no valid "parentId" key.
     *
     * @param document The document to check.
     * @return the "parentId" key from a document. Or null if there no valid "parentId" key.
     */
    @VisibleForTesting
    static String getParentId(@Nullable Document document) {
        return getObjectParentId(document);
    }

    /**
     * Returns the "parentId" key from an ooi. Or null if there no valid "parentId" key.
     *
     * @param idObject The ooi (or idObject) to check.
     * @return the "parentId" key from an ooi. Or null if there no valid "parentId" key.
     */
    @VisibleForTesting
    private static String getObjectParentId(@Nullable IdObject idObject) {
        return (String) idObject.get("parentId");
    }

    /**
     * Sets the "parentId" on an image builder and returns a pre-populated builder instance.
     *
     * @param imageBuilder An image builder.
     * @param parentId     A String representation of a parent id.
     * @return A pre-populated builder instance.
     */
    @VisibleForTesting
    static Image.Builder setParentId(@NonNull Image.Builder imageBuilder, @Nullable String parentId) {
        setObjectParentId(imageBuilder, parentId);
        return imageBuilder;
    }

    /**
     * Sets the "parentId" on a document builder and returns a pre-populated builder instance.
     *
     * @param documentBuilder A document builder.
     * @param parentId        A String representation of a parent id.
     * @return A pre-populated builder instance.
     */
    @VisibleForTesting
    static Document.Builder setParentId(@NonNull Document.Builder documentBuilder, @Nullable String parentId) {
        setObjectParentId(documentBuilder, parentId);
        return documentBuilder;
    }

    /**
     * Sets the "parentId" on an IdObject base builder and returns a pre-populated builder instance.
     *
     * @param baseBuilder An IdObject base builder instance.
     * @param parentId    A String representation of a parent id.
     * @return A pre-populated builder instance.
     */
    @VisibleForTesting
    private static IdObject.BaseBuilder<?, ?> setObjectParentId(@NonNull IdObject.BaseBuilder<?, ?> baseBuilder, @Nullable String parentId) {
        return baseBuilder.set("parentId", parentId);
    }

    /**
     * Checks if the offlineMap is valid and contains a locale id.
     *
     * @param offlineMap The offlineMap to check.
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable OfflineMap offlineMap) {
        // The local id check runs after the null check, since getLocalId throws on null.
        return offlineMap != null && getLocalId(offlineMap) != null && offlineMap.isValid();
    }

    /**
     * Whether the given basket can be synced to the server.
     *
     * @param basket The basket to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Basket basket) {
        return basket != null && getLocalId(basket) != null && basket.isValid();
    }

    /**
     * Whether the given comment can be synced to the server.
     *
     * @param comment The comment to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Comment comment) {
        if (comment == null || getLocalId(comment) == null) {
            return false;
        }

        String text = (comment.getTexts() != null) ? comment.getTexts().getLong() : null;

        // A comment needs at least one of a positive rating, non-empty long text or one or more
        // images. Its target from getFor() must also be valid.
        return comment.isValid()
               && comment.getFor().isValid()
               && ((comment.getAssessment() != null && comment.getAssessment() > 0.0)
                   || (text != null && text.length() > 0)
                   || (comment.getImages().size() > 0));
    }

    /**
     * Whether the given condition can be synced to the server.
     *
     * @param condition The condition to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Condition condition) {
        return condition != null && getLocalId(condition) != null && condition.isValid();
    }

    /**
     * Whether the given poi can be synced to the server.
     *
     * @param poi The poi to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Poi poi) {
        return poi != null && getLocalId(poi) != null && poi.isValid();
    }

    /**
     * Whether the given gastronomy can be synced to the server.
     *
     * @param gastronomy The gastronomy to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Gastronomy gastronomy) {
        return gastronomy != null && getLocalId(gastronomy) != null && gastronomy.isValid();
    }

    /**
     * Whether the given tour can be synced to the server.
     *
     * @param tour The tour to check.
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Tour tour) {
        // A tour is rejected when either its own metrics length or its path summary length is
        // zero, so both values must be present and positive.
        return tour != null
               && getLocalId(tour) != null
               && tour.isValid()
               && tour.getMetrics() != null
               && tour.getMetrics().getLength() > 0
               && tour.getPath() != null
               && !tour.getPath().isEmpty()
               && tour.getPath().getMeta() != null
               && tour.getPath().getMeta().getSummary() != null
               && tour.getPath().getMeta().getSummary().getLength() > 0.0;
    }

    /**
     * Whether the given track can be synced to the server.
     *
     * @param track The track to check.
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Track track) {
        return track != null
               && getLocalId(track) != null
               && track.isValid()
               && track.getMetrics() != null
               && track.getMetrics().getLength() > 0
               && track.getPath() != null
               && !track.getPath().isEmpty()
               && track.getPath().getMeta() != null
               && track.getPath().getMeta().getSummary() != null
               && track.getPath().getMeta().getSummary().getLength() > 0.0;
    }

    /**
     * Whether the given facility can be synced to the server.
     *
     * @param facility The facility to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Facility facility) {
        return facility != null && getLocalId(facility) != null && facility.isValid();
    }

    /**
     * Whether the given task can be synced to the server.
     *
     * @param task The task to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    public static boolean isSyncable(@Nullable Task task) {
        if (task == null || getLocalId(task) == null) {
            return false;
        }

        String text = (task.getTexts() != null) ? task.getTexts().getLong() : null;

        // A task has no rating, so only text or images count toward its content.
        return task.isValid()
               && task.getFor().isValid()
               && ((text != null && text.length() > 0)
                   || (task.getImages().size() > 0));
    }

    /**
     * Whether the given user can be synced to the server.
     *
     * @param user The user to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    static boolean isSyncable(@Nullable User user) {
        // Only the user entry with the default profile local id is syncable; any other local user
        // is refused.
        return user != null && getLocalId(user) != null
               && getLocalId(user).equals(UserProfileRepository.userProfileDefaultLocalId())
               && user.isValid();
    }

    /**
     * Whether the given image can be synced to the server.
     *
     * @param image The image to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    static boolean isSyncable(@Nullable Image image) {
        // An image or document without a parent id is held back, because it has nothing to attach
        // to yet.
        return image != null && getLocalId(image) != null && getParentId(image) != null && image.isValid();
    }

    /**
     * Whether the given document can be synced to the server.
     *
     * @param document The document to check
     * @return true if it is syncable.
     */
    @VisibleForTesting
    static boolean isSyncable(@Nullable Document document) {
        return document != null && getLocalId(document) != null && getParentId(document) != null && document.isValid();
    }

    /**
     * Creates an JsonNode to upload the given tour to the backend.
     *
     * @param tour A valid tour.
     * @return an JsonNode upload version of the given tour
     */
    public static ObjectNode asUploadJson(@NonNull Tour tour) {
        TourPath path = tour.getPath();
        // An unmodified path is dropped from the upload, so the backend keeps its stored geometry;
        // a modified path or no path at all is sent as it is.
        return asUploadJson((path != null && !path.isModified()) ? (Object) tour.newBuilder().path(null).build() : (Object) tour);
    }

    /**
     * Creates an JsonNode to upload the given track to the backend.
     *
     * @param track A valid track.
     * @return an JsonNode upload version of the given track
     */
    public static ObjectNode asUploadJson(@NonNull Track track) {
        TourPath path = track.getPath();
        return asUploadJson((path != null && !path.isModified()) ? (Object) track.newBuilder().path(null).build() : (Object) track);
    }

    @VisibleForTesting
    static ObjectNode asUploadJson(Object object) {
        ObjectNode json = ObjectMappers.getSharedMapper().convertValue(object, ObjectNode.class);
        applyUploadFormat(json);
        return json;
    }

    private static void applyUploadFormat(JsonNode json) {
        Set<String> whiteListedKeys = new HashSet<>();
        // Arrays under these keys are left as they are, so geometry and translation arrays are
        // never padded with null.
        whiteListedKeys.add("geoJson");
        whiteListedKeys.add("track");
        whiteListedKeys.add("path");
        whiteListedKeys.add("translations");
        applyUploadFormat(json, whiteListedKeys);
    }

    private static void applyUploadFormat(JsonNode json, Set<String> whiteListedKeys) {
        fillEmptyArraysWithNull(json, whiteListedKeys);
    }

    private static void fillEmptyArraysWithNull(JsonNode json, Set<String> whiteListedKeys) {
        if (json.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = json.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();

                // This check tests the parent, which is always an object at this point, so it
                // never skips; non-container values simply fall through the recursion without
                // change.
                if (!json.isObject() && !json.isArray()) {
                    continue;
                }

                if (whiteListedKeys.contains(entry.getKey())) {
                    continue;
                }

                fillEmptyArraysWithNull(entry.getValue(), whiteListedKeys);
            }
        } else if (json.isArray()) {
            ArrayNode array = (ArrayNode) json;

            // adds null to empty array or search for empty arrays in objects and arrays.
            if (array.size() == 0) {
                // An empty array becomes [null]; for example "images": [] is uploaded as "images":
                // [null].
                array.addNull();
            } else {
                for (JsonNode arrayChild : array) {
                    if (arrayChild.isObject() || arrayChild.isArray()) {
                        fillEmptyArraysWithNull(arrayChild, whiteListedKeys);
                    }
                }
            }
        }
    }

    /**
     * Prepare path for upload. Segments without a valid geoJson or point will be not uploaded.
     *
     * @param path The tour-path.
     * @return null or the updated tour-path.
     */
    @VisibleForTesting
    static TourPath preparePathForUpload(@NonNull Context context, @Nullable TourPath path) {
        if (path == null) {
            return null;
        }

        if (path.getMeta() != null && path.getMeta().getOriginalTourId() != null) {
            String tourId = path.getMeta().getOriginalTourId();

            if (isLocalId(tourId)) {
                // If the id cannot be mapped, the result is null or not exactly one element, and
                // originalTourId is cleared.
                List<String> mappedTourIds = RepositoryManager.instance(context).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(tourId));
                String mappedTourId = (mappedTourIds != null && mappedTourIds.size() == 1) ? mappedTourIds.get(0) : null;

                // Replace the originalTourId with the mappedTourId. If it or
                // the mappedTourIds are null, this will also remove the
                // originalTourId.
                TourPath.Meta pathMeta = path.getMeta().newBuilder().originalTourId(mappedTourId).build();
                path = path.newBuilder().meta(pathMeta).build();
            }
        }

        List<Segment> segments = CollectionUtils.safeCopy(path.getSegments());
        Map<String, Segment> localSegments = new LinkedHashMap<>();
        Set<String> localOoiIds = new HashSet<>();

        // Find local ooi ids.
        for (Segment segment : segments) {
            if (segment.getMeta() != null && segment.getMeta().getOoi() != null) {
                IdObject ooi = segment.getMeta().getOoi();
                if (isLocalId(ooi.getId())) {
                    // Segments are keyed by segment id, so every segment that points at the same
                    // local ooi is kept.
                    localSegments.put(segment.getId(), segment);
                    localOoiIds.add(ooi.getId());
                }
            }
        }

        // Map local ooi ids to backend ooi ids and only reset if necessary.
        if (!localSegments.isEmpty()) {
            Map<String, String> mapping = RepositoryManager.instance(context).mapLocalIdsToBackendIds(localOoiIds);
            for (Map.Entry<String, Segment> entry : localSegments.entrySet()) {
                Segment segment = entry.getValue();
                String ooiId = segment.getMeta().getOoi().getId();
                String backendId = mapping.get(ooiId);
                if (mapping.containsKey(ooiId) && segment.getMeta() != null && segment.getMeta().getOoi() != null) {
                    IdObject backendOoi = null;
                    // With no backend id the ooi reference is removed from the segment and not
                    // left pointing at a local id.
                    if (backendId != null) {
                        backendOoi = segment.getMeta().getOoi()
                            .newBuilder()
                            .id(backendId)
                            .set("localId", null)
                            .build();
                    }

                    segment = segment.newBuilder()
                        .meta(segment.getMeta().newBuilder().ooi(backendOoi).build())
                        .build();

                    localSegments.put(entry.getKey(), segment);
                }
            }
        }

        Map<String, Segment> updatedSegments = new LinkedHashMap<>();

        for (Segment updatedSegment : localSegments.values()) {
            // The map is now keyed by segment id so the loop below can match segments by their
            // position in the path.
            updatedSegments.put(updatedSegment.getId(), updatedSegment);
        }

        Set<Segment> invalidSegments = new HashSet<>();

        for (int index = 0; index < segments.size(); index++) {
            Segment segment = segments.get(index);

            Segment updatedSegment = updatedSegments.get(segment.getId());
            if (updatedSegment != null) {
                // Indices refer to the original segment list. That holds because replace keeps the
                // count the same, and removals run only after this loop.
                path = path.newBuilder().replace(index, updatedSegment).build();
                segment = updatedSegment;
            }

            GeoJsonFeatureCollection main = segment.getMain();
            if (main == null || main.isEmpty()) {
                ApiLocation point = segment.getPoint();
                if (point != null && point.isValid()) {
                    // Use the segments point as the main location.
                    path = path.newBuilder()
                        .replace(index, segment.newBuilder()
                            .from(LineString.builder().coordinates(CollectionUtils.wrap(point)).build())
                            .build())
                        .build();
                } else {
                    // A segment with neither geometry nor a valid point cannot be placed, so it is
                    // collected for removal.
                    invalidSegments.add(segments.get(index));
                }
            }
        }

        // Remove invalid segments.
        for (int index = segments.size() - 1; index >= 0; index--) {
            // Removal runs from the last index down, so the original indices still match the
            // path while it shrinks.
            if (invalidSegments.contains(segments.get(index))) {
                path = path.newBuilder().remove(index).build();
            }
        }

        return path;
    }

    /**
     * Synchronize the given upload request with the backend if update or updateBackground are specified.
     *
     * @param context         The context.
     * @param repository      The repository to sync.
     * @param cachingOptions  The caching options.
     */
    @VisibleForTesting
    static void evaluateCachingOptionsAndSync(@NonNull Context context,
                                              @NonNull Repository<?> repository,
                                              @Nullable CachingOptions cachingOptions) {
        List<Repository<?>> repositories = new ArrayList<>();
        repositories.add(repository);

        evaluateCachingOptionsAndSync(context, repositories, cachingOptions);
    }

    /**
     * Synchronize the given upload request with the backend if update or updateBackground are specified.
     *
     * @param context         The context.
     * @param repositories    The repositories to sync.
     * @param cachingOptions  The caching options.
     */
    @VisibleForTesting
    static void evaluateCachingOptionsAndSync(@NonNull Context context,
                                              @NonNull Collection<Repository<?>> repositories,
                                              @Nullable CachingOptions cachingOptions) {
        // A missing caching option or USE_CACHED_VALUE never syncs; the callers read the local
        // data as it is.
        if (cachingOptions == null || cachingOptions.getPolicy() == CachingOptions.Policy.USE_CACHED_VALUE) {
            return;
        }

        if (cachingOptions.getUpdateCallback() != null) {
            Log.e(Repository.class.getName(), "Repository data-loading does not support cachingOptions.updateCallback");
        }

        // Manually evaluate the maxStale value of all repositories.
        List<Repository.Type> repositoriesToSync = new ArrayList<>();
        for (Repository<?> repository : repositories) {
            String lastSyncTimestamp = repository.getSyncEngine().getTimestamp(SyncEngine.SyncTimestamp.LAST_SYNC_WITH_SERVER);
            // Without any last sync timestamp the age is counted from the epoch, so the repository
            // is always stale and always synced.
            long lastModifiedMillis = (lastSyncTimestamp != null) ? TimestampUtils.millisFromIso8601Timestamp(lastSyncTimestamp) : 0;
            // For example a last sync 120 s ago with maxStale 60 gives staleSec 120, so that
            // repository is synced.
            int staleSec = (int) ((System.currentTimeMillis() - lastModifiedMillis) / 1000);
            if (staleSec > cachingOptions.getMaxStale()) {
                repositoriesToSync.add(repository.getType());
            }
        }

        RepositoryManager repositoryManager = RepositoryManager.instance(context);

        switch (cachingOptions.getPolicy()) {
            case UPDATE:
            case DONT_CACHE:
                // UPDATE and DONT_CACHE block the caller until every stale repository is done, a
                // sync error stops the run, or 60 seconds pass.
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                final RepositoryManager.SyncStatusListener syncStatusListener = new RepositoryManager.SyncStatusListener() {
                    @Override
                    public void onStatusChanged(@NonNull SyncAuthority syncAuthority, @Nullable SyncStatus syncStatus) {
                        final List<Repository.Type> doneRepositories = (syncStatus != null) ? syncStatus.getDoneRepositories() : null;
                        // If no repository is stale the list is empty, containsAll is true on the
                        // first status, and the wait ends right away.
                        if (doneRepositories != null && doneRepositories.containsAll(repositoriesToSync)) {
                            repositoryManager.unregisterSyncStatusListener(this);
                            countDownLatch.countDown();
                        } else {
                            // TODO: Collect SyncErrors in the listener, iterate over
                            //  the sync meta repository and add the errors to the
                            //  returned SyncError chain instead of taking the current
                            //  SyncError.

                            // Unknown error, sync is stopped. Unlock call.
                            if (syncStatus != null && !syncStatus.isRunning() && syncStatus.getSyncError() != null) {
                                repositoryManager.unregisterSyncStatusListener(this);
                                countDownLatch.countDown();
                            }
                        }
                    }
                };
                repositoryManager.registerSyncStatusListener(syncStatusListener);

                // The listener is registered before the request so that a status arriving quickly
                // is not missed.
                repositoryManager.requestSync(repositoriesToSync);

                try {
                    // The timeout result is ignored, so the caller goes on with whatever data is
                    // local once 60 seconds have passed.
                    countDownLatch.await(60000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                } finally {
                    repositoryManager.unregisterSyncStatusListener(syncStatusListener);
                }

                break;
            case UPDATE_BACKGROUND:
                // UPDATE_BACKGROUND starts the sync and returns at once without waiting.
                repositoryManager.requestSync(repositoriesToSync);

                break;
            default:
                break;
        }
    }
}
