package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class containing convenience methods.
 */
public class Utils {

    //A round trip tour ends less than 150 meters from the starting point
    public static final int MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR = 150;

    //One way tours ends more than 1000 meters from the starting point
    public static final int MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR = 1000;

    /**
     * SDK instance used for requests and for the application context.
     */
    private final OAX mOA;

    Utils(OAX oa) {
        mOA = oa;
    }

    /**
     * Loads a sharing link for the specified object.
     * The local id is mapped to the backend id first.
     *
     * @param id The local object id
     * @return Request emitting the sharing link
     */
    public BaseRequest<ShareableObject> loadSharingLink(final String id) {
        return new ChainedRequest<String, ShareableObject>(mOA.util().block(new Block<String>() {
            @Override
            public String get() {
                // The request fails with a null id unless exactly one backend id comes back for
                // the single local id.
                List<String> backendResult = RepositoryManager.instance(mOA.getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                return backendResult != null && backendResult.size() == 1 ? backendResult.get(0) : null;
            }
        })) {
            @Override
            public BaseRequest<ShareableObject> with(final String param) {
                return mOA.communityX().share().link(param);
            }
        };
    }

    /**
     * Checks whether a sharing link can be generated for the specified object.
     *
     * @param ooi The specified object
     * @return Whether a sharing link could be generated
     */
    public boolean isShareable(OoiDetailed ooi) {
        // Facilities are never shareable, and neither is owned content that still has only a local
        // id.
        return !isUnsyncedContent(ooi) && ooi.getType() != OoiType.FACILITY;
    }

    /**
     * Checks whether the specified object is unsynced.
     *
     * @param ooi The specified object
     * @return Whether the object is unsynced
     */
    public boolean isUnsyncedContent(OoiDetailed ooi) {
        // Unsynced means the backend id is still a local id and the object belongs to the user.
        return SyncUtils.isLocalId(SyncUtils.getBackendId(ooi)) && isOwnedContent(ooi);
    }

    /**
     * Checks whether the specified content type is user content.
     *
     * @param type The repository type
     * @return true if the repository is a user content type, otherwise false
     */
    public boolean isOwnContentRepositoryType(Repository.Type type) {
        if (type == null) {
            return false;
        }

        switch (type) {
            case BASKETS:
            case COMMENTS:
            case CONDITIONS:
            case GASTRONOMIES:
            case FACILITIES:
            case IMAGES:
            case POIS:
            case TASKS:
            case TOURS:
            case TRACKS:
            case USER_PROFILE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if the specified object is owned by the user.
     *
     * @param ooi The specified object
     * @return whether the user owns the object
     */
    public boolean isOwnedContent(OoiDetailed ooi) {
        // A type derived from the id is checked first; otherwise every owned-content repository is
        // searched for the backend id.
        if (isOwnContentRepositoryType(Repository.Type.fromId(ooi.getId()))) {
            return true;
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(mOA.getContext());
        final String backendId = SyncUtils.getBackendId(ooi);

        return repositoryManager.getBaskets().hasId(backendId) ||
                repositoryManager.getComments().hasId(backendId) ||
                repositoryManager.getConditions().hasId(backendId) ||
                repositoryManager.getGastronomies().hasId(backendId) ||
                repositoryManager.getFacilities().hasId(backendId) ||
                repositoryManager.getImages().hasId(backendId) ||
                repositoryManager.getPois().hasId(backendId) ||
                repositoryManager.getTasks().hasId(backendId) ||
                repositoryManager.getTours().hasId(backendId) ||
                repositoryManager.getTracks().hasId(backendId) ||
                repositoryManager.getUserProfile().hasId(backendId);
    }

    /**
     * Generates tags for an object, e.g. if it's a one way or a round trip tour.
     *
     * @param context App context
     * @param ooi     The specified object
     * @return List of generated tags
     */
    public static List<Tag> generateTagsFor(Context context, OoiDetailed ooi) {
        List<Tag> tags = new ArrayList<>();
        if (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK) {
            TourPath tourPath = extractTourPath(ooi);
            if (tourPath == null) {
                return tags;
            }

            List<ApiLocation> apiLocations = tourPath.asGeoJson().joinedCoordinates();
            // At least two coordinates and a summary are needed to compare start and end and to
            // read the length.
            if (apiLocations.size() < 2 || tourPath.getMeta() == null || tourPath.getMeta().getSummary() == null) {
                return tags;
            }

            // Straight-line distance in meters between the first and last point of the path.
            float difference = apiLocations.get(0).distanceTo(apiLocations.get(apiLocations.size() - 1));

            // A loop needs start and end closer than 150 m and a total length over 300, so a very
            // short path is not tagged as a loop. Distances from 150 to 1000 m get no tag.
            if (difference < MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR && tourPath.getMeta().getSummary().getLength() > 300) {
                tags.add(Tag.builder().name("loopTour")
                        .title(context.getString(AppResources.StringResources.LOOP_TOUR_TITLE))
                        .build());
            } else if (difference > MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR) {
                tags.add(Tag.builder().name("oneWayTour")
                        .title(context.getString(AppResources.StringResources.ONE_WAY_TOUR_TITLE))
                        .build());
            }
        }

        return tags;
    }

    /**
     * Get the {@link TourPath} from an object.
     *
     * @param ooi The object that has a {@link TourPath}
     * @return The supplied TourPath or null
     */
    public static TourPath extractTourPath(OoiDetailed ooi) {
        // Any object that is not a TOUR is cast to Track, so callers must pass a tour or a track.
        return ooi.getType() == OoiType.TOUR ? ((Tour) ooi).getPath() : ((Track) ooi).getPath();
    }

    /**
     * Get the backend id from the supplied {@code userProfile}.
     *
     * @param userProfile The user object
     * @return The object backend id or null
     */
    public static String getBackendId(User userProfile) {
        return userProfile != null ? SyncUtils.getObjectBackendId(userProfile) : null;
    }

}
