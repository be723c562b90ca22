/*
 * Declares the platform-data operations: reference lists such as sports, qualifications, image
 * licenses, countries, languages, poles, mountings, footings and reachabilities, along with tags,
 * resolvable views, knowledge pages and snippets, waypoint icons, coordinate conversion and
 * icon-font urls. Each load, lookup or conversion comes in two overloads, one without and one with
 * a nullable CachingOptions argument. Every member except iconFontIconUrl returns a BaseRequest.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.platformdata.PlatformDataApi}.
 */
public interface PlatformDataModule extends BaseModule
{
    /**
     * The overloads from here through lookupKnowledgePageSnippets take no CachingOptions; each has
     * a twin further down that adds a nullable CachingOptions argument.
     */
    BaseRequest<List<CategoryTree>> loadFavoredSports();

    BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications();

    BaseRequest<List<PlatformDataObject>> loadImageLicenses();

    BaseRequest<List<PlatformDataObject>> loadCountries();

    BaseRequest<List<PlatformDataObject>> loadCountryCodes();

    BaseRequest<List<PlatformDataObject>> loadLanguages();

    BaseRequest<List<PlatformDataObject>> loadPoles();

    BaseRequest<List<PlatformDataObject>> loadMountings();

    BaseRequest<List<PlatformDataObject>> loadFootings();

    BaseRequest<List<PlatformDataObject>> loadReachabilities();

    /**
     * categoryId is nullable, so tags may be asked for without naming a category.
     */
    BaseRequest<List<TagGroup>> loadTags(@Nullable String categoryId);

    /**
     * ooiType is nullable too.
     */
    BaseRequest<List<ResolvableView>> loadResolvableViews(@Nullable String ooiType);

    /**
     * Knowledge pages come as full pages here and as snippets below, each by one id or by a list
     * of ids; the ids are non-null.
     */
    BaseRequest<KnowledgePage> lookupKnowledgePage(@NonNull String id);

    BaseRequest<List<KnowledgePage>> lookupKnowledgePages(@NonNull List<String> ids);

    BaseRequest<List<WaypointIcon>> loadWaypointIcons();

    /**
     * One coordinate yields a list of CoordinatesItem results.
     */
    BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinate);

    BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(@NonNull String id);

    BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(@NonNull List<String> ids);

    /**
     * The CachingOptions overloads start here; the argument is annotated nullable, so passing null
     * keeps within the contract.
     */
    BaseRequest<List<CategoryTree>> loadFavoredSports(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<OutdoorQualificationCountry>> loadOutdoorQualifications( @Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadImageLicenses(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadCountries(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadCountryCodes(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadLanguages(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadPoles(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadMountings(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadFootings(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<PlatformDataObject>> loadReachabilities(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<ResolvableView>> loadResolvableViews(@Nullable String ooiType, @Nullable CachingOptions cachingOptions);

    BaseRequest<KnowledgePageSnippet> lookupKnowledgePageSnippet(@NonNull String id, @Nullable CachingOptions cachingOptions);

    BaseRequest<List<KnowledgePageSnippet>> lookupKnowledgePageSnippets(@NonNull List<String> ids, @Nullable CachingOptions cachingOptions);

    BaseRequest<KnowledgePage> lookupKnowledgePage(@NonNull String id, @Nullable CachingOptions cachingOptions);

    BaseRequest<List<KnowledgePage>> lookupKnowledgePages(@NonNull List<String> ids, @Nullable CachingOptions cachingOptions);

    BaseRequest<List<WaypointIcon>> loadWaypointIcons(@Nullable CachingOptions cachingOptions);

    BaseRequest<List<CoordinatesItem>> convertCoordinate(@NonNull ApiLocation coordinate, @Nullable CachingOptions cachingOptions);

    /**
     * The only member that returns a plain String instead of a BaseRequest, so the url comes back
     * directly.
     */
    String iconFontIconUrl(@NonNull IconFontIconQuery query);

    BaseRequest<List<TagGroup>> loadTags(@Nullable String categoryId, @Nullable CachingOptions cachingOptions);
}
