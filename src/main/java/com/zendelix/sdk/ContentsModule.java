/*
 * Declares by-id loaders for each content kind in four forms: single full object, single snippet,
 * list of full objects and list of snippets. Single ids answer a BaseRequest and id lists a
 * PageableRequest. Every content loader is declared twice, once plainly and once with a trailing
 * @Nullable CachingOptions. Generic Ooi loaders cover objects whose kind is not fixed, optionally
 * narrowed by an OoiType. Related contents and availabilities come from the sub-modules returned
 * by related() and availability(), and getRelatedDataSource links an object DataSource to a
 * related-id DataSource.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.objects.availability.Availability;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.IdListResponse;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.contents.DisplayOption;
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
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.contents.ContentsApi}.
 */
public interface ContentsModule extends BaseModule
{
    /**
     * A single non-null id yields one full Tour through a BaseRequest; the next line is the same
     * lookup answering the lighter TourSnippet type.
     */
    BaseRequest<Tour> loadTour(@NonNull String idOfTour);

    BaseRequest<TourSnippet> loadTourSnippet(@NonNull String idOfTour);

    /**
     * The list forms swap BaseRequest for a PageableRequest of the element type, unlike the
     * single-id loaders above.
     */
    PageableRequest<Tour> loadTours(@NonNull List<String> idsOfTours);

    PageableRequest<TourSnippet> loadTourSnippets(@NonNull List<String> idsOfTours);

    /**
     * Tracks get the same four loaders; CommunitySynchronizationModule.loadTracks returns the same
     * Track type for the user's own tracks, but wrapped in CommunityResult.
     */
    BaseRequest<Track> loadTrack(@NonNull String idOfTrack);

    BaseRequest<TrackSnippet> loadTrackSnippet(@NonNull String idOfTrack);

    PageableRequest<Track> loadTracks(@NonNull List<String> idsOfTracks);

    PageableRequest<TrackSnippet> loadTrackSnippets(@NonNull List<String> idsOfTracks);

    /**
     * Poi follows the four-loader pattern; Poi is also the type the synchronization module's
     * createPoi and updatePoi answer inside a SyncAnswer.
     */
    BaseRequest<Poi> loadPoi(@NonNull String idOfPoi);

    BaseRequest<PoiSnippet> loadPoiSnippet(@NonNull String idOfPoi);

    PageableRequest<Poi> loadPois(@NonNull List<String> idsOfPois);

    PageableRequest<PoiSnippet> loadPoiSnippets(@NonNull List<String> idsOfPois);

    /**
     * Gastronomy uses the plural loadGastronomies for full objects, while the snippet list keeps
     * the singular stem in loadGastronomySnippets.
     */
    BaseRequest<Gastronomy> loadGastronomy(@NonNull String idOfGastronomy);

    BaseRequest<GastronomySnippet> loadGastronomySnippet(@NonNull String idOfGastronomy);

    PageableRequest<Gastronomy> loadGastronomies(@NonNull List<String> idsOfGastronomies);

    PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull List<String> idsOfGastronomies);

    /**
     * Webcams follow the four-loader pattern; their CachingOptions twins sit in the second half of
     * the interface.
     */
    BaseRequest<Webcam> loadWebcam(@NonNull String idOfWebcam);

    BaseRequest<WebcamSnippet> loadWebcamSnippet(@NonNull String idOfWebcam);

    PageableRequest<Webcam> loadWebcams(@NonNull List<String> idsOfWebcams);

    PageableRequest<WebcamSnippet> loadWebcamSnippets(@NonNull List<String> idsOfWebcams);

    /**
     * Regions follow the four-loader pattern with Region and RegionSnippet.
     */
    BaseRequest<Region> loadRegion(@NonNull String idOfRegion);

    BaseRequest<RegionSnippet> loadRegionSnippet(@NonNull String idOfRegion);

    PageableRequest<Region> loadRegions(@NonNull List<String> idsOfRegions);

    PageableRequest<RegionSnippet> loadRegionSnippets(@NonNull List<String> idsOfRegions);

    /**
     * Avalanche reports follow the four-loader pattern; the id parameter is non-null as everywhere
     * in this interface.
     */
    BaseRequest<AvalancheReport> loadAvalancheReport(@NonNull String idOfAvalancheReport);

    BaseRequest<AvalancheReportSnippet> loadAvalancheReportSnippet(@NonNull String idOfAvalancheReport);

    PageableRequest<AvalancheReport> loadAvalancheReports(@NonNull List<String> idsOfAvalancheReports);

    PageableRequest<AvalancheReportSnippet> loadAvalancheReportSnippets(@NonNull List<String> idsOfAvalancheReports);

    /**
     * Accessibility reports follow the four-loader pattern with their own snippet type.
     */
    BaseRequest<AccessibilityReport> loadAccessibilityReport(@NonNull String idOfAccessibilityReport);

    BaseRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippet(@NonNull String idOfAccessibilityReport);

    PageableRequest<AccessibilityReport> loadAccessibilityReports(@NonNull List<String> idsOfAccessibilityReports);

    PageableRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippets(@NonNull List<String> idsOfAccessibilityReports);

    /**
     * Comments loaded here by id are the same Comment type that CommunityModule.loadComments pages
     * through by CommentsContentQuery.
     */
    BaseRequest<Comment> loadComment(@NonNull String idOfComment);

    BaseRequest<CommentSnippet> loadCommentSnippet(@NonNull String idOfComment);

    PageableRequest<Comment> loadComments(@NonNull List<String> idsOfComments);

    PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull List<String> idsOfComments);

    /**
     * Conditions share their Condition type with CommunityModule.loadConditions and with the
     * synchronization module's condition cycle.
     */
    BaseRequest<Condition> loadCondition(@NonNull String idOfCondition);

    BaseRequest<ConditionSnippet> loadConditionSnippet(@NonNull String idOfCondition);

    PageableRequest<Condition> loadConditions(@NonNull List<String> idsOfConditions);

    PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull List<String> idsOfConditions);

    /**
     * Events follow the four-loader pattern with Event and EventSnippet.
     */
    BaseRequest<Event> loadEvent(@NonNull String idOfEvent);

    BaseRequest<EventSnippet> loadEventSnippet(@NonNull String idOfEvent);

    PageableRequest<Event> loadEvents(@NonNull List<String> idsOfEvents);

    PageableRequest<EventSnippet> loadEventSnippets(@NonNull List<String> idsOfEvents);

    /**
     * Lodgings follow the four-loader pattern with Lodging and LodgingSnippet.
     */
    BaseRequest<Lodging> loadLodging(@NonNull String idOfLodging);

    BaseRequest<LodgingSnippet> loadLodgingSnippet(@NonNull String idOfLodging);

    PageableRequest<Lodging> loadLodgings(@NonNull List<String> idsOfLodgings);

    PageableRequest<LodgingSnippet> loadLodgingSnippets(@NonNull List<String> idsOfLodgings);

    /**
     * Offers follow the four-loader pattern with Offer and OfferSnippet.
     */
    BaseRequest<Offer> loadOffer(@NonNull String idOfOffer);

    BaseRequest<OfferSnippet> loadOfferSnippet(@NonNull String idOfOffer);

    PageableRequest<Offer> loadOffers(@NonNull List<String> idsOfOffers);

    PageableRequest<OfferSnippet> loadOfferSnippets(@NonNull List<String> idsOfOffers);

    /**
     * Stories use the irregular plural loadStories for the full-object list.
     */
    BaseRequest<Story> loadStory(@NonNull String idOfStory);

    BaseRequest<StorySnippet> loadStorySnippet(@NonNull String idOfStory);

    PageableRequest<Story> loadStories(@NonNull List<String> idsOfStories);

    PageableRequest<StorySnippet> loadStorySnippets(@NonNull List<String> idsOfStories);

    /**
     * Ski resorts follow the four-loader pattern with SkiResort and SkiResortSnippet.
     */
    BaseRequest<SkiResort> loadSkiResort(@NonNull String idOfSkiResort);

    BaseRequest<SkiResortSnippet> loadSkiResortSnippet(@NonNull String idOfSkiResort);

    PageableRequest<SkiResort> loadSkiResorts(@NonNull List<String> idsOfSkiResorts);

    PageableRequest<SkiResortSnippet> loadSkiResortSnippets(@NonNull List<String> idsOfSkiResorts);

    /**
     * Literature keeps one name for the single and the list loader, so the overloads differ only
     * by String versus List argument.
     */
    BaseRequest<Literature> loadLiterature(@NonNull String idOfLiterature);

    BaseRequest<LiteratureSnippet> loadLiteratureSnippet(@NonNull String idOfLiterature);

    /**
     * Java picks this overload by the List argument; a bare null first argument would not compile,
     * because both loadLiterature overloads accept it.
     */
    PageableRequest<Literature> loadLiterature(@NonNull List<String> idsOfLiterature);

    PageableRequest<LiteratureSnippet> loadLiteratureSnippets(@NonNull List<String> idsOfLiterature);

    /**
     * Baskets share their type with CommunityModule.loadBaskets and with the synchronization
     * module's basket cycle.
     */
    BaseRequest<Basket> loadBasket(@NonNull String idOfBasket);

    BaseRequest<BasketSnippet> loadBasketSnippet(@NonNull String idOfBasket);

    PageableRequest<Basket> loadBaskets(@NonNull List<String> idsOfBaskets);

    PageableRequest<BasketSnippet> loadBasketSnippets(@NonNull List<String> idsOfBaskets);

    /**
     * Huts follow the four-loader pattern with Hut and HutSnippet.
     */
    BaseRequest<Hut> loadHut(@NonNull String idOfHut);

    BaseRequest<HutSnippet> loadHutSnippet(@NonNull String idOfHut);

    PageableRequest<Hut> loadHuts(@NonNull List<String> idsOfHuts);

    PageableRequest<HutSnippet> loadHutSnippets(@NonNull List<String> idsOfHuts);

    /**
     * User is also the type the synchronization module's loadProfile answers, there wrapped in
     * CommunityResult.
     */
    BaseRequest<User> loadUser(@NonNull String idOfUser);

    BaseRequest<UserSnippet> loadUserSnippet(@NonNull String idOfUser);

    PageableRequest<User> loadUsers(@NonNull List<String> idsOfUsers);

    PageableRequest<UserSnippet> loadUserSnippets(@NonNull List<String> idsOfUsers);

    /**
     * Organizations follow the four-loader pattern with Organization and OrganizationSnippet.
     */
    BaseRequest<Organization> loadOrganization(@NonNull String idOfOrganization);

    BaseRequest<OrganizationSnippet> loadOrganizationSnippet(@NonNull String idOfOrganization);

    PageableRequest<Organization> loadOrganizations(@NonNull List<String> idsOfOrganizations);

    PageableRequest<OrganizationSnippet> loadOrganizationSnippets(@NonNull List<String> idsOfOrganizations);

    /**
     * Guides follow the four-loader pattern with Guide and GuideSnippet.
     */
    BaseRequest<Guide> loadGuide(@NonNull String idOfGuide);

    BaseRequest<GuideSnippet> loadGuideSnippet(@NonNull String idOfGuide);

    PageableRequest<Guide> loadGuides(@NonNull List<String> idsOfGuides);

    PageableRequest<GuideSnippet> loadGuideSnippets(@NonNull List<String> idsOfGuides);

    /**
     * Landing pages follow the four-loader pattern with their own snippet type.
     */
    BaseRequest<LandingPage> loadLandingPage(@NonNull String idOfLandingPage);

    BaseRequest<LandingPageSnippet> loadLandingPageSnippet(@NonNull String idOfLandingPage);

    PageableRequest<LandingPage> loadLandingPages(@NonNull List<String> idsOfLandingPages);

    PageableRequest<LandingPageSnippet> loadLandingPageSnippets(@NonNull List<String> idsOfLandingPages);

    /**
     * Custom pages follow the four-loader pattern with CustomPage and CustomPageSnippet.
     */
    BaseRequest<CustomPage> loadCustomPage(@NonNull String idOfCustomPage);

    BaseRequest<CustomPageSnippet> loadCustomPageSnippet(@NonNull String idOfCustomPage);

    PageableRequest<CustomPage> loadCustomPages(@NonNull List<String> idsOfCustomPages);

    PageableRequest<CustomPageSnippet> loadCustomPageSnippets(@NonNull List<String> idsOfCustomPages);

    /**
     * Knowledge pages follow the four-loader pattern with their own snippet type.
     */
    BaseRequest<KnowledgePage> loadKnowledgePage(@NonNull String idOfKnowledgePage);

    BaseRequest<KnowledgePageSnippet> loadKnowledgePageSnippet(@NonNull String idOfKnowledgePage);

    PageableRequest<KnowledgePage> loadKnowledgePages(@NonNull List<String> idsOfKnowledgePages);

    PageableRequest<KnowledgePageSnippet> loadKnowledgePageSnippets(@NonNull List<String> idsOfKnowledgePages);

    /**
     * Facilities here take plain ids and return no CommunityResult, unlike
     * CmsCommunityAddonModule.loadFacilities, which takes mapping ids.
     */
    BaseRequest<Facility> loadFacility(@NonNull String idOfFacility);

    BaseRequest<FacilitySnippet> loadFacilitySnippet(@NonNull String idOfFacility);

    PageableRequest<Facility> loadFacilities(@NonNull List<String> idsOfFacilities);

    PageableRequest<FacilitySnippet> loadFacilitySnippets(@NonNull List<String> idsOfFacilities);

    /**
     * Tasks mirror facilities: plain ids here, while CmsCommunityAddonModule.loadTasks takes
     * mapping ids and wraps the list.
     */
    BaseRequest<Task> loadTask(@NonNull String idOfTask);

    BaseRequest<TaskSnippet> loadTaskSnippet(@NonNull String idOfTask);

    PageableRequest<Task> loadTasks(@NonNull List<String> idsOfTasks);

    PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull List<String> idsOfTasks);

    /**
     * Image is the type the synchronization module's createImage answers in a SyncAnswer, where an
     * image is created against an ooiId.
     */
    BaseRequest<Image> loadImage(@NonNull String idOfImage);

    BaseRequest<ImageSnippet> loadImageSnippet(@NonNull String idOfImage);

    PageableRequest<Image> loadImages(@NonNull List<String> idsOfImages);

    PageableRequest<ImageSnippet> loadImageSnippets(@NonNull List<String> idsOfImages);

    /**
     * Documents follow the four-loader pattern; the synchronization module can create them but
     * declares no loader for them.
     */
    BaseRequest<Document> loadDocument(@NonNull String idOfDocument);

    BaseRequest<DocumentSnippet> loadDocumentSnippet(@NonNull String idOfDocument);

    PageableRequest<Document> loadDocuments(@NonNull List<String> idsOfDocuments);

    PageableRequest<DocumentSnippet> loadDocumentSnippets(@NonNull List<String> idsOfDocuments);

    /**
     * Challenges load by id here, while CommunityChallengesModule pages through all challenges
     * without ids.
     */
    BaseRequest<Challenge> loadChallenge(@NonNull String idOfChallenge);

    BaseRequest<ChallengeSnippet> loadChallengeSnippet(@NonNull String idOfChallenge);

    PageableRequest<Challenge> loadChallenges(@NonNull List<String> idsOfChallenges);

    PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull List<String> idsOfChallenges);

    /**
     * The generic loaders answer OoiDetailed or OoiSnippet as base types, so callers cast to the
     * concrete kind they expect.
     */
    BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi);

    BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi, @Nullable OoiType type);

    /**
     * The same cast is needed for loadOoiSnippet(id, null), which has the same pair of nullable
     * overloads.
     */
    BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi);

    BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi, @Nullable OoiType type);

    /**
     * The generic list forms return a PageableRequest like the typed lists and carry the same
     * OoiType overloads, with the same null ambiguity.
     */
    PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois);

    PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois, @Nullable OoiType type);

    PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois);

    PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois, @Nullable OoiType type);

    BaseRequest<Tour> loadTour(@NonNull String idOfTour, @Nullable CachingOptions cachingOptions);

    BaseRequest<TourSnippet> loadTourSnippet(@NonNull String idOfTour, @Nullable CachingOptions cachingOptions);

    PageableRequest<Tour> loadTours(@NonNull List<String> idsOfTours, @Nullable CachingOptions cachingOptions);

    PageableRequest<TourSnippet> loadTourSnippets(@NonNull List<String> idsOfTours, @Nullable CachingOptions cachingOptions);

    /**
     * Track twins with CachingOptions, same result types as the plain forms.
     */
    BaseRequest<Track> loadTrack(@NonNull String idOfTrack, @Nullable CachingOptions cachingOptions);

    BaseRequest<TrackSnippet> loadTrackSnippet(@NonNull String idOfTrack, @Nullable CachingOptions cachingOptions);

    PageableRequest<Track> loadTracks(@NonNull List<String> idsOfTracks, @Nullable CachingOptions cachingOptions);

    PageableRequest<TrackSnippet> loadTrackSnippets(@NonNull List<String> idsOfTracks, @Nullable CachingOptions cachingOptions);

    /**
     * Poi twins with CachingOptions.
     */
    BaseRequest<Poi> loadPoi(@NonNull String idOfPoi, @Nullable CachingOptions cachingOptions);

    BaseRequest<PoiSnippet> loadPoiSnippet(@NonNull String idOfPoi, @Nullable CachingOptions cachingOptions);

    PageableRequest<Poi> loadPois(@NonNull List<String> idsOfPois, @Nullable CachingOptions cachingOptions);

    PageableRequest<PoiSnippet> loadPoiSnippets(@NonNull List<String> idsOfPois, @Nullable CachingOptions cachingOptions);

    BaseRequest<Gastronomy> loadGastronomy(@NonNull String idOfGastronomy, @Nullable CachingOptions cachingOptions);

    BaseRequest<GastronomySnippet> loadGastronomySnippet(@NonNull String idOfGastronomy, @Nullable CachingOptions cachingOptions);

    PageableRequest<Gastronomy> loadGastronomies(@NonNull List<String> idsOfGastronomies, @Nullable CachingOptions cachingOptions);

    PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull List<String> idsOfGastronomies, @Nullable CachingOptions cachingOptions);

    BaseRequest<Webcam> loadWebcam(@NonNull String idOfWebcam, @Nullable CachingOptions cachingOptions);

    BaseRequest<WebcamSnippet> loadWebcamSnippet(@NonNull String idOfWebcam, @Nullable CachingOptions cachingOptions);

    PageableRequest<Webcam> loadWebcams(@NonNull List<String> idsOfWebcams, @Nullable CachingOptions cachingOptions);

    PageableRequest<WebcamSnippet> loadWebcamSnippets(@NonNull List<String> idsOfWebcams, @Nullable CachingOptions cachingOptions);

    BaseRequest<Region> loadRegion(@NonNull String idOfRegion, @Nullable CachingOptions cachingOptions);

    BaseRequest<RegionSnippet> loadRegionSnippet(@NonNull String idOfRegion, @Nullable CachingOptions cachingOptions);

    PageableRequest<Region> loadRegions(@NonNull List<String> idsOfRegions, @Nullable CachingOptions cachingOptions);

    PageableRequest<RegionSnippet> loadRegionSnippets(@NonNull List<String> idsOfRegions, @Nullable CachingOptions cachingOptions);

    BaseRequest<AvalancheReport> loadAvalancheReport(@NonNull String idOfAvalancheReport, @Nullable CachingOptions cachingOptions);

    BaseRequest<AvalancheReportSnippet> loadAvalancheReportSnippet(@NonNull String idOfAvalancheReport, @Nullable CachingOptions cachingOptions);

    PageableRequest<AvalancheReport> loadAvalancheReports(@NonNull List<String> idsOfAvalancheReports, @Nullable CachingOptions cachingOptions);

    PageableRequest<AvalancheReportSnippet> loadAvalancheReportSnippets(@NonNull List<String> idsOfAvalancheReports, @Nullable CachingOptions cachingOptions);

    BaseRequest<AccessibilityReport> loadAccessibilityReport(@NonNull String idOfAccessibilityReport, @Nullable CachingOptions cachingOptions);

    BaseRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippet(@NonNull String idOfAccessibilityReport, @Nullable CachingOptions cachingOptions);

    PageableRequest<AccessibilityReport> loadAccessibilityReports(@NonNull List<String> idsOfAccessibilityReports, @Nullable CachingOptions cachingOptions);

    PageableRequest<AccessibilityReportSnippet> loadAccessibilityReportSnippets(@NonNull List<String> idsOfAccessibilityReports, @Nullable CachingOptions cachingOptions);

    /**
     * Comment twins take CachingOptions last, as CommunityModule.loadComments does with its query.
     */
    BaseRequest<Comment> loadComment(@NonNull String idOfComment, @Nullable CachingOptions cachingOptions);

    BaseRequest<CommentSnippet> loadCommentSnippet(@NonNull String idOfComment, @Nullable CachingOptions cachingOptions);

    PageableRequest<Comment> loadComments(@NonNull List<String> idsOfComments, @Nullable CachingOptions cachingOptions);

    PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull List<String> idsOfComments, @Nullable CachingOptions cachingOptions);

    BaseRequest<Condition> loadCondition(@NonNull String idOfCondition, @Nullable CachingOptions cachingOptions);

    BaseRequest<ConditionSnippet> loadConditionSnippet(@NonNull String idOfCondition, @Nullable CachingOptions cachingOptions);

    PageableRequest<Condition> loadConditions(@NonNull List<String> idsOfConditions, @Nullable CachingOptions cachingOptions);

    PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull List<String> idsOfConditions, @Nullable CachingOptions cachingOptions);

    BaseRequest<Event> loadEvent(@NonNull String idOfEvent, @Nullable CachingOptions cachingOptions);

    BaseRequest<EventSnippet> loadEventSnippet(@NonNull String idOfEvent, @Nullable CachingOptions cachingOptions);

    PageableRequest<Event> loadEvents(@NonNull List<String> idsOfEvents, @Nullable CachingOptions cachingOptions);

    PageableRequest<EventSnippet> loadEventSnippets(@NonNull List<String> idsOfEvents, @Nullable CachingOptions cachingOptions);

    BaseRequest<Lodging> loadLodging(@NonNull String idOfLodging, @Nullable CachingOptions cachingOptions);

    BaseRequest<LodgingSnippet> loadLodgingSnippet(@NonNull String idOfLodging, @Nullable CachingOptions cachingOptions);

    PageableRequest<Lodging> loadLodgings(@NonNull List<String> idsOfLodgings, @Nullable CachingOptions cachingOptions);

    PageableRequest<LodgingSnippet> loadLodgingSnippets(@NonNull List<String> idsOfLodgings, @Nullable CachingOptions cachingOptions);

    BaseRequest<Offer> loadOffer(@NonNull String idOfOffer, @Nullable CachingOptions cachingOptions);

    BaseRequest<OfferSnippet> loadOfferSnippet(@NonNull String idOfOffer, @Nullable CachingOptions cachingOptions);

    PageableRequest<Offer> loadOffers(@NonNull List<String> idsOfOffers, @Nullable CachingOptions cachingOptions);

    PageableRequest<OfferSnippet> loadOfferSnippets(@NonNull List<String> idsOfOffers, @Nullable CachingOptions cachingOptions);

    BaseRequest<Story> loadStory(@NonNull String idOfStory, @Nullable CachingOptions cachingOptions);

    BaseRequest<StorySnippet> loadStorySnippet(@NonNull String idOfStory, @Nullable CachingOptions cachingOptions);

    PageableRequest<Story> loadStories(@NonNull List<String> idsOfStories, @Nullable CachingOptions cachingOptions);

    PageableRequest<StorySnippet> loadStorySnippets(@NonNull List<String> idsOfStories, @Nullable CachingOptions cachingOptions);

    BaseRequest<SkiResort> loadSkiResort(@NonNull String idOfSkiResort, @Nullable CachingOptions cachingOptions);

    BaseRequest<SkiResortSnippet> loadSkiResortSnippet(@NonNull String idOfSkiResort, @Nullable CachingOptions cachingOptions);

    PageableRequest<SkiResort> loadSkiResorts(@NonNull List<String> idsOfSkiResorts, @Nullable CachingOptions cachingOptions);

    PageableRequest<SkiResortSnippet> loadSkiResortSnippets(@NonNull List<String> idsOfSkiResorts, @Nullable CachingOptions cachingOptions);

    BaseRequest<Literature> loadLiterature(@NonNull String idOfLiterature, @Nullable CachingOptions cachingOptions);

    BaseRequest<LiteratureSnippet> loadLiteratureSnippet(@NonNull String idOfLiterature, @Nullable CachingOptions cachingOptions);

    /**
     * The shared loadLiterature name needs the same care here: with a CachingOptions second
     * argument, a bare null first argument still fits both overloads.
     */
    PageableRequest<Literature> loadLiterature(@NonNull List<String> idsOfLiterature, @Nullable CachingOptions cachingOptions);

    PageableRequest<LiteratureSnippet> loadLiteratureSnippets(@NonNull List<String> idsOfLiterature, @Nullable CachingOptions cachingOptions);

    BaseRequest<Basket> loadBasket(@NonNull String idOfBasket, @Nullable CachingOptions cachingOptions);

    BaseRequest<BasketSnippet> loadBasketSnippet(@NonNull String idOfBasket, @Nullable CachingOptions cachingOptions);

    PageableRequest<Basket> loadBaskets(@NonNull List<String> idsOfBaskets, @Nullable CachingOptions cachingOptions);

    PageableRequest<BasketSnippet> loadBasketSnippets(@NonNull List<String> idsOfBaskets, @Nullable CachingOptions cachingOptions);

    /**
     * User, Organization and Hut twins appear in a different order than their plain forms above,
     * so pair the twins by name, not by position.
     */
    BaseRequest<User> loadUser(@NonNull String idOfUser, @Nullable CachingOptions cachingOptions);

    BaseRequest<UserSnippet> loadUserSnippet(@NonNull String idOfUser, @Nullable CachingOptions cachingOptions);

    PageableRequest<User> loadUsers(@NonNull List<String> idsOfUsers, @Nullable CachingOptions cachingOptions);

    PageableRequest<UserSnippet> loadUserSnippets(@NonNull List<String> idsOfUsers, @Nullable CachingOptions cachingOptions);

    BaseRequest<Organization> loadOrganization(@NonNull String idOfOrganization, @Nullable CachingOptions cachingOptions);

    BaseRequest<OrganizationSnippet> loadOrganizationSnippet(@NonNull String idOfOrganization, @Nullable CachingOptions cachingOptions);

    PageableRequest<Organization> loadOrganizations(@NonNull List<String> idsOfOrganizations, @Nullable CachingOptions cachingOptions);

    PageableRequest<OrganizationSnippet> loadOrganizationSnippets(@NonNull List<String> idsOfOrganizations, @Nullable CachingOptions cachingOptions);

    BaseRequest<Hut> loadHut(@NonNull String idOfHut, @Nullable CachingOptions cachingOptions);

    BaseRequest<HutSnippet> loadHutSnippet(@NonNull String idOfHut, @Nullable CachingOptions cachingOptions);

    PageableRequest<Hut> loadHuts(@NonNull List<String> idsOfHuts, @Nullable CachingOptions cachingOptions);

    PageableRequest<HutSnippet> loadHutSnippets(@NonNull List<String> idsOfHuts, @Nullable CachingOptions cachingOptions);

    BaseRequest<Guide> loadGuide(@NonNull String idOfGuide, @Nullable CachingOptions cachingOptions);

    BaseRequest<GuideSnippet> loadGuideSnippet(@NonNull String idOfGuide, @Nullable CachingOptions cachingOptions);

    PageableRequest<Guide> loadGuides(@NonNull List<String> idsOfGuides, @Nullable CachingOptions cachingOptions);

    PageableRequest<GuideSnippet> loadGuideSnippets(@NonNull List<String> idsOfGuides, @Nullable CachingOptions cachingOptions);

    BaseRequest<LandingPage> loadLandingPage(@NonNull String idOfLandingPage, @Nullable CachingOptions cachingOptions);

    BaseRequest<LandingPageSnippet> loadLandingPageSnippet(@NonNull String idOfLandingPage, @Nullable CachingOptions cachingOptions);

    PageableRequest<LandingPage> loadLandingPages(@NonNull List<String> idsOfLandingPages, @Nullable CachingOptions cachingOptions);

    PageableRequest<LandingPageSnippet> loadLandingPageSnippets(@NonNull List<String> idsOfLandingPages, @Nullable CachingOptions cachingOptions);

    BaseRequest<CustomPage> loadCustomPage(@NonNull String idOfCustomPage, @Nullable CachingOptions cachingOptions);

    BaseRequest<CustomPageSnippet> loadCustomPageSnippet(@NonNull String idOfCustomPage, @Nullable CachingOptions cachingOptions);

    PageableRequest<CustomPage> loadCustomPages(@NonNull List<String> idsOfCustomPages, @Nullable CachingOptions cachingOptions);

    PageableRequest<CustomPageSnippet> loadCustomPageSnippets(@NonNull List<String> idsOfCustomPages, @Nullable CachingOptions cachingOptions);

    BaseRequest<KnowledgePage> loadKnowledgePage(@NonNull String idOfKnowledgePage, @Nullable CachingOptions cachingOptions);

    BaseRequest<KnowledgePageSnippet> loadKnowledgePageSnippet(@NonNull String idOfKnowledgePage, @Nullable CachingOptions cachingOptions);

    PageableRequest<KnowledgePage> loadKnowledgePages(@NonNull List<String> idsOfKnowledgePages, @Nullable CachingOptions cachingOptions);

    PageableRequest<KnowledgePageSnippet> loadKnowledgePageSnippets(@NonNull List<String> idsOfKnowledgePages, @Nullable CachingOptions cachingOptions);

    /**
     * Facility twins; CmsCommunityAddonModule declares no CachingOptions for its facility calls.
     */
    BaseRequest<Facility> loadFacility(@NonNull String idOfFacility, @Nullable CachingOptions cachingOptions);

    BaseRequest<FacilitySnippet> loadFacilitySnippet(@NonNull String idOfFacility, @Nullable CachingOptions cachingOptions);

    PageableRequest<Facility> loadFacilities(@NonNull List<String> idsOfFacilities, @Nullable CachingOptions cachingOptions);

    PageableRequest<FacilitySnippet> loadFacilitySnippets(@NonNull List<String> idsOfFacilities, @Nullable CachingOptions cachingOptions);

    BaseRequest<Task> loadTask(@NonNull String idOfTask, @Nullable CachingOptions cachingOptions);

    BaseRequest<TaskSnippet> loadTaskSnippet(@NonNull String idOfTask, @Nullable CachingOptions cachingOptions);

    PageableRequest<Task> loadTasks(@NonNull List<String> idsOfTasks, @Nullable CachingOptions cachingOptions);

    PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull List<String> idsOfTasks, @Nullable CachingOptions cachingOptions);

    BaseRequest<Image> loadImage(@NonNull String idOfImage, @Nullable CachingOptions cachingOptions);

    BaseRequest<ImageSnippet> loadImageSnippet(@NonNull String idOfImage, @Nullable CachingOptions cachingOptions);

    PageableRequest<Image> loadImages(@NonNull List<String> idsOfImages, @Nullable CachingOptions cachingOptions);

    PageableRequest<ImageSnippet> loadImageSnippets(@NonNull List<String> idsOfImages, @Nullable CachingOptions cachingOptions);

    BaseRequest<Document> loadDocument(@NonNull String idOfDocument, @Nullable CachingOptions cachingOptions);

    BaseRequest<DocumentSnippet> loadDocumentSnippet(@NonNull String idOfDocument, @Nullable CachingOptions cachingOptions);

    PageableRequest<Document> loadDocuments(@NonNull List<String> idsOfDocuments, @Nullable CachingOptions cachingOptions);

    PageableRequest<DocumentSnippet> loadDocumentSnippets(@NonNull List<String> idsOfDocuments, @Nullable CachingOptions cachingOptions);

    BaseRequest<Challenge> loadChallenge(@NonNull String idOfChallenge, @Nullable CachingOptions cachingOptions);

    BaseRequest<ChallengeSnippet> loadChallengeSnippet(@NonNull String idOfChallenge, @Nullable CachingOptions cachingOptions);

    PageableRequest<Challenge> loadChallenges(@NonNull List<String> idsOfChallenges, @Nullable CachingOptions cachingOptions);

    PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull List<String> idsOfChallenges, @Nullable CachingOptions cachingOptions);

    /**
     * With CachingOptions as the second argument, a null literal again collides with the OoiType
     * overload; the three-argument form below avoids the ambiguity.
     */
    BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi, @Nullable CachingOptions cachingOptions);

    /**
     * Takes both an optional type and optional caching; either may be null here without ambiguity,
     * because no other overload has three arguments.
     */
    BaseRequest<OoiDetailed> loadOoi(@NonNull String idOfOoi, @Nullable OoiType type, @Nullable CachingOptions cachingOptions);

    BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi, @Nullable CachingOptions cachingOptions);

    BaseRequest<OoiSnippet> loadOoiSnippet(@NonNull String idOfOoi, @Nullable OoiType type, @Nullable CachingOptions cachingOptions);

    /**
     * The generic list twins mirror the single-id ones, with the same two- and three-argument
     * overloads.
     */
    PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois, @Nullable CachingOptions cachingOptions);

    PageableRequest<OoiDetailed> loadOois(@NonNull List<String> idsOfOois, @Nullable OoiType type, @Nullable CachingOptions cachingOptions);

    PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois, @Nullable CachingOptions cachingOptions);

    PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull List<String> idsOfOois, @Nullable OoiType type, @Nullable CachingOptions cachingOptions);

    /**
     * Returns the related-contents sub-module declared as a nested interface further down.
     */
    ContentsModule.RelatedModule related();

    /**
     * Returns the availability sub-module declared at the end of this interface.
     */
    AvailabilityModule availability();


    /**
     * Loads objects before (or instead of) the remote source. {@code dataSource} is the source to
     * fall back to, or null.
     */
    interface DataSource
    {
        <T extends OoiSnippet> BaseRequest<List<T>> load(@Nullable DataSource dataSource, @NonNull List<String> ids, @Nullable DisplayOption displayOption, @Nullable OoiType type, @NonNull Class<T> classType, @Nullable CachingOptions cachingOptions);

        @Nullable
        RelatedModule.DataSource getRelatedDataSource();
    }

    /**
     * Contents related to one object (comments, conditions, images, challenges ...).
     */
    interface RelatedModule extends BaseModule
    {
        /**
         * Related contents use the same trio as the community modules: ids in a BaseRequest,
         * snippets and full objects in a PageableRequest.
         */
        BaseRequest<IdListResponse> findIds(@NonNull RelatedQuery query);

        BaseRequest<IdListResponse> findIds(@NonNull RelatedQuery query, @Nullable CachingOptions cachingOptions);

        /**
         * Snippets are typed as the base OoiSnippet, since a RelatedQuery can yield objects of
         * mixed kinds through this one method.
         */
        PageableRequest<OoiSnippet> findOoiSnippets(@NonNull RelatedQuery query);

        PageableRequest<OoiSnippet> findOoiSnippets(@NonNull RelatedQuery query, @Nullable CachingOptions cachingOptions);

        PageableRequest<OoiDetailed> findOois(@NonNull RelatedQuery query);

        PageableRequest<OoiDetailed> findOois(@NonNull RelatedQuery query, @Nullable CachingOptions cachingOptions);

        /**
         * Loads related ids before (or instead of) the remote source; {@code index} is the source
         * to fall back to, or null.
         */
        interface DataSource
        {
            /**
             * Returns the same IdListResponse type as findIds, the step that precedes loading
             * snippets or objects.
             */
            BaseRequest<IdListResponse> loadIds(@Nullable DataSource index, @NonNull RelatedQuery relatedQuery, @Nullable CachingOptions cachingOptions);
        }
    }

    /**
     * Availabilities (free places, opening states) of bookable objects.
     */
    interface AvailabilityModule extends BaseModule
    {
        /**
         * Takes a required id and an optional OoiType and returns the whole List of Availability
         * in a BaseRequest, not a PageableRequest.
         */
        BaseRequest<List<Availability>> loadAvailabilities(@NonNull String id, @Nullable OoiType type);

        BaseRequest<List<Availability>> loadAvailabilities(@NonNull String id, @Nullable OoiType type, @Nullable CachingOptions cachingOptions);
    }
}
