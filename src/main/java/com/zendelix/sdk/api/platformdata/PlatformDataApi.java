/*
 * Builds GET requests for reference data under the "platform" path and decodes the JSON answers
 * into typed lists: static data lists, tags, resolvable views, knowledge pages, coordinate
 * conversion and waypoint icons. Each overload without caching options passes null to its twin,
 * and most twins hand createBaseRequest three things: a Request built from
 * getBaseUriBuilder(false), a Jackson TypeReference naming a nested answer class, and caching
 * options. Data-list loaders default to 14 days max stale with background update and tag the
 * options with the runtime class name plus an endpoint key. Knowledge page lookups default to one
 * day and get no tag, and coordinate conversion gets neither a default nor a tag. The path
 * constants double as the JSON keys that the nested answer classes read.
 */
package com.zendelix.sdk.api.platformdata;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.PlatformDataModule;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.TagGroup;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.objects.platformdata.ResolvableView;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public class PlatformDataApi
    extends BaseApi
    implements PlatformDataModule
{

    /**
     * Each constant is used three ways: as the last path segment under platform/data, as the JSON
     * property holding the result list, and as the key in the caching tag, so changing a value
     * changes all three.
     */
    private static final String PATH_IMAGE_LICENSES = "imageLicenses";
    private static final String PATH_COUNTRIES = "countries";
    private static final String PATH_COUNTRY_CODES = "countryCodes";
    private static final String PATH_LANGUAGES = "languages";
    private static final String PATH_POLES = "poles";
    private static final String PATH_MOUNTINGS = "mountings";
    private static final String PATH_FOOTINGS = "footings";
    private static final String PATH_REACHABILITIES = "reachabilities";
    private static final String PATH_FAVORED_SPORTS = "favoredSports";
    private static final String PATH_OUTDOOR_QUALIFICATIONS = "outdoorQualifications";
    private static final String PATH_WAYPOINT_ICONS = "waypointIcons";
    private static final String PATH_TAGS = "tags";
    private static final String PATH_RESOLVABLE_VIEWS = "resolvableViews";

    public PlatformDataApi(@NonNull OABase oaBase, @NonNull Configuration config)
    {
        super(oaBase, config);
    }

    /**
     * Like every argument-less overload down to lookupKnowledgePageSnippets, this passes null
     * caching options and lets the two-argument version decide what null means.
     */
    @NonNull
    @Override
    public BaseRequest<List<CategoryTree>> loadFavoredSports()
    {
        return loadFavoredSports(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications()
    {
        return loadOutdoorQualifications(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadImageLicenses()
    {
        return loadImageLicenses(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadCountries()
    {
        return loadCountries(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadCountryCodes()
    {
        return loadCountryCodes(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadLanguages()
    {
        return loadLanguages(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadPoles()
    {
        return loadPoles(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadMountings()
    {
        return loadMountings(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadFootings()
    {
        return loadFootings(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadReachabilities()
    {
        return loadReachabilities(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<TagGroup>> loadTags(@Nullable String categoryId)
    {
        // The signature allows null, but createTagsRequest throws IllegalArgumentException for a
        // null categoryId.
        return loadTags(categoryId, null);
    }

    @NonNull
    @Override
    public BaseRequest<List<ResolvableView>> loadResolvableViews(@Nullable String ooiType)
    {
        // A null ooiType is rejected by createResolvableViewsRequest with
        // IllegalArgumentException.
        return loadResolvableViews(ooiType, null);
    }

    @NonNull
    @Override
    public BaseRequest<KnowledgePage> lookupKnowledgePage(@NonNull String id)
    {
        return lookupKnowledgePage(id, null);
    }

    @NonNull
    @Override
    public BaseRequest<List<KnowledgePage>> lookupKnowledgePages(@NonNull List<String> ids)
    {
        return lookupKnowledgePages(ids, null);
    }

    @NonNull
    @Override
    public BaseRequest<List<WaypointIcon>> loadWaypointIcons()
    {
        return loadWaypointIcons(null);
    }

    @NonNull
    @Override
    public BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinate)
    {
        // Here null reaches createBaseRequest unchanged, because the two-argument
        // convertCoordinate supplies no default of its own.
        return convertCoordinate(coordinate, null);
    }

    @NonNull
    @Override
    public BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(@NonNull String id)
    {
        return lookupKnowledgePageSnippet(id, null);
    }

    @NonNull
    @Override
    public BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(@NonNull List<String> ids)
    {
        return lookupKnowledgePageSnippets(ids, null);
    }

    @NonNull
    @Override
    public BaseRequest<List<CategoryTree>> loadFavoredSports(@Nullable CachingOptions cachingOptions)
    {
        // Requests platform/data/favoredSports and decodes it through FavoredSportsAnswer, whose
        // "favoredSports" list becomes the result; the options get the 14-day default when null
        // and the tag key "favoredSports".
        return createBaseRequest(
            createPlatformDataRequest(PATH_FAVORED_SPORTS),
            new TypeReference<Response<FavoredSportsAnswer, CategoryTree>>() {},
            getDefaultCachingOptions(cachingOptions, PATH_FAVORED_SPORTS)
        );
    }

    @NonNull
    @Override
    public BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications(
        @Nullable CachingOptions cachingOptions)
    {
        // Same shape as loadFavoredSports, with OutdoorQualificationsAnswer reading the
        // "outdoorQualifications" key.
        return createBaseRequest(
            createPlatformDataRequest(PATH_OUTDOOR_QUALIFICATIONS),
            new TypeReference<Response<OutdoorQualificationsAnswer, OutdoorQualificationCountry>>() {},
            getDefaultCachingOptions(cachingOptions, PATH_OUTDOOR_QUALIFICATIONS)
        );
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadImageLicenses(@Nullable CachingOptions cachingOptions)
    {
        // All eight PlatformDataObject loaders differ only in the path passed to
        // loadPlatformDataObjects, which decodes every one of them with ObjectAnswer.
        return loadPlatformDataObjects(PATH_IMAGE_LICENSES, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadCountries(@Nullable CachingOptions cachingOptions)
    {
        return loadPlatformDataObjects(PATH_COUNTRIES, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadCountryCodes(@Nullable CachingOptions cachingOptions)
    {
        return loadPlatformDataObjects(PATH_COUNTRY_CODES, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadLanguages(@Nullable CachingOptions cachingOptions)
    {
        return loadPlatformDataObjects(PATH_LANGUAGES, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadPoles(@Nullable CachingOptions cachingOptions)
    {
        return loadPlatformDataObjects(PATH_POLES, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadMountings(@Nullable CachingOptions cachingOptions)
    {
        return loadPlatformDataObjects(PATH_MOUNTINGS, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadFootings(@Nullable CachingOptions cachingOptions)
    {
        return loadPlatformDataObjects(PATH_FOOTINGS, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<PlatformDataObject>> loadReachabilities(@Nullable CachingOptions cachingOptions)
    {
        return loadPlatformDataObjects(PATH_REACHABILITIES, cachingOptions);
    }

    @NonNull
    @Override
    public BaseRequest<List<ResolvableView>> loadResolvableViews(@Nullable String ooiType,
        @Nullable CachingOptions cachingOptions)
    {
        return createBaseRequest(
            createResolvableViewsRequest(ooiType),
            new TypeReference<Response<ResolvableViewsAnswer, ResolvableView>>() {},
            getDefaultCachingOptions(cachingOptions, PATH_RESOLVABLE_VIEWS + ":" + ooiType)
        );
    }

    @NonNull
    @Override
    public BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(@NonNull String id,
        @Nullable CachingOptions cachingOptions)
    {
        // Wraps the single id in a one-element list, builds the list request with the same
        // options, and lets RequestFactory.createSingleResultRequest turn it into a request for
        // one result.
        return RequestFactory.createSingleResultRequest(
            lookupKnowledgePageSnippets(CollectionUtils.wrap(id), cachingOptions)
        );
    }

    @NonNull
    @Override
    public BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(@NonNull List<String> ids,
        @Nullable CachingOptions cachingOptions)
    {
        // The default here is one day (86,400 seconds) of max stale with background update,
        // shorter than the 14-day platform-data default, and no tag is added whether or not the
        // caller passed options.
        if (cachingOptions == null) {
            cachingOptions = CachingOptions.builder()
                .maxStale((int) TimeUnit.DAYS.toSeconds(1))
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
        }

        // Snippets and full pages hit the same lookup URL; only the display query parameter
        // (SNIPPET here, VERBOSE in lookupKnowledgePages) differs, and the TypeReference picks the
        // matching element type.
        return createBaseRequest(
            createLookupKnowledgesPageRequest(ids, DisplayOption.SNIPPET),
            new TypeReference<Response<KnowledgePagesAnswer<KnowledgePageSnippet>, KnowledgePageSnippet>>() {},
            cachingOptions
        );
    }

    @NonNull
    @Override
    public BaseRequest<KnowledgePage> lookupKnowledgePage(@NonNull String id,
        @Nullable CachingOptions cachingOptions)
    {
        // Same single-id wrapping as lookupKnowledgePageSnippet, over the verbose list request.
        return RequestFactory.createSingleResultRequest(
            lookupKnowledgePages(CollectionUtils.wrap(id), cachingOptions)
        );
    }

    @NonNull
    @Override
    public BaseRequest<List<KnowledgePage>> lookupKnowledgePages(@NonNull List<String> ids,
        @Nullable CachingOptions cachingOptions)
    {
        if (cachingOptions == null) {
            cachingOptions = CachingOptions.builder()
                .maxStale((int) TimeUnit.DAYS.toSeconds(1))
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
        }

        // Uses the same one-day default and untagged options as the snippet lookup, with
        // DisplayOption.VERBOSE.
        return createBaseRequest(
            createLookupKnowledgesPageRequest(ids, DisplayOption.VERBOSE),
            new TypeReference<Response<KnowledgePagesAnswer<KnowledgePage>, KnowledgePage>>() {},
            cachingOptions
        );
    }

    @NonNull
    @Override
    public BaseRequest<List<WaypointIcon>> loadWaypointIcons(@Nullable CachingOptions cachingOptions)
    {
        // Decoded through WaypointIconsAnswer, which reads the "waypointIcons" key; the tag key is
        // "waypointIcons".
        return createBaseRequest(
            createPlatformDataRequest(PATH_WAYPOINT_ICONS),
            new TypeReference<Response<WaypointIconsAnswer, WaypointIcon>>() {},
            getDefaultCachingOptions(cachingOptions, PATH_WAYPOINT_ICONS)
        );
    }

    @NonNull
    @Override
    public BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinate,
        @Nullable CachingOptions cachingOptions)
    {
        // Only latitude and longitude of the location go into the query; the answer's contents
        // list becomes the result through the generic ContentsAnswer.
        return createBaseRequest(
            createConvertCoordinateRequest(coordinate.getLatitude(), coordinate.getLongitude()),
            new TypeReference<Response<ContentsAnswer<CoordinatesItem>, CoordinatesItem>>() {},
            cachingOptions
        );
    }

    @Nullable
    @Override
    public String iconFontIconUrl(@NonNull IconFontIconQuery query)
    {
        // Builds a URL without issuing a request: the query appends its own parameters to the
        // platform/iconfont base, and the result is that URI as a string, or null when build()
        // returns null.
        final URI uri = query
            .appendAsParams(getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("iconfont"))
            .build();

        return uri != null ? uri.toString() : null;
    }

    @NonNull
    @Override
    public BaseRequest<List<TagGroup>> loadTags(@Nullable String categoryId, @Nullable CachingOptions cachingOptions)
    {
        // createTagsRequest is evaluated first and throws on a null categoryId, so the tag key is
        // always "tags:" plus a real id.
        return createBaseRequest(
            createTagsRequest(categoryId),
            new TypeReference<Response<TagsAnswer, TagGroup>>() {},
            getDefaultCachingOptions(cachingOptions, PATH_TAGS + ":" + categoryId)
        );
    }

    @NonNull
    private BaseRequest<List<PlatformDataObject>> loadPlatformDataObjects(@NonNull String path,
        @Nullable CachingOptions cachingOptions)
    {
        // Shared by the eight static-list loaders; the path selects the endpoint, the JSON key
        // ObjectAnswer reads, and the tag key.
        return createBaseRequest(
            createPlatformDataRequest(path),
            new TypeReference<Response<ObjectAnswer, PlatformDataObject>>() {},
            getDefaultCachingOptions(cachingOptions, path)
        );
    }

    @NonNull
    private Request createPlatformDataRequest(@NonNull String path)
    {
        // For path "poles" this yields the base URI followed by platform/data/poles, with no query
        // parameters.
        return createHttpGet(
            getBaseUriBuilder(false)
                .appendPath("platform")
                .appendPath("data")
                .appendPath(path)
        );
    }

    @NonNull
    private Request createTagsRequest(@Nullable String categoryId)
    {
        if (categoryId == null) {
            throw new IllegalArgumentException("CategoryId must not be null");
        }

        final UriBuilder builder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("data")
            .appendPath(PATH_TAGS);
        // The category id goes in the query as "category", not in the path.
        builder.appendQueryParameter("category", categoryId);

        return createHttpGet(builder);
    }

    @NonNull
    private Request createResolvableViewsRequest(@Nullable String categoryId)
    {
        // The parameter receives ooiType from loadResolvableViews and is sent under the query name
        // "category".
        if (categoryId == null) {
            throw new IllegalArgumentException("CategoryId must not be null");
        }

        final UriBuilder builder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("data")
            .appendPath(PATH_RESOLVABLE_VIEWS);
        builder.appendQueryParameter("category", categoryId);

        return createHttpGet(builder);
    }

    @NonNull
    private Request createLookupKnowledgesPageRequest(@NonNull List<String> ids, DisplayOption displayOption)
    {
        // All ids are joined with a comma separator into a single path segment, so ["a","b"] with
        // VERBOSE gives platform/knowledgepage/lookup/a,b plus the display parameter from the
        // option's raw value.
        final UriBuilder builder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("knowledgepage")
            .appendPath("lookup")
            .appendPath(UriBuilder.joinTokens(",", ids))
            .appendQueryParameter("display", displayOption.mRawValue);

        return createHttpGet(builder);
    }

    @NonNull
    private Request createConvertCoordinateRequest(double latitude, double longitude)
    {
        // Coordinates are written with Double.toString, so a latitude of 47.5 is sent as lat=47.5.
        final UriBuilder builder = getBaseUriBuilder(false)
            .appendPath("platform")
            .appendPath("coordinates")
            .appendPath("convert")
            .appendQueryParameter("lat", Double.toString(latitude))
            .appendQueryParameter("lng", Double.toString(longitude));

        return createHttpGet(builder);
    }

    /**
     * 14 days is 1,209,600 seconds, well inside int range for the cast; being public, this is the
     * default other code sees for the module.
     */
    @Override
    public @NonNull CachingOptions getDefaultCachingOptions()
    {
        return CachingOptions.builder()
            .maxStale((int) TimeUnit.DAYS.toSeconds(14))
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build();
    }

    /**
     * When options are null the 14-day default is used, otherwise the caller's options are copied
     * through newBuilder, and either way the tag is set. For key "poles" on a plain instance the
     * tag is "com.zendelix.sdk.api.platformdata.PlatformDataApi:poles"; getClass() is the runtime
     * class, so a PlatformDataApiX instance tags with its own name.
     */
    private CachingOptions getDefaultCachingOptions(@Nullable CachingOptions options, @NonNull String key)
    {
        return (options == null ? getDefaultCachingOptions() : options).newBuilder()
            .tag(getClass().getName() + ":" + key)
            .build();
    }

    /**
     * The type bound lets one class decode both snippet and verbose pages from the same "pages"
     * and "errors" keys, depending on the TypeReference the caller builds.
     */
    static class KnowledgePagesAnswer<T extends KnowledgePageSnippet>
        extends ContentsAnswer<T>
    {

        @JsonCreator
        public KnowledgePagesAnswer(@Nullable @JsonProperty("pages") List<T> pages,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors)
        {
            super(pages, errors);
        }
    }

    /**
     * Jackson builds this through the nested Builder: it calls the no-arg constructor, feeds
     * "errors" and "resolvableViews" to the annotated setters, then calls build().
     */
    @JsonDeserialize(builder = ResolvableViewsAnswer.Builder.class)
    static class ResolvableViewsAnswer
        extends ContentsAnswer<ResolvableView>
    {

        private ResolvableViewsAnswer(Builder builder)
        {
            // Either list stays null when its key is missing from the JSON, and both are handed to
            // ContentsAnswer as they are.
            super(builder.resolvableViews, builder.errors);
        }

        static class Builder
        {
            private List<BaseAnswer.Error> errors;
            private List<ResolvableView> resolvableViews;

            public Builder()
            {
            }

            @JsonProperty("errors")
            public Builder errors(List<BaseAnswer.Error> errors)
            {
                this.errors = errors;
                return this;
            }

            @JsonProperty(PATH_RESOLVABLE_VIEWS)
            public Builder resolvableViews(List<ResolvableView> resolvableViews)
            {
                this.resolvableViews = resolvableViews;
                return this;
            }

            public ResolvableViewsAnswer build()
            {
                return new ResolvableViewsAnswer(this);
            }
        }
    }

    /**
     * Every platform-data list endpoint answers under a key equal to its path, so one Builder
     * accepts all eight keys and decodes each of them into the same objects field.
     */
    @JsonDeserialize(builder = ObjectAnswer.Builder.class)
    static class ObjectAnswer
        extends ContentsAnswer<PlatformDataObject>
    {

        private ObjectAnswer(Builder builder)
        {
            super(builder.objects, builder.errors);
        }

        public static class Builder
        {
            private List<BaseAnswer.Error> errors;
            /**
             * Filled by whichever of the eight keyed setters Jackson calls; if a body held two of
             * those keys, the one read last would win.
             */
            private List<PlatformDataObject> objects;

            @JsonProperty("errors")
            public Builder errors(List<BaseAnswer.Error> errors)
            {
                this.errors = errors;
                return this;
            }

            @JsonProperty(value = PATH_IMAGE_LICENSES)
            public Builder imageLicenses(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            @JsonProperty(value = PATH_COUNTRIES)
            public Builder countries(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            @JsonProperty(value = PATH_COUNTRY_CODES)
            public Builder countryCodes(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            @JsonProperty(value = PATH_LANGUAGES)
            public Builder languages(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            @JsonProperty(value = PATH_POLES)
            public Builder poles(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            @JsonProperty(value = PATH_MOUNTINGS)
            public Builder mountings(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            @JsonProperty(value = PATH_FOOTINGS)
            public Builder footings(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            @JsonProperty(value = PATH_REACHABILITIES)
            public Builder reachabilities(List<PlatformDataObject> objects)
            {
                this.objects = objects;
                return this;
            }

            public ObjectAnswer build()
            {
                return new ObjectAnswer(this);
            }
        }
    }

    /**
     * Reads the tag groups from "tags" and errors from "errors" through annotated constructor
     * parameters.
     */
    static class TagsAnswer
        extends ContentsAnswer<TagGroup>
    {

        public TagsAnswer(@Nullable @JsonProperty("tags") List<TagGroup> tags,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors)
        {
            super(tags, errors);
        }
    }

    /**
     * Reads the list under the "outdoorQualifications" key.
     */
    static class OutdoorQualificationsAnswer
        extends ContentsAnswer<OutdoorQualificationCountry>
    {

        @JsonCreator
        public OutdoorQualificationsAnswer(
            @Nullable @JsonProperty(PATH_OUTDOOR_QUALIFICATIONS) List<OutdoorQualificationCountry> outdoorQualifications,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors)
        {
            super(outdoorQualifications, errors);
        }
    }

    /**
     * Reads the list under the "waypointIcons" key.
     */
    static class WaypointIconsAnswer
        extends ContentsAnswer<WaypointIcon>
    {

        @JsonCreator
        public WaypointIconsAnswer(
            @Nullable @JsonProperty(PATH_WAYPOINT_ICONS) List<WaypointIcon> waypointIcons,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors)
        {
            super(waypointIcons, errors);
        }
    }

    /**
     * Reads category trees under the "favoredSports" key.
     */
    static class FavoredSportsAnswer
        extends ContentsAnswer<CategoryTree>
    {

        @JsonCreator
        public FavoredSportsAnswer(
            @Nullable @JsonProperty(PATH_FAVORED_SPORTS) List<CategoryTree> favoredSports,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors)
        {
            super(favoredSports, errors);
        }
    }

}
