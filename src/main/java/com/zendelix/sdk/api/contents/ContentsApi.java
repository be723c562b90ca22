/*
 * Loads content objects by id and returns them as request objects that run later. Each typed load
 * method ends in one list-based loadIntern. loadIntern first asks an optional data source taken
 * from the configuration, then sends any ids it did not supply to RemoteDataSource.
 * RemoteDataSource reads an ObjectCache from the caching options, keeps only the numeric ids still
 * missing, splits them into blocks and issues one GET per block under the contents path. It then
 * merges the cached and fetched objects back into the caller's id order. Single-id methods wrap
 * the id in a list and unwrap one result, and list methods wrap the same pipeline in a pager that
 * re-runs it for each page of ids.
 */
package com.zendelix.sdk.api.contents;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.ObjectCache;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.Constants;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.contents.availability.AvailabilityApi;
import com.zendelix.sdk.api.contents.related.RelatedApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Request;

/**
 * ContentsModule implemented on top of BaseApi. The one-argument overloads pass null caching
 * options. The typed overloads fix a DisplayOption, an OoiType and a result class, and the generic
 * Ooi overloads leave the type open or take it from the caller. All of them end in loadIntern.
 */
public class ContentsApi
        extends BaseApi
        implements ContentsModule
{
    /**
     * The default data source for {@link ContentsApi}. Uses {@link ObjectCache} for
     * local storage if necessary.
     *
     * @hide
     */
    public class RemoteDataSource
            implements ContentsModule.DataSource
    {
        /**
         * Returns a two-stage request. The first stage reads whatever the ObjectCache in
         * cachingOptions holds for ids, and the second fetches only the ids the cache did not
         * supply. The dataSource argument is never read, so callers here pass null. With no
         * caching options, or options that carry no cache, the first stage yields an empty list
         * and every numeric id is fetched.
         */
        @Override
        public <T extends OoiSnippet> BaseRequest<List<T>> load(
                @Nullable ContentsModule.DataSource dataSource,
                @NonNull final List<String> ids,
                @Nullable final DisplayOption displayOption,
                @Nullable final OoiType type,
                @NonNull final Class<T> classType,
                @Nullable final CachingOptions cachingOptions)
        {
            // "dataSource" is ignored

            ObjectCache objectCache = null;

            // A null cachingOptions leaves objectCache null, which selects the empty first stage
            // below.
            if (cachingOptions != null) {
                objectCache = cachingOptions.getObjectCache();
            }

            // Both branches build a request of List<T>, so the chain after them does not need to
            // know whether a cache was involved.
            BaseRequest<List<T>> cacheRequest;

            if (objectCache != null) {
                // The lambda may only capture effectively final locals, and objectCache is
                // assigned twice above, so a final copy is captured instead.
                final ObjectCache cache = objectCache; // compiler wants that
                // cache.load is not called on this line. It runs whenever createBlockRequest
                // invokes the supplied lambda, with the same ids, display option and caching
                // options the caller gave.
                cacheRequest = createBlockRequest(() -> cache.load(ids, displayOption, cachingOptions));
            } else {
                // An already-resolved empty list keeps the chain the same shape as in the cached
                // case. Every requested id then counts as missing in the next stage.
                cacheRequest = RequestFactory.createResultRequest(Collections.emptyList());
            }

            // ChainedOptionalRequest passes the result of cacheRequest to with, and the request
            // that with returns becomes the result of the whole load.
            return new ChainedOptionalRequest<List<T>, List<T>>(cacheRequest)
            {
                // cachedObjects may be null. It is handled like an empty cache result, so all ids
                // are treated as missing.
                @Override
                public BaseRequest<List<T>> with(@Nullable List<T> cachedObjects)
                {
                    // From which ids do we need results?
                    final Set<String> alreadyLoadedIds = cachedObjects != null ? CollectionUtils.asIdSet(cachedObjects) : new HashSet<String>();
                    // Removes the ids the cache returned from the requested ids, with true as the
                    // third argument of subtraction, unlike the two-argument call in loadIntern.
                    // Because the result is a Set, repeated ids collapse. Example: ids [10, 20,
                    // 30] with 20 cached gives missing {10, 30}.
                    final Set<String> missingIds = CollectionUtils.subtraction(ids, alreadyLoadedIds, true);

                    // missingIds is copied into a list before blocking. The set's iteration order
                    // becomes the id order inside the request URLs, which the final sort below
                    // does not depend on.
                    final List<List<String>> blocks = prepareIdListBlocks(new ArrayList<>(missingIds), displayOption);

                    // One HTTP request is built per block, and all of them are handed together to
                    // createBaseRequest.
                    final List<Request> requests = new ArrayList<>();
                    for (List<String> block : blocks) {
                        // The block's ids become one comma-separated path segment. For example,
                        // the block [10, 30] becomes "10,30".
                        final String idList = UriBuilder.joinTokens(",", block);
                        requests.add(createOoisRequest(idList, displayOption, type));
                    }

                    // The type reference tells the response reader to expect
                    // Response<ContentsAnswer<T>, T> with T resolved to classType. The caching
                    // options are passed on to createBaseRequest unchanged.
                    final BaseRequest<List<T>> request = createBaseRequest(requests, new ResponseContentAnswerTypeReference<>(classType), cachingOptions);

                    // The transform receives the objects fetched for all blocks and combines them
                    // with the cached objects captured from the enclosing with call.
                    return new TransformRequest<List<T>, List<T>>(request)
                    {
                        @Override
                        public List<T> to(@Nullable List<T> objects)
                        {
                            // A new list is built, so neither the cached list nor the fetched list
                            // is changed.
                            final List<T> combined = new ArrayList<>();

                            // Either input may be null. A null list contributes no objects, so a
                            // missing cache result or a missing fetch result still yields the
                            // other half.
                            if (cachedObjects != null) {
                                combined.addAll(cachedObjects);
                            }

                            if (objects != null) {
                                combined.addAll(objects);
                            }

                            // Sort as in ids
                            final List<String> idsOrder = ids;
                            // Orders the merged list by each object's first position in ids.
                            // Example: ids [30, 10, 20], cached [10] and fetched [20, 30] give
                            // [30, 10, 20]. An object whose id is not in ids gets index -1 and
                            // sorts ahead of all requested ones. Collections.sort is stable, so
                            // such objects keep their relative order.
                            Collections.sort(combined, (o1, o2) -> Integer.compare(idsOrder.indexOf(o1.getId()), idsOrder.indexOf(o2.getId())));

                            return combined;
                        }
                    };
                }
            };
        }

        /**
         * Returns null, so this source supplies no related-content data source of its own.
         */
        @Override
        public ContentsModule.RelatedModule.DataSource getRelatedDataSource()
        {
            return null;
        }

        /**
         * Drops non-numeric ids and cuts the rest into the blocks that load turns into one request
         * each. It is final, so subclasses of RemoteDataSource cannot change the blocking.
         */
        protected final List<List<String>> prepareIdListBlocks(List<String> ids, DisplayOption displayOption)
        {
            List<String> numericIds = new ArrayList<>();

            // String.matches must match the whole id, so "123" passes while "12a", "-5" and the
            // empty string are dropped. A dropped id is never requested remotely and can appear in
            // the result only if the cache returned it.
            for (String id : ids) {
                // Only numeric ids are requested
                if (id.matches("[0-9]+")) {
                    numericIds.add(id);
                }
            }

            // The block size comes from Constants.ooiRequestBlockSize for this display option, so
            // snippet and verbose loads may be split differently. If no id was numeric, an empty
            // list goes to splitBy.
            return CollectionUtils.splitBy(numericIds, Constants.ooiRequestBlockSize(displayOption));
        }

        /**
         * Builds the GET for one block from the contents path, the type's raw value as an extra
         * segment when a type is set, the comma-joined ids, and a display query parameter.
         * displayOption must be non-null here because its raw value is read without a check.
         */
        private Request createOoisRequest(String idList, DisplayOption displayOption, OoiType type)
        {
            UriBuilder builder = getBaseUriBuilder().appendPath("contents");
            // With a null type, as in the generic Ooi loads, the id list follows the contents
            // segment directly.
            if (type != null) {
                builder.appendPath(type.mRawValue);
            }
            return createHttpGet(builder.appendPath(idList)
                    .appendQueryParameter("display", displayOption.mRawValue));
        }
    }

    /**
     * A {@link TypeReference} for a {@link Response} of a {@link ContentsAnswer}
     * of the given type, using the provided class.
     *
     * @param <T> The collection member type
     * @hide
     */
    public static class ResponseContentAnswerTypeReference<T>
            extends TypeReference<Response<ContentsAnswer<T>, T>>
    {
        /**
         * The fully resolved type that getType returns. It is used in place of the type
         * TypeReference captures from its generic superclass, where T would remain an unresolved
         * type variable.
         */
        private final JavaType mType;

        /**
         * classType is required because T is erased at runtime. It is the only source of the
         * concrete element type used in both type positions below.
         */
        public ResponseContentAnswerTypeReference(@NonNull Class<T> classType)
        {
            super();

            // Raw class literals are used because a class literal cannot carry type arguments. The
            // arguments are attached by constructParametricType below.
            final Class<ContentsAnswer> responseType = ContentsAnswer.class;
            final Class<Response> restCallType = Response.class;

            final TypeFactory factory = TypeFactory.defaultInstance();
            // Builds the outer Response type with two parameters: ContentsAnswer parameterised
            // with classType, and classType itself. For Tour.class this yields
            // Response<ContentsAnswer<Tour>, Tour>.
            mType = factory.constructParametricType(restCallType, factory.constructParametricType(responseType, factory.constructType(classType)),
                    factory.constructType(classType));
        }

        /**
         * Jackson's JavaType implements java.lang.reflect.Type, so the constructed type can be
         * returned here directly.
         */
        @Override
        public Type getType()
        {
            return mType;
        }
    }

    /**
     * Created once per API instance and shared by every load. loadIntern uses it both as the
     * fallback passed to an external data source and as the loader when none is configured.
     */
    private final ContentsModule.DataSource mRemoteContentsDataSource;

    /**
     * RemoteDataSource is an inner class, so it is created only after super returns, and it keeps
     * a reference to this API for its request-building helpers.
     */
    public ContentsApi(@NonNull OABase oa, @NonNull Configuration configuration)
    {
        super(oa, configuration);

        mRemoteContentsDataSource = new RemoteDataSource();
    }

    /**
     * The one-argument overloads from here on forward to their caching overloads with null caching
     * options. They therefore skip the ObjectCache stage, and getDefaultCachingOptions is not
     * consulted on this path.
     */
    @NonNull
    @Override
    public BaseRequest<Tour> loadTour(@NonNull String idOfTour)
    {
        return loadTour(idOfTour, null);
    }

    @NonNull
    @Override
    public BaseRequest<TourSnippet> loadTourSnippet(@NonNull String idOfTour)
    {
        return loadTourSnippet(idOfTour, null);
    }

    /**
     * The list variants return a PageableRequest, while the single-id variants return a
     * BaseRequest of one object. Both still pass null caching options.
     */
    @NonNull
    @Override
    public PageableRequest<Tour> loadTours(@NonNull List<String> idsOfTours)
    {
        return loadTours(idsOfTours, null);
    }

    @NonNull
    @Override
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull List<String> idsOfTours)
    {
        return loadTourSnippets(idsOfTours, null);
    }

    /**
     * Track loads forward the same way and end up requesting OoiType.TRACK with the verbose or
     * snippet display option.
     */
    @NonNull
    @Override
    public BaseRequest<Track> loadTrack(@NonNull String idOfTrack)
    {
        return loadTrack(idOfTrack, null);
    }

    @NonNull
    @Override
    public BaseRequest<TrackSnippet> loadTrackSnippet(@NonNull String idOfTrack)
    {
        return loadTrackSnippet(idOfTrack, null);
    }

    @NonNull
    @Override
    public PageableRequest<Track> loadTracks(@NonNull List<String> idsOfTracks)
    {
        return loadTracks(idsOfTracks, null);
    }

    @NonNull
    @Override
    public PageableRequest<TrackSnippet> loadTrackSnippets(@NonNull List<String> idsOfTracks)
    {
        return loadTrackSnippets(idsOfTracks, null);
    }

    /**
     * Poi loads forward with null caching options to the overloads that use OoiType.POI.
     */
    @NonNull
    @Override
    public BaseRequest<Poi> loadPoi(@NonNull String idOfPoi)
    {
        return loadPoi(idOfPoi, null);
    }

    @NonNull
    @Override
    public BaseRequest<PoiSnippet> loadPoiSnippet(@NonNull String idOfPoi)
    {
        return loadPoiSnippet(idOfPoi, null);
    }

    @NonNull
    @Override
    public PageableRequest<Poi> loadPois(@NonNull List<String> idsOfPois)
    {
        return loadPois(idsOfPois, null);
    }

    @NonNull
    @Override
    public PageableRequest<PoiSnippet> loadPoiSnippets(@NonNull List<String> idsOfPois)
    {
        return loadPoiSnippets(idsOfPois, null);
    }

    /**
     * Gastronomy uses loadGastronomies for its verbose list, while the snippet list keeps the
     * loadGastronomySnippets form. Every variant forwards with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Gastronomy> loadGastronomy(@NonNull String idOfGastronomy)
    {
        return loadGastronomy(idOfGastronomy, null);
    }

    @NonNull
    @Override
    public BaseRequest<GastronomySnippet> loadGastronomySnippet(@NonNull String idOfGastronomy)
    {
        return loadGastronomySnippet(idOfGastronomy, null);
    }

    @NonNull
    @Override
    public PageableRequest<Gastronomy> loadGastronomies(@NonNull List<String> idsOfGastronomies)
    {
        return loadGastronomies(idsOfGastronomies, null);
    }

    @NonNull
    @Override
    public PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull List<String> idsOfGastronomies)
    {
        return loadGastronomySnippets(idsOfGastronomies, null);
    }

    /**
     * Webcam loads forward to the OoiType.WEBCAM overloads without caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Webcam> loadWebcam(@NonNull String idOfWebcam)
    {
        return loadWebcam(idOfWebcam, null);
    }

    @NonNull
    @Override
    public BaseRequest<WebcamSnippet> loadWebcamSnippet(@NonNull String idOfWebcam)
    {
        return loadWebcamSnippet(idOfWebcam, null);
    }

    @NonNull
    @Override
    public PageableRequest<Webcam> loadWebcams(@NonNull List<String> idsOfWebcams)
    {
        return loadWebcams(idsOfWebcams, null);
    }

    @NonNull
    @Override
    public PageableRequest<WebcamSnippet> loadWebcamSnippets(@NonNull List<String> idsOfWebcams)
    {
        return loadWebcamSnippets(idsOfWebcams, null);
    }

    /**
     * Region loads forward to the OoiType.REGION overloads, again with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Region> loadRegion(@NonNull String idOfRegion)
    {
        return loadRegion(idOfRegion, null);
    }

    @NonNull
    @Override
    public BaseRequest<RegionSnippet> loadRegionSnippet(@NonNull String idOfRegion)
    {
        return loadRegionSnippet(idOfRegion, null);
    }

    @NonNull
    @Override
    public PageableRequest<Region> loadRegions(@NonNull List<String> idsOfRegions)
    {
        return loadRegions(idsOfRegions, null);
    }

    @NonNull
    @Override
    public PageableRequest<RegionSnippet> loadRegionSnippets(@NonNull List<String> idsOfRegions)
    {
        return loadRegionSnippets(idsOfRegions, null);
    }

    /**
     * Avalanche report loads reach OoiType.AVALANCHE_REPORT through the caching overloads, with
     * null options.
     */
    @NonNull
    @Override
    public BaseRequest<AvalancheReport> loadAvalancheReport(@NonNull String idOfAvalancheReport)
    {
        return loadAvalancheReport(idOfAvalancheReport, null);
    }

    @NonNull
    @Override
    public BaseRequest<AvalancheReportSnippet> loadAvalancheReportSnippet(@NonNull String idOfAvalancheReport)
    {
        return loadAvalancheReportSnippet(idOfAvalancheReport, null);
    }

    @NonNull
    @Override
    public PageableRequest<AvalancheReport> loadAvalancheReports(@NonNull List<String> idsOfAvalancheReports)
    {
        return loadAvalancheReports(idsOfAvalancheReports, null);
    }

    @NonNull
    @Override
    public PageableRequest<AvalancheReportSnippet> loadAvalancheReportSnippets(@NonNull List<String> idsOfAvalancheReports)
    {
        return loadAvalancheReportSnippets(idsOfAvalancheReports, null);
    }

    /**
     * Accessibility report loads reach OoiType.ACCESSIBILITY_REPORT through the caching overloads,
     * with null options.
     */
    @NonNull
    @Override
    public BaseRequest<AccessibilityReport> loadAccessibilityReport(@NonNull String idOfAccessibilityReport)
    {
        return loadAccessibilityReport(idOfAccessibilityReport, null);
    }

    @NonNull
    @Override
    public BaseRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippet(@NonNull String idOfAccessibilityReport)
    {
        return loadAccessibilityReportSnippet(idOfAccessibilityReport, null);
    }

    @NonNull
    @Override
    public PageableRequest<AccessibilityReport> loadAccessibilityReports(@NonNull List<String> idsOfAccessibilityReports)
    {
        return loadAccessibilityReports(idsOfAccessibilityReports, null);
    }

    @NonNull
    @Override
    public PageableRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippets(@NonNull List<String> idsOfAccessibilityReports)
    {
        return loadAccessibilityReportSnippets(idsOfAccessibilityReports, null);
    }

    /**
     * Comment loads forward to the OoiType.COMMENT overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Comment> loadComment(@NonNull String idOfComment)
    {
        return loadComment(idOfComment, null);
    }

    @NonNull
    @Override
    public BaseRequest<CommentSnippet> loadCommentSnippet(@NonNull String idOfComment)
    {
        return loadCommentSnippet(idOfComment, null);
    }

    @NonNull
    @Override
    public PageableRequest<Comment> loadComments(@NonNull List<String> idsOfComments)
    {
        return loadComments(idsOfComments, null);
    }

    @NonNull
    @Override
    public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull List<String> idsOfComments)
    {
        return loadCommentSnippets(idsOfComments, null);
    }

    /**
     * Condition loads forward to the OoiType.CONDITION overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Condition> loadCondition(@NonNull String idOfCondition)
    {
        return loadCondition(idOfCondition, null);
    }

    @NonNull
    @Override
    public BaseRequest<ConditionSnippet> loadConditionSnippet(@NonNull String idOfCondition)
    {
        return loadConditionSnippet(idOfCondition, null);
    }

    @NonNull
    @Override
    public PageableRequest<Condition> loadConditions(@NonNull List<String> idsOfConditions)
    {
        return loadConditions(idsOfConditions, null);
    }

    @NonNull
    @Override
    public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull List<String> idsOfConditions)
    {
        return loadConditionSnippets(idsOfConditions, null);
    }

    /**
     * Event loads forward to the OoiType.EVENT overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Event> loadEvent(@NonNull String idOfEvent)
    {
        return loadEvent(idOfEvent, null);
    }

    @NonNull
    @Override
    public BaseRequest<EventSnippet> loadEventSnippet(@NonNull String idOfEvent)
    {
        return loadEventSnippet(idOfEvent, null);
    }

    @NonNull
    @Override
    public PageableRequest<Event> loadEvents(@NonNull List<String> idsOfEvents)
    {
        return loadEvents(idsOfEvents, null);
    }

    @NonNull
    @Override
    public PageableRequest<EventSnippet> loadEventSnippets(@NonNull List<String> idsOfEvents)
    {
        return loadEventSnippets(idsOfEvents, null);
    }

    /**
     * Lodging loads forward to the OoiType.LODGING overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Lodging> loadLodging(@NonNull String idOfLodging)
    {
        return loadLodging(idOfLodging, null);
    }

    @NonNull
    @Override
    public BaseRequest<LodgingSnippet> loadLodgingSnippet(@NonNull String idOfLodging)
    {
        return loadLodgingSnippet(idOfLodging, null);
    }

    @NonNull
    @Override
    public PageableRequest<Lodging> loadLodgings(@NonNull List<String> idsOfLodgings)
    {
        return loadLodgings(idsOfLodgings, null);
    }

    @NonNull
    @Override
    public PageableRequest<LodgingSnippet> loadLodgingSnippets(@NonNull List<String> idsOfLodgings)
    {
        return loadLodgingSnippets(idsOfLodgings, null);
    }

    /**
     * Offer loads forward to the OoiType.OFFER overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Offer> loadOffer(@NonNull String idOfOffer)
    {
        return loadOffer(idOfOffer, null);
    }

    @NonNull
    @Override
    public BaseRequest<OfferSnippet> loadOfferSnippet(@NonNull String idOfOffer)
    {
        return loadOfferSnippet(idOfOffer, null);
    }

    @NonNull
    @Override
    public PageableRequest<Offer> loadOffers(@NonNull List<String> idsOfOffers)
    {
        return loadOffers(idsOfOffers, null);
    }

    @NonNull
    @Override
    public PageableRequest<OfferSnippet> loadOfferSnippets(@NonNull List<String> idsOfOffers)
    {
        return loadOfferSnippets(idsOfOffers, null);
    }

    /**
     * Story uses loadStories for its verbose list. All four forward with null caching options to
     * the OoiType.STORY overloads.
     */
    @NonNull
    @Override
    public BaseRequest<Story> loadStory(@NonNull String idOfStory)
    {
        return loadStory(idOfStory, null);
    }

    @NonNull
    @Override
    public BaseRequest<StorySnippet> loadStorySnippet(@NonNull String idOfStory)
    {
        return loadStorySnippet(idOfStory, null);
    }

    @NonNull
    @Override
    public PageableRequest<Story> loadStories(@NonNull List<String> idsOfStories)
    {
        return loadStories(idsOfStories, null);
    }

    @NonNull
    @Override
    public PageableRequest<StorySnippet> loadStorySnippets(@NonNull List<String> idsOfStories)
    {
        return loadStorySnippets(idsOfStories, null);
    }

    /**
     * Ski resort loads forward to the overloads that use OoiType.SKIRESORT.
     */
    @NonNull
    @Override
    public BaseRequest<SkiResort> loadSkiResort(@NonNull String idOfSkiResort)
    {
        return loadSkiResort(idOfSkiResort, null);
    }

    @NonNull
    @Override
    public BaseRequest<SkiResortSnippet> loadSkiResortSnippet(@NonNull String idOfSkiResort)
    {
        return loadSkiResortSnippet(idOfSkiResort, null);
    }

    @NonNull
    @Override
    public PageableRequest<SkiResort> loadSkiResorts(@NonNull List<String> idsOfSkiResorts)
    {
        return loadSkiResorts(idsOfSkiResorts, null);
    }

    @NonNull
    @Override
    public PageableRequest<SkiResortSnippet> loadSkiResortSnippets(@NonNull List<String> idsOfSkiResorts)
    {
        return loadSkiResortSnippets(idsOfSkiResorts, null);
    }

    /**
     * Literature single loads forward with null caching options to the OoiType.LITERATURE
     * overloads.
     */
    @NonNull
    @Override
    public BaseRequest<Literature> loadLiterature(@NonNull String idOfLiterature)
    {
        return loadLiterature(idOfLiterature, null);
    }

    @NonNull
    @Override
    public BaseRequest<LiteratureSnippet> loadLiteratureSnippet(@NonNull String idOfLiterature)
    {
        return loadLiteratureSnippet(idOfLiterature, null);
    }

    /**
     * The verbose list reuses the name loadLiterature. Java selects this overload for a List
     * argument and the String overload for one id.
     */
    @NonNull
    @Override
    public PageableRequest<Literature> loadLiterature(@NonNull List<String> idsOfLiterature)
    {
        return loadLiterature(idsOfLiterature, null);
    }

    @NonNull
    @Override
    public PageableRequest<LiteratureSnippet> loadLiteratureSnippets(@NonNull List<String> idsOfLiterature)
    {
        return loadLiteratureSnippets(idsOfLiterature, null);
    }

    /**
     * Basket loads forward to the OoiType.BASKET overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Basket> loadBasket(@NonNull String idOfBasket)
    {
        return loadBasket(idOfBasket, null);
    }

    @NonNull
    @Override
    public BaseRequest<BasketSnippet> loadBasketSnippet(@NonNull String idOfBasket)
    {
        return loadBasketSnippet(idOfBasket, null);
    }

    @NonNull
    @Override
    public PageableRequest<Basket> loadBaskets(@NonNull List<String> idsOfBaskets)
    {
        return loadBaskets(idsOfBaskets, null);
    }

    @NonNull
    @Override
    public PageableRequest<BasketSnippet> loadBasketSnippets(@NonNull List<String> idsOfBaskets)
    {
        return loadBasketSnippets(idsOfBaskets, null);
    }

    /**
     * Hut loads forward to the OoiType.HUT overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Hut> loadHut(@NonNull String idOfHut)
    {
        return loadHut(idOfHut, null);
    }

    @NonNull
    @Override
    public BaseRequest<HutSnippet> loadHutSnippet(@NonNull String idOfHut)
    {
        return loadHutSnippet(idOfHut, null);
    }

    @NonNull
    @Override
    public PageableRequest<Hut> loadHuts(@NonNull List<String> idsOfHuts)
    {
        return loadHuts(idsOfHuts, null);
    }

    @NonNull
    @Override
    public PageableRequest<HutSnippet> loadHutSnippets(@NonNull List<String> idsOfHuts)
    {
        return loadHutSnippets(idsOfHuts, null);
    }

    /**
     * User loads forward to the OoiType.USER overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<User> loadUser(@NonNull String idOfUser)
    {
        return loadUser(idOfUser, null);
    }

    @NonNull
    @Override
    public BaseRequest<UserSnippet> loadUserSnippet(@NonNull String idOfUser)
    {
        return loadUserSnippet(idOfUser, null);
    }

    @NonNull
    @Override
    public PageableRequest<User> loadUsers(@NonNull List<String> idsOfUsers)
    {
        return loadUsers(idsOfUsers, null);
    }

    @NonNull
    @Override
    public PageableRequest<UserSnippet> loadUserSnippets(@NonNull List<String> idsOfUsers)
    {
        return loadUserSnippets(idsOfUsers, null);
    }

    /**
     * Organization loads forward to the OoiType.ORGANIZATION overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Organization> loadOrganization(@NonNull String idOfOrganization)
    {
        return loadOrganization(idOfOrganization, null);
    }

    @NonNull
    @Override
    public BaseRequest<OrganizationSnippet> loadOrganizationSnippet(@NonNull String idOfOrganization)
    {
        return loadOrganizationSnippet(idOfOrganization, null);
    }

    @NonNull
    @Override
    public PageableRequest<Organization> loadOrganizations(@NonNull List<String> idsOfOrganizations)
    {
        return loadOrganizations(idsOfOrganizations, null);
    }

    @NonNull
    @Override
    public PageableRequest<OrganizationSnippet> loadOrganizationSnippets(@NonNull List<String> idsOfOrganizations)
    {
        return loadOrganizationSnippets(idsOfOrganizations, null);
    }

    /**
     * Guide loads forward to the OoiType.GUIDE overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Guide> loadGuide(@NonNull String idOfGuide)
    {
        return loadGuide(idOfGuide, null);
    }

    @NonNull
    @Override
    public BaseRequest<GuideSnippet> loadGuideSnippet(@NonNull String idOfGuide)
    {
        return loadGuideSnippet(idOfGuide, null);
    }

    @NonNull
    @Override
    public PageableRequest<Guide> loadGuides(@NonNull List<String> idsOfGuides)
    {
        return loadGuides(idsOfGuides, null);
    }

    @NonNull
    @Override
    public PageableRequest<GuideSnippet> loadGuideSnippets(@NonNull List<String> idsOfGuides)
    {
        return loadGuideSnippets(idsOfGuides, null);
    }

    /**
     * Landing page loads forward to the OoiType.LANDING_PAGE overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<LandingPage> loadLandingPage(@NonNull String idOfLandingPage)
    {
        return loadLandingPage(idOfLandingPage, null);
    }

    @NonNull
    @Override
    public BaseRequest<LandingPageSnippet> loadLandingPageSnippet(@NonNull String idOfLandingPage)
    {
        return loadLandingPageSnippet(idOfLandingPage, null);
    }

    @NonNull
    @Override
    public PageableRequest<LandingPage> loadLandingPages(@NonNull List<String> idsOfLandingPages)
    {
        return loadLandingPages(idsOfLandingPages, null);
    }

    @NonNull
    @Override
    public PageableRequest<LandingPageSnippet> loadLandingPageSnippets(@NonNull List<String> idsOfLandingPages)
    {
        return loadLandingPageSnippets(idsOfLandingPages, null);
    }

    /**
     * Custom page loads forward to the OoiType.CUSTOM_PAGE overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<CustomPage> loadCustomPage(@NonNull String idOfCustomPage)
    {
        return loadCustomPage(idOfCustomPage, null);
    }

    @NonNull
    @Override
    public BaseRequest<CustomPageSnippet> loadCustomPageSnippet(@NonNull String idOfCustomPage)
    {
        return loadCustomPageSnippet(idOfCustomPage, null);
    }

    @NonNull
    @Override
    public PageableRequest<CustomPage> loadCustomPages(@NonNull List<String> idsOfCustomPages)
    {
        return loadCustomPages(idsOfCustomPages, null);
    }

    @NonNull
    @Override
    public PageableRequest<CustomPageSnippet> loadCustomPageSnippets(@NonNull List<String> idsOfCustomPages)
    {
        return loadCustomPageSnippets(idsOfCustomPages, null);
    }

    /**
     * Knowledge page loads forward to the OoiType.KNOWLEDGE_PAGE overloads with null caching
     * options.
     */
    @NonNull
    @Override
    public BaseRequest<KnowledgePage> loadKnowledgePage(@NonNull String idOfKnowledgePage)
    {
        return loadKnowledgePage(idOfKnowledgePage, null);
    }

    @NonNull
    @Override
    public BaseRequest<KnowledgePageSnippet> loadKnowledgePageSnippet(@NonNull String idOfKnowledgePage)
    {
        return loadKnowledgePageSnippet(idOfKnowledgePage, null);
    }

    @NonNull
    @Override
    public PageableRequest<KnowledgePage> loadKnowledgePages(@NonNull List<String> idsOfKnowledgePages)
    {
        return loadKnowledgePages(idsOfKnowledgePages, null);
    }

    @NonNull
    @Override
    public PageableRequest<KnowledgePageSnippet> loadKnowledgePageSnippets(@NonNull List<String> idsOfKnowledgePages)
    {
        return loadKnowledgePageSnippets(idsOfKnowledgePages, null);
    }

    /**
     * Facility uses loadFacilities for its verbose list. All variants forward to the
     * OoiType.FACILITY overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Facility> loadFacility(@NonNull String idOfFacility)
    {
        return loadFacility(idOfFacility, null);
    }

    @NonNull
    @Override
    public BaseRequest<FacilitySnippet> loadFacilitySnippet(@NonNull String idOfFacility)
    {
        return loadFacilitySnippet(idOfFacility, null);
    }

    @NonNull
    @Override
    public PageableRequest<Facility> loadFacilities(@NonNull List<String> idsOfFacilities)
    {
        return loadFacilities(idsOfFacilities, null);
    }

    @NonNull
    @Override
    public PageableRequest<FacilitySnippet> loadFacilitySnippets(@NonNull List<String> idsOfFacilities)
    {
        return loadFacilitySnippets(idsOfFacilities, null);
    }

    /**
     * Task loads forward to the OoiType.TASK overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Task> loadTask(@NonNull String idOfTask)
    {
        return loadTask(idOfTask, null);
    }

    @NonNull
    @Override
    public BaseRequest<TaskSnippet> loadTaskSnippet(@NonNull String idOfTask)
    {
        return loadTaskSnippet(idOfTask, null);
    }

    @NonNull
    @Override
    public PageableRequest<Task> loadTasks(@NonNull List<String> idsOfTasks)
    {
        return loadTasks(idsOfTasks, null);
    }

    @NonNull
    @Override
    public PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull List<String> idsOfTasks)
    {
        return loadTaskSnippets(idsOfTasks, null);
    }

    /**
     * Image loads forward to the OoiType.IMAGE overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Image> loadImage(@NonNull String idOfImage)
    {
        return loadImage(idOfImage, null);
    }

    @NonNull
    @Override
    public BaseRequest<ImageSnippet> loadImageSnippet(@NonNull String idOfImage)
    {
        return loadImageSnippet(idOfImage, null);
    }

    @NonNull
    @Override
    public PageableRequest<Image> loadImages(@NonNull List<String> idsOfImages)
    {
        return loadImages(idsOfImages, null);
    }

    @NonNull
    @Override
    public PageableRequest<ImageSnippet> loadImageSnippets(@NonNull List<String> idsOfImages)
    {
        return loadImageSnippets(idsOfImages, null);
    }

    /**
     * Document loads forward to the OoiType.DOCUMENT overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Document> loadDocument(@NonNull String idOfDocument)
    {
        return loadDocument(idOfDocument, null);
    }

    @NonNull
    @Override
    public BaseRequest<DocumentSnippet> loadDocumentSnippet(@NonNull String idOfDocument)
    {
        return loadDocumentSnippet(idOfDocument, null);
    }

    @NonNull
    @Override
    public PageableRequest<Document> loadDocuments(@NonNull List<String> idsOfDocuments)
    {
        return loadDocuments(idsOfDocuments, null);
    }

    @NonNull
    @Override
    public PageableRequest<DocumentSnippet> loadDocumentSnippets(@NonNull List<String> idsOfDocuments)
    {
        return loadDocumentSnippets(idsOfDocuments, null);
    }

    /**
     * Challenge loads forward to the OoiType.CHALLENGE overloads with null caching options.
     */
    @NonNull
    @Override
    public BaseRequest<Challenge> loadChallenge(@NonNull String idOfChallenge)
    {
        return loadChallenge(idOfChallenge, null);
    }

    @NonNull
    @Override
    public BaseRequest<ChallengeSnippet> loadChallengeSnippet(@NonNull String idOfChallenge)
    {
        return loadChallengeSnippet(idOfChallenge, null);
    }

    @NonNull
    @Override
    public PageableRequest<Challenge> loadChallenges(@NonNull List<String> idsOfChallenges)
    {
        return loadChallenges(idsOfChallenges, null);
    }

    @NonNull
    @Override
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull List<String> idsOfChallenges)
    {
        return loadChallengeSnippets(idsOfChallenges, null);
    }

    /**
     * Passes a null type as well as null caching options. The request path then has no type
     * segment, and the result is read as OoiDetailed.
     */
    @NonNull
    @Override
    public BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi)
    {
        return loadOoi(idOfOoi, null, null);
    }

    /**
     * A non-null type is added as a path segment in createOoisRequest, while the result class
     * stays OoiDetailed whatever the type.
     */
    @NonNull
    @Override
    public BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi, @Nullable OoiType type)
    {
        return loadOoi(idOfOoi, type, null);
    }

    /**
     * Snippet counterpart of loadOoi: null type and null caching options, with the result read as
     * the OoiSnippet base class.
     */
    @NonNull
    @Override
    public BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi)
    {
        return loadOoiSnippet(idOfOoi, null, null);
    }

    @NonNull
    @Override
    public BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi, @Nullable OoiType type)
    {
        return loadOoiSnippet(idOfOoi, type, null);
    }

    /**
     * List form of the generic load. Each id goes under contents without a type segment, because
     * type is null here.
     */
    @NonNull
    @Override
    public PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois)
    {
        return loadOois(idsOfOois, null, null);
    }

    @NonNull
    @Override
    public PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois, @Nullable OoiType type)
    {
        return loadOois(idsOfOois, type, null);
    }

    /**
     * The generic snippet list passes null for both the type and the caching options.
     */
    @NonNull
    @Override
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois)
    {
        return loadOoiSnippets(idsOfOois, null, null);
    }

    @NonNull
    @Override
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois, @Nullable OoiType type)
    {
        return loadOoiSnippets(idsOfOois, type, null);
    }

    /**
     * The verbose single load pairs DisplayOption.VERBOSE with Tour.class, so the display query
     * parameter and the class the response is read into match. loadIntern wraps the id in a
     * one-element list and unwraps a single result.
     */
    @Override
    public BaseRequest<Tour> loadTour(@NonNull String idOfTour, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfTour, DisplayOption.VERBOSE, OoiType.TOUR, Tour.class, cachingOptions);
    }

    /**
     * Same type as loadTour but with DisplayOption.SNIPPET and TourSnippet.class. The block size
     * taken from Constants may therefore differ.
     */
    @Override
    public BaseRequest<TourSnippet> loadTourSnippet(@NonNull String idOfTour, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfTour, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet.class, cachingOptions);
    }

    /**
     * createPagerRequest receives the full id list, a request already built for all of those ids,
     * and a provider that builds a request for any page of ids. loadIntern for the full list runs
     * when loadTours is called, so an external data source's load is invoked at that point.
     */
    @NonNull
    @Override
    public PageableRequest<Tour> loadTours(@NonNull List<String> idsOfTours, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfTours,
                loadIntern(idsOfTours, DisplayOption.VERBOSE, OoiType.TOUR, Tour.class, cachingOptions),
                new Pager.DataProvider<Tour>()
                {
                    // Each page goes through the same loadIntern path, so it also consults the
                    // external data source and the ObjectCache before fetching. cachingOptions is
                    // final so this anonymous provider can capture it.
                    @Override
                    public BaseRequest<List<Tour>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.TOUR, Tour.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet list for tours. It mirrors loadTours with DisplayOption.SNIPPET and
     * TourSnippet.class for both the initial request and every page.
     */
    @NonNull
    @Override
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull List<String> idsOfTours, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfTours,
                loadIntern(idsOfTours, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet.class, cachingOptions),
                new Pager.DataProvider<TourSnippet>()
                {
                    @Override
                    public BaseRequest<List<TourSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.TOUR, TourSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Track single loads use OoiType.TRACK, with the verbose or snippet option deciding the class
     * the response is read into.
     */
    @Override
    public BaseRequest<Track> loadTrack(@NonNull String idOfTrack, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfTrack, DisplayOption.VERBOSE, OoiType.TRACK, Track.class, cachingOptions);
    }

    @Override
    public BaseRequest<TrackSnippet> loadTrackSnippet(@NonNull String idOfTrack, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfTrack, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet.class, cachingOptions);
    }

    /**
     * Track pager. The initial request covers every id passed in, and the provider repeats the
     * verbose track load for each page of ids it is given.
     */
    @NonNull
    @Override
    public PageableRequest<Track> loadTracks(@NonNull List<String> idsOfTracks, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfTracks,
                loadIntern(idsOfTracks, DisplayOption.VERBOSE, OoiType.TRACK, Track.class, cachingOptions),
                new Pager.DataProvider<Track>()
                {
                    @Override
                    public BaseRequest<List<Track>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.TRACK, Track.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet track pager. The caching options the caller passed reach every page request
     * unchanged.
     */
    @NonNull
    @Override
    public PageableRequest<TrackSnippet> loadTrackSnippets(@NonNull List<String> idsOfTracks, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfTracks,
                loadIntern(idsOfTracks, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet.class, cachingOptions),
                new Pager.DataProvider<TrackSnippet>()
                {
                    @Override
                    public BaseRequest<List<TrackSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.TRACK, TrackSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Poi single loads put OoiType.POI into the path and read into Poi or PoiSnippet.
     */
    @Override
    public BaseRequest<Poi> loadPoi(@NonNull String idOfPoi, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfPoi, DisplayOption.VERBOSE, OoiType.POI, Poi.class, cachingOptions);
    }

    @Override
    public BaseRequest<PoiSnippet> loadPoiSnippet(@NonNull String idOfPoi, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfPoi, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet.class, cachingOptions);
    }

    /**
     * Poi pager. Both the initial request and each page use DisplayOption.VERBOSE, so every page
     * is read as Poi.
     */
    @NonNull
    @Override
    public PageableRequest<Poi> loadPois(@NonNull List<String> idsOfPois, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfPois,
                loadIntern(idsOfPois, DisplayOption.VERBOSE, OoiType.POI, Poi.class, cachingOptions),
                new Pager.DataProvider<Poi>()
                {
                    @Override
                    public BaseRequest<List<Poi>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.POI, Poi.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet poi pager. Because the same loadIntern handles pages, ids a page's data source
     * already supplied are not fetched again.
     */
    @NonNull
    @Override
    public PageableRequest<PoiSnippet> loadPoiSnippets(@NonNull List<String> idsOfPois, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfPois,
                loadIntern(idsOfPois, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet.class, cachingOptions),
                new Pager.DataProvider<PoiSnippet>()
                {
                    @Override
                    public BaseRequest<List<PoiSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.POI, PoiSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Gastronomy single loads use OoiType.GASTRONOMY with the class matching the display option.
     */
    @Override
    public BaseRequest<Gastronomy> loadGastronomy(@NonNull String idOfGastronomy, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfGastronomy, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy.class, cachingOptions);
    }

    @Override
    public BaseRequest<GastronomySnippet> loadGastronomySnippet(@NonNull String idOfGastronomy, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfGastronomy, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet.class, cachingOptions);
    }

    /**
     * Gastronomy pager. The initial loadIntern call for the whole list is made when this method is
     * called.
     */
    @NonNull
    @Override
    public PageableRequest<Gastronomy> loadGastronomies(@NonNull List<String> idsOfGastronomies, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfGastronomies,
                loadIntern(idsOfGastronomies, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy.class, cachingOptions),
                new Pager.DataProvider<Gastronomy>()
                {
                    @Override
                    public BaseRequest<List<Gastronomy>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.GASTRONOMY, Gastronomy.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet gastronomy pager. Page requests repeat the snippet load with the same caching
     * options.
     */
    @NonNull
    @Override
    public PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull List<String> idsOfGastronomies, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfGastronomies,
                loadIntern(idsOfGastronomies, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet.class, cachingOptions),
                new Pager.DataProvider<GastronomySnippet>()
                {
                    @Override
                    public BaseRequest<List<GastronomySnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.GASTRONOMY, GastronomySnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Webcam single loads use OoiType.WEBCAM. A non-numeric id is filtered out before any request
     * is built.
     */
    @Override
    public BaseRequest<Webcam> loadWebcam(@NonNull String idOfWebcam, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfWebcam, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam.class, cachingOptions);
    }

    @Override
    public BaseRequest<WebcamSnippet> loadWebcamSnippet(@NonNull String idOfWebcam, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfWebcam, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet.class, cachingOptions);
    }

    /**
     * Webcam pager. Each page is requested in blocks whose size depends on the verbose display
     * option.
     */
    @NonNull
    @Override
    public PageableRequest<Webcam> loadWebcams(@NonNull List<String> idsOfWebcams, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfWebcams,
                loadIntern(idsOfWebcams, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam.class, cachingOptions),
                new Pager.DataProvider<Webcam>()
                {
                    @Override
                    public BaseRequest<List<Webcam>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.WEBCAM, Webcam.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet webcam pager. The provider captures cachingOptions, so every page uses the options
     * this call received.
     */
    @NonNull
    @Override
    public PageableRequest<WebcamSnippet> loadWebcamSnippets(@NonNull List<String> idsOfWebcams, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfWebcams,
                loadIntern(idsOfWebcams, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet.class, cachingOptions),
                new Pager.DataProvider<WebcamSnippet>()
                {
                    @Override
                    public BaseRequest<List<WebcamSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.WEBCAM, WebcamSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Region single loads use OoiType.REGION, read into Region or RegionSnippet.
     */
    @Override
    public BaseRequest<Region> loadRegion(@NonNull String idOfRegion, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfRegion, DisplayOption.VERBOSE, OoiType.REGION, Region.class, cachingOptions);
    }

    @Override
    public BaseRequest<RegionSnippet> loadRegionSnippet(@NonNull String idOfRegion, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfRegion, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet.class, cachingOptions);
    }

    /**
     * Region pager. Pages keep the caller's id order, because each loadIntern call re-sorts or
     * re-merges by its own id list.
     */
    @NonNull
    @Override
    public PageableRequest<Region> loadRegions(@NonNull List<String> idsOfRegions, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfRegions,
                loadIntern(idsOfRegions, DisplayOption.VERBOSE, OoiType.REGION, Region.class, cachingOptions),
                new Pager.DataProvider<Region>()
                {
                    @Override
                    public BaseRequest<List<Region>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.REGION, Region.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet region pager, with the same path as the verbose one apart from the display option
     * and class.
     */
    @NonNull
    @Override
    public PageableRequest<RegionSnippet> loadRegionSnippets(@NonNull List<String> idsOfRegions, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfRegions,
                loadIntern(idsOfRegions, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet.class, cachingOptions),
                new Pager.DataProvider<RegionSnippet>()
                {
                    @Override
                    public BaseRequest<List<RegionSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.REGION, RegionSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Avalanche report single loads put the raw value of OoiType.AVALANCHE_REPORT into the request
     * path.
     */
    @Override
    public BaseRequest<AvalancheReport> loadAvalancheReport(@NonNull String idOfAvalancheReport, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfAvalancheReport, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport.class, cachingOptions);
    }

    @Override
    public BaseRequest<AvalancheReportSnippet> loadAvalancheReportSnippet(@NonNull String idOfAvalancheReport, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfAvalancheReport, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet.class, cachingOptions);
    }

    /**
     * Avalanche report pager. Page requests rebuild the verbose load for just the page's ids.
     */
    @NonNull
    @Override
    public PageableRequest<AvalancheReport> loadAvalancheReports(@NonNull List<String> idsOfAvalancheReports, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfAvalancheReports,
                loadIntern(idsOfAvalancheReports, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport.class, cachingOptions),
                new Pager.DataProvider<AvalancheReport>()
                {
                    @Override
                    public BaseRequest<List<AvalancheReport>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.AVALANCHE_REPORT, AvalancheReport.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet avalanche report pager, with DisplayOption.SNIPPET for the initial request and every
     * page.
     */
    @NonNull
    @Override
    public PageableRequest<AvalancheReportSnippet> loadAvalancheReportSnippets(@NonNull List<String> idsOfAvalancheReports, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfAvalancheReports,
                loadIntern(idsOfAvalancheReports, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet.class, cachingOptions),
                new Pager.DataProvider<AvalancheReportSnippet>()
                {
                    @Override
                    public BaseRequest<List<AvalancheReportSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.AVALANCHE_REPORT, AvalancheReportSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Accessibility report single loads use OoiType.ACCESSIBILITY_REPORT with the matching result
     * class.
     */
    @Override
    public BaseRequest<AccessibilityReport> loadAccessibilityReport(@NonNull String idOfAccessibilityReport, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfAccessibilityReport, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport.class, cachingOptions);
    }

    @Override
    public BaseRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippet(@NonNull String idOfAccessibilityReport, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfAccessibilityReport, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet.class, cachingOptions);
    }

    /**
     * Accessibility report pager. The initial request for the whole list is created eagerly,
     * alongside the page provider.
     */
    @NonNull
    @Override
    public PageableRequest<AccessibilityReport> loadAccessibilityReports(@NonNull List<String> idsOfAccessibilityReports, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfAccessibilityReports,
                loadIntern(idsOfAccessibilityReports, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport.class, cachingOptions),
                new Pager.DataProvider<AccessibilityReport>()
                {
                    @Override
                    public BaseRequest<List<AccessibilityReport>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.ACCESSIBILITY_REPORT, AccessibilityReport.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet accessibility report pager. Each page is read as AccessibilityReportSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippets(@NonNull List<String> idsOfAccessibilityReports, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfAccessibilityReports,
                loadIntern(idsOfAccessibilityReports, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet.class, cachingOptions),
                new Pager.DataProvider<AccessibilityReportSnippet>()
                {
                    @Override
                    public BaseRequest<List<AccessibilityReportSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.ACCESSIBILITY_REPORT, AccessibilityReportSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Comment single loads use OoiType.COMMENT and read into Comment or CommentSnippet.
     */
    @Override
    public BaseRequest<Comment> loadComment(@NonNull String idOfComment, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfComment, DisplayOption.VERBOSE, OoiType.COMMENT, Comment.class, cachingOptions);
    }

    @Override
    public BaseRequest<CommentSnippet> loadCommentSnippet(@NonNull String idOfComment, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfComment, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet.class, cachingOptions);
    }

    /**
     * Comment pager. Each page passes through the external data source first, then the remote
     * loader for what is missing.
     */
    @NonNull
    @Override
    public PageableRequest<Comment> loadComments(@NonNull List<String> idsOfComments, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfComments,
                loadIntern(idsOfComments, DisplayOption.VERBOSE, OoiType.COMMENT, Comment.class, cachingOptions),
                new Pager.DataProvider<Comment>()
                {
                    @Override
                    public BaseRequest<List<Comment>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.COMMENT, Comment.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet comment pager, with the same caching options for every page.
     */
    @NonNull
    @Override
    public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull List<String> idsOfComments, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfComments,
                loadIntern(idsOfComments, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet.class, cachingOptions),
                new Pager.DataProvider<CommentSnippet>()
                {
                    @Override
                    public BaseRequest<List<CommentSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.COMMENT, CommentSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Condition single loads use OoiType.CONDITION with the matching result class.
     */
    @Override
    public BaseRequest<Condition> loadCondition(@NonNull String idOfCondition, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfCondition, DisplayOption.VERBOSE, OoiType.CONDITION, Condition.class, cachingOptions);
    }

    @Override
    public BaseRequest<ConditionSnippet> loadConditionSnippet(@NonNull String idOfCondition, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfCondition, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet.class, cachingOptions);
    }

    /**
     * Condition pager. Both the initial request and the pages load verbose Condition objects.
     */
    @NonNull
    @Override
    public PageableRequest<Condition> loadConditions(@NonNull List<String> idsOfConditions, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfConditions,
                loadIntern(idsOfConditions, DisplayOption.VERBOSE, OoiType.CONDITION, Condition.class, cachingOptions),
                new Pager.DataProvider<Condition>()
                {
                    @Override
                    public BaseRequest<List<Condition>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.CONDITION, Condition.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet condition pager, reading each page as ConditionSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull List<String> idsOfConditions, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfConditions,
                loadIntern(idsOfConditions, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet.class, cachingOptions),
                new Pager.DataProvider<ConditionSnippet>()
                {
                    @Override
                    public BaseRequest<List<ConditionSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.CONDITION, ConditionSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Event single loads use OoiType.EVENT, read into Event or EventSnippet.
     */
    @Override
    public BaseRequest<Event> loadEvent(@NonNull String idOfEvent, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfEvent, DisplayOption.VERBOSE, OoiType.EVENT, Event.class, cachingOptions);
    }

    @Override
    public BaseRequest<EventSnippet> loadEventSnippet(@NonNull String idOfEvent, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfEvent, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet.class, cachingOptions);
    }

    /**
     * Event pager. The provider reuses the verbose event load for each page of ids.
     */
    @NonNull
    @Override
    public PageableRequest<Event> loadEvents(@NonNull List<String> idsOfEvents, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfEvents,
                loadIntern(idsOfEvents, DisplayOption.VERBOSE, OoiType.EVENT, Event.class, cachingOptions),
                new Pager.DataProvider<Event>()
                {
                    @Override
                    public BaseRequest<List<Event>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.EVENT, Event.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet event pager, with DisplayOption.SNIPPET throughout.
     */
    @NonNull
    @Override
    public PageableRequest<EventSnippet> loadEventSnippets(@NonNull List<String> idsOfEvents, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfEvents,
                loadIntern(idsOfEvents, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet.class, cachingOptions),
                new Pager.DataProvider<EventSnippet>()
                {
                    @Override
                    public BaseRequest<List<EventSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.EVENT, EventSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Lodging single loads use OoiType.LODGING with the class matching the display option.
     */
    @Override
    public BaseRequest<Lodging> loadLodging(@NonNull String idOfLodging, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfLodging, DisplayOption.VERBOSE, OoiType.LODGING, Lodging.class, cachingOptions);
    }

    @Override
    public BaseRequest<LodgingSnippet> loadLodgingSnippet(@NonNull String idOfLodging, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfLodging, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet.class, cachingOptions);
    }

    /**
     * Lodging pager. The initial request covers the full list, and the pages cover slices chosen
     * by the pager.
     */
    @NonNull
    @Override
    public PageableRequest<Lodging> loadLodgings(@NonNull List<String> idsOfLodgings, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfLodgings,
                loadIntern(idsOfLodgings, DisplayOption.VERBOSE, OoiType.LODGING, Lodging.class, cachingOptions),
                new Pager.DataProvider<Lodging>()
                {
                    @Override
                    public BaseRequest<List<Lodging>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.LODGING, Lodging.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet lodging pager, reading each page as LodgingSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<LodgingSnippet> loadLodgingSnippets(@NonNull List<String> idsOfLodgings, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfLodgings,
                loadIntern(idsOfLodgings, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet.class, cachingOptions),
                new Pager.DataProvider<LodgingSnippet>()
                {
                    @Override
                    public BaseRequest<List<LodgingSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.LODGING, LodgingSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Offer single loads use OoiType.OFFER, read into Offer or OfferSnippet.
     */
    @Override
    public BaseRequest<Offer> loadOffer(@NonNull String idOfOffer, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfOffer, DisplayOption.VERBOSE, OoiType.OFFER, Offer.class, cachingOptions);
    }

    @Override
    public BaseRequest<OfferSnippet> loadOfferSnippet(@NonNull String idOfOffer, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfOffer, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet.class, cachingOptions);
    }

    /**
     * Offer pager. Every page request repeats the verbose offer load with the captured caching
     * options.
     */
    @NonNull
    @Override
    public PageableRequest<Offer> loadOffers(@NonNull List<String> idsOfOffers, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfOffers,
                loadIntern(idsOfOffers, DisplayOption.VERBOSE, OoiType.OFFER, Offer.class, cachingOptions),
                new Pager.DataProvider<Offer>()
                {
                    @Override
                    public BaseRequest<List<Offer>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.OFFER, Offer.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet offer pager, with DisplayOption.SNIPPET for every page.
     */
    @NonNull
    @Override
    public PageableRequest<OfferSnippet> loadOfferSnippets(@NonNull List<String> idsOfOffers, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfOffers,
                loadIntern(idsOfOffers, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet.class, cachingOptions),
                new Pager.DataProvider<OfferSnippet>()
                {
                    @Override
                    public BaseRequest<List<OfferSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.OFFER, OfferSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Story single loads use OoiType.STORY with the matching result class.
     */
    @Override
    public BaseRequest<Story> loadStory(@NonNull String idOfStory, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfStory, DisplayOption.VERBOSE, OoiType.STORY, Story.class, cachingOptions);
    }

    @Override
    public BaseRequest<StorySnippet> loadStorySnippet(@NonNull String idOfStory, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfStory, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet.class, cachingOptions);
    }

    /**
     * Story pager, exposed as loadStories. Pages use the verbose display option and Story.class.
     */
    @NonNull
    @Override
    public PageableRequest<Story> loadStories(@NonNull List<String> idsOfStories, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfStories,
                loadIntern(idsOfStories, DisplayOption.VERBOSE, OoiType.STORY, Story.class, cachingOptions),
                new Pager.DataProvider<Story>()
                {
                    @Override
                    public BaseRequest<List<Story>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.STORY, Story.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet story pager, reading each page as StorySnippet.
     */
    @NonNull
    @Override
    public PageableRequest<StorySnippet> loadStorySnippets(@NonNull List<String> idsOfStories, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfStories,
                loadIntern(idsOfStories, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet.class, cachingOptions),
                new Pager.DataProvider<StorySnippet>()
                {
                    @Override
                    public BaseRequest<List<StorySnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.STORY, StorySnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Ski resort single loads use OoiType.SKIRESORT in the request path.
     */
    @Override
    public BaseRequest<SkiResort> loadSkiResort(@NonNull String idOfSkiResort, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfSkiResort, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort.class, cachingOptions);
    }

    @Override
    public BaseRequest<SkiResortSnippet> loadSkiResortSnippet(@NonNull String idOfSkiResort, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfSkiResort, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet.class, cachingOptions);
    }

    /**
     * Ski resort pager. The initial and page requests both load verbose SkiResort objects.
     */
    @NonNull
    @Override
    public PageableRequest<SkiResort> loadSkiResorts(@NonNull List<String> idsOfSkiResorts, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfSkiResorts,
                loadIntern(idsOfSkiResorts, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort.class, cachingOptions),
                new Pager.DataProvider<SkiResort>()
                {
                    @Override
                    public BaseRequest<List<SkiResort>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.SKIRESORT, SkiResort.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet ski resort pager, with the same caching options for every page.
     */
    @NonNull
    @Override
    public PageableRequest<SkiResortSnippet> loadSkiResortSnippets(@NonNull List<String> idsOfSkiResorts, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfSkiResorts,
                loadIntern(idsOfSkiResorts, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet.class, cachingOptions),
                new Pager.DataProvider<SkiResortSnippet>()
                {
                    @Override
                    public BaseRequest<List<SkiResortSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.SKIRESORT, SkiResortSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Literature single loads use OoiType.LITERATURE, read into Literature or LiteratureSnippet.
     */
    @Override
    public BaseRequest<Literature> loadLiterature(@NonNull String idOfLiterature, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfLiterature, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature.class, cachingOptions);
    }

    @Override
    public BaseRequest<LiteratureSnippet> loadLiteratureSnippet(@NonNull String idOfLiterature, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfLiterature, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet.class, cachingOptions);
    }

    /**
     * Literature pager, overloaded on the name loadLiterature. The List parameter distinguishes it
     * from the single-id form.
     */
    @NonNull
    @Override
    public PageableRequest<Literature> loadLiterature(@NonNull List<String> idsOfLiterature, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfLiterature,
                loadIntern(idsOfLiterature, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature.class, cachingOptions),
                new Pager.DataProvider<Literature>()
                {
                    @Override
                    public BaseRequest<List<Literature>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.LITERATURE, Literature.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet literature pager, reading each page as LiteratureSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<LiteratureSnippet> loadLiteratureSnippets(@NonNull List<String> idsOfLiterature, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfLiterature,
                loadIntern(idsOfLiterature, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet.class, cachingOptions),
                new Pager.DataProvider<LiteratureSnippet>()
                {
                    @Override
                    public BaseRequest<List<LiteratureSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.LITERATURE, LiteratureSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Basket single loads use OoiType.BASKET with the matching result class.
     */
    @Override
    public BaseRequest<Basket> loadBasket(@NonNull String idOfBasket, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfBasket, DisplayOption.VERBOSE, OoiType.BASKET, Basket.class, cachingOptions);
    }

    @Override
    public BaseRequest<BasketSnippet> loadBasketSnippet(@NonNull String idOfBasket, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfBasket, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet.class, cachingOptions);
    }

    /**
     * Basket pager. Each page goes through the verbose basket load.
     */
    @NonNull
    @Override
    public PageableRequest<Basket> loadBaskets(@NonNull List<String> idsOfBaskets, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfBaskets,
                loadIntern(idsOfBaskets, DisplayOption.VERBOSE, OoiType.BASKET, Basket.class, cachingOptions),
                new Pager.DataProvider<Basket>()
                {
                    @Override
                    public BaseRequest<List<Basket>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.BASKET, Basket.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet basket pager, with DisplayOption.SNIPPET throughout.
     */
    @NonNull
    @Override
    public PageableRequest<BasketSnippet> loadBasketSnippets(@NonNull List<String> idsOfBaskets, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfBaskets,
                loadIntern(idsOfBaskets, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet.class, cachingOptions),
                new Pager.DataProvider<BasketSnippet>()
                {
                    @Override
                    public BaseRequest<List<BasketSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.BASKET, BasketSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * User single loads use OoiType.USER, read into User or UserSnippet.
     */
    @Override
    public BaseRequest<User> loadUser(@NonNull String idOfUser, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfUser, DisplayOption.VERBOSE, OoiType.USER, User.class, cachingOptions);
    }

    @Override
    public BaseRequest<UserSnippet> loadUserSnippet(@NonNull String idOfUser, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfUser, DisplayOption.SNIPPET, OoiType.USER, UserSnippet.class, cachingOptions);
    }

    /**
     * User pager. The initial request and the provider share the same type, display option and
     * caching options.
     */
    @NonNull
    @Override
    public PageableRequest<User> loadUsers(@NonNull List<String> idsOfUsers, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfUsers,
                loadIntern(idsOfUsers, DisplayOption.VERBOSE, OoiType.USER, User.class, cachingOptions),
                new Pager.DataProvider<User>()
                {
                    @Override
                    public BaseRequest<List<User>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.USER, User.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet user pager, reading each page as UserSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<UserSnippet> loadUserSnippets(@NonNull List<String> idsOfUsers, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfUsers,
                loadIntern(idsOfUsers, DisplayOption.SNIPPET, OoiType.USER, UserSnippet.class, cachingOptions),
                new Pager.DataProvider<UserSnippet>()
                {
                    @Override
                    public BaseRequest<List<UserSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.USER, UserSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Organization single loads use OoiType.ORGANIZATION with the matching result class.
     */
    @Override
    public BaseRequest<Organization> loadOrganization(@NonNull String idOfOrganization, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfOrganization, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization.class, cachingOptions);
    }

    @Override
    public BaseRequest<OrganizationSnippet> loadOrganizationSnippet(@NonNull String idOfOrganization, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfOrganization, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet.class, cachingOptions);
    }

    /**
     * Organization pager. Pages are loaded verbose with the caller's caching options.
     */
    @NonNull
    @Override
    public PageableRequest<Organization> loadOrganizations(@NonNull List<String> idsOfOrganizations, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfOrganizations,
                loadIntern(idsOfOrganizations, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization.class, cachingOptions),
                new Pager.DataProvider<Organization>()
                {
                    @Override
                    public BaseRequest<List<Organization>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.ORGANIZATION, Organization.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet organization pager, reading each page as OrganizationSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<OrganizationSnippet> loadOrganizationSnippets(@NonNull List<String> idsOfOrganizations, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfOrganizations,
                loadIntern(idsOfOrganizations, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet.class, cachingOptions),
                new Pager.DataProvider<OrganizationSnippet>()
                {
                    @Override
                    public BaseRequest<List<OrganizationSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.ORGANIZATION, OrganizationSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Hut single loads use OoiType.HUT, read into Hut or HutSnippet.
     */
    @Override
    public BaseRequest<Hut> loadHut(@NonNull String idOfHut, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfHut, DisplayOption.VERBOSE, OoiType.HUT, Hut.class, cachingOptions);
    }

    @Override
    public BaseRequest<HutSnippet> loadHutSnippet(@NonNull String idOfHut, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfHut, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet.class, cachingOptions);
    }

    /**
     * Hut pager. The provider builds a fresh verbose hut load for each page.
     */
    @NonNull
    @Override
    public PageableRequest<Hut> loadHuts(@NonNull List<String> idsOfHuts, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfHuts,
                loadIntern(idsOfHuts, DisplayOption.VERBOSE, OoiType.HUT, Hut.class, cachingOptions),
                new Pager.DataProvider<Hut>()
                {
                    @Override
                    public BaseRequest<List<Hut>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.HUT, Hut.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet hut pager, with DisplayOption.SNIPPET for every page.
     */
    @NonNull
    @Override
    public PageableRequest<HutSnippet> loadHutSnippets(@NonNull List<String> idsOfHuts, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfHuts,
                loadIntern(idsOfHuts, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet.class, cachingOptions),
                new Pager.DataProvider<HutSnippet>()
                {
                    @Override
                    public BaseRequest<List<HutSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.HUT, HutSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Guide single loads use OoiType.GUIDE with the matching result class.
     */
    @Override
    public BaseRequest<Guide> loadGuide(@NonNull String idOfGuide, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfGuide, DisplayOption.VERBOSE, OoiType.GUIDE, Guide.class, cachingOptions);
    }

    @Override
    public BaseRequest<GuideSnippet> loadGuideSnippet(@NonNull String idOfGuide, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfGuide, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet.class, cachingOptions);
    }

    /**
     * Guide pager. Both the initial request and the pages read verbose Guide objects.
     */
    @NonNull
    @Override
    public PageableRequest<Guide> loadGuides(@NonNull List<String> idsOfGuides, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfGuides,
                loadIntern(idsOfGuides, DisplayOption.VERBOSE, OoiType.GUIDE, Guide.class, cachingOptions),
                new Pager.DataProvider<Guide>()
                {
                    @Override
                    public BaseRequest<List<Guide>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.GUIDE, Guide.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet guide pager, reading each page as GuideSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<GuideSnippet> loadGuideSnippets(@NonNull List<String> idsOfGuides, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfGuides,
                loadIntern(idsOfGuides, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet.class, cachingOptions),
                new Pager.DataProvider<GuideSnippet>()
                {
                    @Override
                    public BaseRequest<List<GuideSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.GUIDE, GuideSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Landing page single loads use OoiType.LANDING_PAGE in the request path.
     */
    @Override
    public BaseRequest<LandingPage> loadLandingPage(@NonNull String idOfLandingPage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfLandingPage, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage.class, cachingOptions);
    }

    @Override
    public BaseRequest<LandingPageSnippet> loadLandingPageSnippet(@NonNull String idOfLandingPage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfLandingPage, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet.class, cachingOptions);
    }

    /**
     * Landing page pager. Every page repeats the verbose load with the captured caching options.
     */
    @NonNull
    @Override
    public PageableRequest<LandingPage> loadLandingPages(@NonNull List<String> idsOfLandingPages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfLandingPages,
                loadIntern(idsOfLandingPages, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage.class, cachingOptions),
                new Pager.DataProvider<LandingPage>()
                {
                    @Override
                    public BaseRequest<List<LandingPage>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.LANDING_PAGE, LandingPage.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet landing page pager, reading each page as LandingPageSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<LandingPageSnippet> loadLandingPageSnippets(@NonNull List<String> idsOfLandingPages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfLandingPages,
                loadIntern(idsOfLandingPages, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet.class, cachingOptions),
                new Pager.DataProvider<LandingPageSnippet>()
                {
                    @Override
                    public BaseRequest<List<LandingPageSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.LANDING_PAGE, LandingPageSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Custom page single loads use OoiType.CUSTOM_PAGE with the matching result class.
     */
    @Override
    public BaseRequest<CustomPage> loadCustomPage(@NonNull String idOfCustomPage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfCustomPage, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage.class, cachingOptions);
    }

    @Override
    public BaseRequest<CustomPageSnippet> loadCustomPageSnippet(@NonNull String idOfCustomPage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfCustomPage, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet.class, cachingOptions);
    }

    /**
     * Custom page pager. The initial request for the full list is built when this method is
     * called.
     */
    @NonNull
    @Override
    public PageableRequest<CustomPage> loadCustomPages(@NonNull List<String> idsOfCustomPages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfCustomPages,
                loadIntern(idsOfCustomPages, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage.class, cachingOptions),
                new Pager.DataProvider<CustomPage>()
                {
                    @Override
                    public BaseRequest<List<CustomPage>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.CUSTOM_PAGE, CustomPage.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet custom page pager, with DisplayOption.SNIPPET throughout.
     */
    @NonNull
    @Override
    public PageableRequest<CustomPageSnippet> loadCustomPageSnippets(@NonNull List<String> idsOfCustomPages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfCustomPages,
                loadIntern(idsOfCustomPages, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet.class, cachingOptions),
                new Pager.DataProvider<CustomPageSnippet>()
                {
                    @Override
                    public BaseRequest<List<CustomPageSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.CUSTOM_PAGE, CustomPageSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Knowledge page single loads use OoiType.KNOWLEDGE_PAGE, read into KnowledgePage or
     * KnowledgePageSnippet.
     */
    @Override
    public BaseRequest<KnowledgePage> loadKnowledgePage(@NonNull String idOfKnowledgePage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfKnowledgePage, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage.class, cachingOptions);
    }

    @Override
    public BaseRequest<KnowledgePageSnippet> loadKnowledgePageSnippet(@NonNull String idOfKnowledgePage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfKnowledgePage, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet.class, cachingOptions);
    }

    /**
     * Knowledge page pager. Pages are loaded verbose with the same caching options.
     */
    @NonNull
    @Override
    public PageableRequest<KnowledgePage> loadKnowledgePages(@NonNull List<String> idsOfKnowledgePages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfKnowledgePages,
                loadIntern(idsOfKnowledgePages, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage.class, cachingOptions),
                new Pager.DataProvider<KnowledgePage>()
                {
                    @Override
                    public BaseRequest<List<KnowledgePage>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.KNOWLEDGE_PAGE, KnowledgePage.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet knowledge page pager, reading each page as KnowledgePageSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<KnowledgePageSnippet> loadKnowledgePageSnippets(@NonNull List<String> idsOfKnowledgePages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfKnowledgePages,
                loadIntern(idsOfKnowledgePages, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet.class, cachingOptions),
                new Pager.DataProvider<KnowledgePageSnippet>()
                {
                    @Override
                    public BaseRequest<List<KnowledgePageSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.KNOWLEDGE_PAGE, KnowledgePageSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Facility single loads use OoiType.FACILITY with the matching result class.
     */
    @Override
    public BaseRequest<Facility> loadFacility(@NonNull String idOfFacility, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfFacility, DisplayOption.VERBOSE, OoiType.FACILITY, Facility.class, cachingOptions);
    }

    @Override
    public BaseRequest<FacilitySnippet> loadFacilitySnippet(@NonNull String idOfFacility, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfFacility, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet.class, cachingOptions);
    }

    /**
     * Facility pager, exposed as loadFacilities. Each page uses the verbose facility load.
     */
    @NonNull
    @Override
    public PageableRequest<Facility> loadFacilities(@NonNull List<String> idsOfFacilities, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfFacilities,
                loadIntern(idsOfFacilities, DisplayOption.VERBOSE, OoiType.FACILITY, Facility.class, cachingOptions),
                new Pager.DataProvider<Facility>()
                {
                    @Override
                    public BaseRequest<List<Facility>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.FACILITY, Facility.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet facility pager, reading each page as FacilitySnippet.
     */
    @NonNull
    @Override
    public PageableRequest<FacilitySnippet> loadFacilitySnippets(@NonNull List<String> idsOfFacilities, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfFacilities,
                loadIntern(idsOfFacilities, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet.class, cachingOptions),
                new Pager.DataProvider<FacilitySnippet>()
                {
                    @Override
                    public BaseRequest<List<FacilitySnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.FACILITY, FacilitySnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Task single loads use OoiType.TASK, read into Task or TaskSnippet.
     */
    @Override
    public BaseRequest<Task> loadTask(@NonNull String idOfTask, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfTask, DisplayOption.VERBOSE, OoiType.TASK, Task.class, cachingOptions);
    }

    @Override
    public BaseRequest<TaskSnippet> loadTaskSnippet(@NonNull String idOfTask, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfTask, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet.class, cachingOptions);
    }

    /**
     * Task pager. The provider repeats the verbose task load for each page of ids.
     */
    @NonNull
    @Override
    public PageableRequest<Task> loadTasks(@NonNull List<String> idsOfTasks, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfTasks,
                loadIntern(idsOfTasks, DisplayOption.VERBOSE, OoiType.TASK, Task.class, cachingOptions),
                new Pager.DataProvider<Task>()
                {
                    @Override
                    public BaseRequest<List<Task>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.TASK, Task.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet task pager, with DisplayOption.SNIPPET for every page.
     */
    @NonNull
    @Override
    public PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull List<String> idsOfTasks, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfTasks,
                loadIntern(idsOfTasks, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet.class, cachingOptions),
                new Pager.DataProvider<TaskSnippet>()
                {
                    @Override
                    public BaseRequest<List<TaskSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.TASK, TaskSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Image single loads use OoiType.IMAGE with the matching result class.
     */
    @Override
    public BaseRequest<Image> loadImage(@NonNull String idOfImage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfImage, DisplayOption.VERBOSE, OoiType.IMAGE, Image.class, cachingOptions);
    }

    @Override
    public BaseRequest<ImageSnippet> loadImageSnippet(@NonNull String idOfImage, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfImage, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet.class, cachingOptions);
    }

    /**
     * Image pager. The initial and page requests both load verbose Image objects.
     */
    @NonNull
    @Override
    public PageableRequest<Image> loadImages(@NonNull List<String> idsOfImages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfImages,
                loadIntern(idsOfImages, DisplayOption.VERBOSE, OoiType.IMAGE, Image.class, cachingOptions),
                new Pager.DataProvider<Image>()
                {
                    @Override
                    public BaseRequest<List<Image>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.IMAGE, Image.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet image pager, reading each page as ImageSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<ImageSnippet> loadImageSnippets(@NonNull List<String> idsOfImages, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfImages,
                loadIntern(idsOfImages, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet.class, cachingOptions),
                new Pager.DataProvider<ImageSnippet>()
                {
                    @Override
                    public BaseRequest<List<ImageSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.IMAGE, ImageSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Document single loads use OoiType.DOCUMENT, read into Document or DocumentSnippet.
     */
    @Override
    public BaseRequest<Document> loadDocument(@NonNull String idOfDocument, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfDocument, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document.class, cachingOptions);
    }

    @Override
    public BaseRequest<DocumentSnippet> loadDocumentSnippet(@NonNull String idOfDocument, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfDocument, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet.class, cachingOptions);
    }

    /**
     * Document pager. Pages use the verbose document load with the captured caching options.
     */
    @NonNull
    @Override
    public PageableRequest<Document> loadDocuments(@NonNull List<String> idsOfDocuments, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfDocuments,
                loadIntern(idsOfDocuments, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document.class, cachingOptions),
                new Pager.DataProvider<Document>()
                {
                    @Override
                    public BaseRequest<List<Document>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.DOCUMENT, Document.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet document pager, with DisplayOption.SNIPPET throughout.
     */
    @NonNull
    @Override
    public PageableRequest<DocumentSnippet> loadDocumentSnippets(@NonNull List<String> idsOfDocuments, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfDocuments,
                loadIntern(idsOfDocuments, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet.class, cachingOptions),
                new Pager.DataProvider<DocumentSnippet>()
                {
                    @Override
                    public BaseRequest<List<DocumentSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.DOCUMENT, DocumentSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Challenge single loads use OoiType.CHALLENGE with the matching result class.
     */
    @Override
    public BaseRequest<Challenge> loadChallenge(@NonNull String idOfChallenge, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfChallenge, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge.class, cachingOptions);
    }

    @Override
    public BaseRequest<ChallengeSnippet> loadChallengeSnippet(@NonNull String idOfChallenge, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfChallenge, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet.class, cachingOptions);
    }

    /**
     * Challenge pager. Each page goes through the verbose challenge load.
     */
    @NonNull
    @Override
    public PageableRequest<Challenge> loadChallenges(@NonNull List<String> idsOfChallenges, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfChallenges,
                loadIntern(idsOfChallenges, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge.class, cachingOptions),
                new Pager.DataProvider<Challenge>()
                {
                    @Override
                    public BaseRequest<List<Challenge>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, OoiType.CHALLENGE, Challenge.class, cachingOptions);
                    }
                });
    }

    /**
     * Snippet challenge pager, reading each page as ChallengeSnippet.
     */
    @NonNull
    @Override
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull List<String> idsOfChallenges, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfChallenges,
                loadIntern(idsOfChallenges, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet.class, cachingOptions),
                new Pager.DataProvider<ChallengeSnippet>()
                {
                    @Override
                    public BaseRequest<List<ChallengeSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, OoiType.CHALLENGE, ChallengeSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Keeps the caller's caching options but drops the type, so the request path has no type
     * segment.
     */
    @Override
    public BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi, @Nullable CachingOptions cachingOptions)
    {
        return loadOoi(idOfOoi, null, cachingOptions);
    }

    /**
     * OoiDetailed.class is the target for any type. The type argument only changes the URL, and it
     * may be null.
     */
    @Override
    public BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi, @Nullable OoiType type, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfOoi, DisplayOption.VERBOSE, type, OoiDetailed.class, cachingOptions);
    }

    @Override
    public BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi, @Nullable CachingOptions cachingOptions)
    {
        return loadOoiSnippet(idOfOoi, null, cachingOptions);
    }

    /**
     * Same as loadOoi with a type, but uses DisplayOption.SNIPPET and the OoiSnippet base class.
     */
    @Override
    public BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi, @Nullable OoiType type, @Nullable CachingOptions cachingOptions)
    {
        return loadIntern(idOfOoi, DisplayOption.SNIPPET, type, OoiSnippet.class, cachingOptions);
    }

    @NonNull
    @Override
    public PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois, @Nullable CachingOptions cachingOptions)
    {
        return loadOois(idsOfOois, null, cachingOptions);
    }

    /**
     * type is final, like cachingOptions, so the anonymous provider can reuse both for each page.
     */
    @NonNull
    @Override
    public PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois, @Nullable final OoiType type, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfOois,
                loadIntern(idsOfOois, DisplayOption.VERBOSE, type, OoiDetailed.class, cachingOptions),
                new Pager.DataProvider<OoiDetailed>()
                {
                    @Override
                    public BaseRequest<List<OoiDetailed>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.VERBOSE, type, OoiDetailed.class, cachingOptions);
                    }
                });
    }

    @NonNull
    @Override
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois, @Nullable CachingOptions cachingOptions)
    {
        return loadOoiSnippets(idsOfOois, null, cachingOptions);
    }

    /**
     * Generic snippet pager. A null type leaves every page's path without a type segment.
     */
    @NonNull
    @Override
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois, @Nullable final OoiType type, @Nullable final CachingOptions cachingOptions)
    {
        return RequestFactory.createPagerRequest(idsOfOois,
                loadIntern(idsOfOois, DisplayOption.SNIPPET, type, OoiSnippet.class, cachingOptions),
                new Pager.DataProvider<OoiSnippet>()
                {
                    @Override
                    public BaseRequest<List<OoiSnippet>> provideRequest(@NonNull List<String> pageIds)
                    {
                        return loadIntern(pageIds, DisplayOption.SNIPPET, type, OoiSnippet.class, cachingOptions);
                    }
                });
    }

    /**
     * Wraps the id in a one-element list, runs the list pipeline, and lets
     * createSingleResultRequest turn the list result into one object. How an empty list is handled
     * is decided there; a list can be empty, for example, when the id is not numeric and nothing
     * else supplied it.
     */
    private <T extends OoiSnippet> BaseRequest<T> loadIntern(final @NonNull String idOfOoi,
            final @Nullable DisplayOption displayOption,
            final @Nullable OoiType type,
            final @NonNull Class<T> classType,
            final @Nullable CachingOptions cachingOptions)
    {
        return RequestFactory.createSingleResultRequest(loadIntern(CollectionUtils.wrap(idOfOoi),
                displayOption, type, classType, cachingOptions));
    }

    /**
     * Central list loader. If the configuration provides a data source, its result comes first and
     * only the ids it lacked are fetched remotely. Otherwise RemoteDataSource loads everything.
     */
    private <T extends OoiSnippet> BaseRequest<List<T>> loadIntern(final @NonNull List<String> idsOfOois,
            final @Nullable DisplayOption displayOption,
            final @Nullable OoiType type,
            final @NonNull Class<T> classType,
            final @Nullable CachingOptions cachingOptions)
    {
        // The data source is looked up from the configuration on each call instead of being stored
        // in a field.
        ContentsModule.DataSource externalDataSource = getConfiguration().getContentsDataSource();
        if (externalDataSource != null) {
            // The external source receives mRemoteContentsDataSource as its first argument, so it
            // can delegate to the remote loader itself. What it returns decides below what still
            // has to be fetched.
            BaseRequest<List<T>> dataSourceRequest = externalDataSource.load(mRemoteContentsDataSource,
                    idsOfOois, displayOption, type, classType, cachingOptions);

            return new ChainedOptionalRequest<List<T>, List<T>>(dataSourceRequest)
            {
                @Override
                public BaseRequest<List<T>> with(@Nullable final List<T> objectsFromDataSource)
                {
                    // A null or empty result means the data source supplied nothing, so all ids go
                    // to the remote source, including its cache stage.
                    if (objectsFromDataSource == null || objectsFromDataSource.isEmpty()) {
                        return mRemoteContentsDataSource.load(null, idsOfOois, displayOption, type, classType, cachingOptions);
                    } else {
                        final Set<String> returnedIds = CollectionUtils.asIdSet(objectsFromDataSource);
                        // This subtraction uses the two-argument form. Example: ids [1, 2, 3] with
                        // the data source returning [3, 1] gives missing {2}.
                        final Set<String> missingIds = CollectionUtils.subtraction(idsOfOois, returnedIds);

                        // Everything was supplied, so the objects are reordered to follow
                        // idsOfOois, and a data source may return them in any order.
                        if (missingIds.isEmpty()) {
                            List<T> objectsInOrder = new ArrayList<>();
                            for (String id : idsOfOois) {
                                // Lookup is by id. A repeated id in idsOfOois adds the same object
                                // again, and objects the source returned without being requested
                                // are left out.
                                T item = CollectionUtils.findFirst(objectsFromDataSource, id);
                                if (item != null) {
                                    objectsInOrder.add(item);
                                }
                            }

                            // The result is already complete, so no network request is built for
                            // this case.
                            return RequestFactory.createResultRequest(objectsInOrder);
                        } else {
                            // Only the missing ids go to the remote source, which still consults
                            // its ObjectCache before fetching.
                            BaseRequest<List<T>> remoteDataRequest = mRemoteContentsDataSource.load(null, new ArrayList<>(missingIds),
                                    displayOption, type, classType, cachingOptions);

                            return new TransformRequest<List<T>, List<T>>(remoteDataRequest)
                            {
                                @Override
                                public List<T> to(@Nullable List<T> remoteDataObjects)
                                {
                                    // Builds the result in the caller's id order. An object from
                                    // the data source wins over a remote one for the same id, and
                                    // ids found in neither place are skipped instead of being
                                    // filled with null. Continuing the example, a remote result of
                                    // [2] gives [1, 2, 3].
                                    List<T> finalResults = new ArrayList<>();

                                    for (String id : idsOfOois) {
                                        final T fromDataSource = CollectionUtils.findFirst(objectsFromDataSource, id);
                                        if (fromDataSource != null) {
                                            finalResults.add(fromDataSource);
                                        } else {
                                            final T fromRemote = CollectionUtils.findFirst(remoteDataObjects, id);
                                            if (fromRemote != null) {
                                                finalResults.add(fromRemote);
                                            }
                                        }
                                    }

                                    return finalResults;
                                }
                            };
                        }
                    }
                }
            };
        }

        // With no external source, the remote source loads everything. Null is passed as
        // dataSource because RemoteDataSource never reads it.
        return mRemoteContentsDataSource.load(null, idsOfOois, displayOption, type, classType, cachingOptions);
    }

    @Nullable
    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        return CachingOptions.builder()
                .maxStale(15 * 60)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
    }

    /**
     * Creates a new RelatedApi on every call, sharing this API's OA and configuration. No instance
     * is kept between calls.
     */
    @NonNull
    @Override
    public ContentsModule.RelatedModule related()
    {
        return new RelatedApi(getOA(), getConfiguration());
    }

    /**
     * Creates a new AvailabilityApi on every call, sharing this API's OA and configuration.
     */
    @NonNull
    @Override
    public AvailabilityModule availability()
    {
        return new AvailabilityApi(getOA(), getConfiguration());
    }
}
