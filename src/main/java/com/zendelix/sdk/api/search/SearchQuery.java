package com.zendelix.sdk.api.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The query object of a {@link Search#searchUrl(SearchQuery)} request.
 *
 * @see SearchUrlGetRequest
 */
public class SearchQuery extends GetQuery implements IdBlockQuery<SearchQuery> {

    /**
     * Use this query to request search results belonging to the given
     * {@link com.zendelix.sdk.api.search.SearchType}.
     *
     * @see Builder#type(SearchType)
     */
    @NonNull
    public Set<SearchType> getTypes() {
        // Raw values that SearchType.from does not recognize parse to null.
        return this.getTypedValuesSet(ParameterName.TYPE.mRawValue, new StringParser<SearchType>() {
            @Nullable
            @Override
            public SearchType parse(@NonNull String value) {
                return SearchType.from(value);
            }
        });
    }

    /**
     * Use this query to request search results for the given keywords.
     * Urls like 'cs://SEARCHQUERY' within the query strings are replaced
     * with the query associated with the search URL identified by SEARCHQUERY hash key.
     *
     * @see Builder#query(String)
     */
    @Nullable
    public String getQuery() {
        return getStringValue(ParameterName.QUERY.mRawValue);
    }

    /**
     * The maximum number of search results in each result block.
     *
     * @see Builder#count(int)
     */
    @Override
    public int getCount() {
        return getIntValue(ParameterName.COUNT.mRawValue);
    }

    /**
     * The block index of this block query.
     * Result blocks starting at {@code startIndex}.
     *
     * @see Builder#startIndex(int)
     */
    public int getStartIndex() {
        return getIntValue(ParameterName.START_INDEX.mRawValue);
    }

    /**
     * Get regionIds for region query parameter.
     * Results are filtered to respect the region hierarchy.
     *
     * @see com.zendelix.sdk.api.filter.FilterQuery.Builder#regions(String...)
     */
    @NonNull
    public Set<String> getRegions() {
        // This reads the raw name from FilterQuery, which is the same string as REGIONS in this
        // class.
        return getStringValuesSet(FilterQuery.ParameterName.REGIONS.mRawValue);
    }

    /**
     * The bounding box from bbox query parameter.
     *
     * @see Builder#boundingBox(BoundingBox)
     */
    @Nullable
    public BoundingBox getBoundingBox() {
        List<Double> values = getTypedValues(ParameterName.BOUNDING_BOX.mRawValue, new StringParser<Double>() {
            @Nullable
            @Override
            public Double parse(@NonNull String value) {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // An unparsable coordinate is logged and becomes a null entry. The list can still
                // have four entries, and one of them null is then passed on to ApiLocation.
                return null;
            }
        });

        // The bbox value is stored as four numbers in longitude-first order: south-west longitude,
        // south-west latitude, north-east longitude, north-east latitude. ApiLocation takes
        // latitude first, so index 1 is paired with index 0 and index 3 with index 2. For example,
        // "-180,-90,180,90" gives a south-west corner of (lat -90, lng -180).
        if (values != null && values.size() == 4) {
            return BoundingBox.builder()
                    .southWest(new ApiLocation(values.get(1), values.get(0)))
                    .northEast(new ApiLocation(values.get(3), values.get(2)))
                    .build();
        }

        return null;
    }

    /**
     * For which type to request suggestions.
     *
     * @see Builder#suggestType(SuggestType)
     */
    @Nullable
    public SuggestType getSuggestType() {
        // An absent parameter gives null, because from never matches null.
        return SuggestType.from(getStringValue(ParameterName.SUGGEST_TYPE.mRawValue));
    }

    /**
     * Use this query parameter to filter for ooi that are "fully translated" for the given language(s).
     *
     * @see Builder#fullyTranslatedLanguages(String...)
     */
    @NonNull
    public Set<String> getFullyTranslatedLanguages() {
        return this.getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue);
    }

    /**
     * Internal use only.
     */
    @NonNull
    @Override
    public SearchQuery newBlockQuery(int count, int startIndex) {
        // This starts from a copy of this query's parameters, so only count and startIndex differ
        // in the next block.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    private SearchQuery(@NonNull Builder builder) {
        super(builder);
    }

    /**
     * Returns a new configured {@link GetQuery.GetQueryBuilder}.
     *
     * @see GetQuery.GetQueryBuilder
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    @NonNull
    public SearchQuery.Builder newBuilder() {
        return new SearchQuery.Builder(this);
    }

    /**
     * The builder for {@link SearchQuery}.
     */
    public static class Builder extends GetQueryBuilder<Builder, SearchQuery> {

        /**
         * Default constructor.
         */
        protected Builder() {
        }

        /**
         * Create a new builder and pre-fill it with values from the given {@link SearchQuery}.
         */
        protected Builder(@NonNull SearchQuery query) {
            super(query);
        }

        /**
         * To avoid errors throw away all unsupported parameters.
         */
        public Builder dropUnknown() {
            // The set of removed parameters is copied before removeExcept and put back afterwards.
            // This way the parameters dropped here are not recorded as removed, and whatever was
            // recorded earlier is kept unchanged.
            Set<String> oldValue = mRemovedParameters == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(mRemovedParameters);

            // Only names listed in ParameterName survive. This includes REGIONS, whose raw value
            // is also used by getRegions through FilterQuery.ParameterName.
            Set<String> keysToKeep = new HashSet<>();

            for (ParameterName parameterName : ParameterName.values()) {
                keysToKeep.add(parameterName.mRawValue);
            }

            // Any parameter whose name is not in keysToKeep is dropped from this builder. This
            // also drops parameters that a copy constructor brought in from another query.
            removeExcept(keysToKeep);

            mRemovedParameters = oldValue;

            return this;
        }

        /**
         * Specify one or more {@link SearchType}s to limit the query to.
         *
         * @see #getTypes()
         */
        @NonNull
        public Builder types(@Nullable SearchType... types) {
            // Duplicate types collapse into one entry because of the HashSet. A null array clears
            // the parameter, while an empty array passes an empty set.
            return types(types != null ? new HashSet<SearchType>(Arrays.asList(types)) : null);
        }

        /**
         * Specific one or multiple {@link SearchType}s to limit the query to.
         *
         * @see #getTypes()
         */
        @NonNull
        public Builder types(@Nullable Set<SearchType> types) {
            return set(ParameterName.TYPE.mRawValue, types, new UriBuilder.StringConverter<SearchType>() {
                @NonNull
                @Override
                public String asString(@NonNull SearchType searchType) {
                    return searchType.mRawValue;
                }
            });
        }

        /**
         * Specific a single {@link SearchType} to limit the query to.
         *
         * @see #getTypes()
         */
        @NonNull
        public Builder type(@Nullable SearchType type) {
            return types(type != null ? CollectionUtils.wrapInSet(type) : null);
        }

        /**
         * The search query.
         *
         * @see #getQuery()
         */
        @NonNull
        public Builder query(@Nullable String query) {
            return set(ParameterName.QUERY.mRawValue, query);
        }

        /**
         * The limit of search results per page.
         *
         * @see #getCount()
         */
        @NonNull
        public Builder count(int count) {
            return set(ParameterName.COUNT.mRawValue, count);
        }

        /**
         * The offset of search results page, single page describes result blocks between
         * {@code startIndex} and {@code startIndex + count}.
         *
         * @see #getStartIndex()
         */
        @NonNull
        public Builder startIndex(int startIndex) {
            return set(ParameterName.START_INDEX.mRawValue, startIndex);
        }

        /**
         * The bounding box query for filtering purposes in the bbox query property.
         *
         * <pre>
         *     bbox = -180,-90,180,90 // Whole world
         * </pre>
         *
         * Note: Properties not filterable will be ignored!
         *
         * @see #getBoundingBox()
         */
        @NonNull
        public Builder boundingBox(@Nullable final BoundingBox boundingBox) {
            // A null box or one that fails isValid clears bbox instead of keeping an older value.
            // Calling this with an invalid box therefore removes any box set earlier.
            if (boundingBox != null && boundingBox.isValid()) {
                // The order written here must match the index pairing in getBoundingBox: longitude
                // before latitude for each corner, south-west before north-east.
                return set(ParameterName.BOUNDING_BOX.mRawValue,
                    Arrays.asList(
                        boundingBox.getSouthWest().getLongitude(),
                        boundingBox.getSouthWest().getLatitude(),
                        boundingBox.getNorthEast().getLongitude(),
                        boundingBox.getNorthEast().getLatitude()
                    ),
                    new UriBuilder.StringConverter<Double>() {
                        @NonNull
                        @Override
                        public String asString(@NonNull Double aDouble) {
                            return Double.toString(aDouble);
                        }
                    }
                );
            }

            // The cast picks the collection overload of set, so that passing null removes the
            // parameter.
            return set(ParameterName.BOUNDING_BOX.mRawValue, (Collection<?>) null, null);
        }

        /**
         * The bounding box query for filtering purposes in the bbox query property.
         *
         * <pre>
         *     bbox = -180,-90,180,90 // Whole world
         * </pre>
         *
         * Note: Properties not filterable will be ignored!
         *
         * @see #getBoundingBox()
         */
        @NonNull
        public Builder boundingBox(@Nullable final ApiLocation southWest, @Nullable final ApiLocation northEast) {
            // Either corner may be null. Whether the resulting box is written at all is then
            // decided by isValid in the overload above.
            return boundingBox(new BoundingBox(southWest, northEast));
        }

        /**
         * The bounding box query for filtering purposes in the bbox query property.
         *
         * <pre>
         *         bbox = -180,-90,180,90 // Whole world
         * </pre>
         *
         * Note: Properties not filterable will be ignored!
         *
         * @see #getBoundingBox()
         */
        @NonNull
        public Builder boundingBox(final double southWestLatitude, final double southWestLongitude, final double northEastLatitude, final double northEastLongitude) {
            // The arguments here are latitude first, even though the bbox string stores longitude
            // first.
            return boundingBox(new ApiLocation(southWestLatitude, southWestLongitude), new ApiLocation(northEastLatitude, northEastLongitude));
        }

        /**
         * Specify one or more {@code regionId}s to limit the query to the given regions.
         *
         * @see #getRegions()
         */
        @NonNull
        public Builder regions(@Nullable String... regionIds) {
            return regions(regionIds != null ? new HashSet<>(Arrays.asList(regionIds)) : null);
        }

        /**
         * Specify one or more {@code regionId}s to limit the query to the given regions.
         *
         * @see #getRegions()
         */
        @NonNull
        public Builder regions(@Nullable Set<String> regionIds) {
            return set(ParameterName.REGIONS.mRawValue, regionIds);
        }

        /**
         * Specify a single {@code regionId} to limit the query to.
         *
         * @see #getRegions()
         */
        @NonNull
        public Builder region(@Nullable String regionId) {
            return regions(regionId != null ? CollectionUtils.wrapInSet(regionId) : null);
        }

        /**
         * Request suggestions ('type ahead') for the give suggest type.
         *
         * @see #getSuggestType()
         */
        @NonNull
        public Builder suggestType(@NonNull SuggestType suggestType) {
            // Unlike the other setters, this one takes no null, so it cannot clear the suggest
            // type.
            return set(ParameterName.SUGGEST_TYPE.mRawValue, suggestType.mRawValue);
        }

        /**
         * Use this query parameter to filter for ooi that are "fully translated" for the given language(s).
         *
         * @see #getFullyTranslatedLanguages()
         */
        @NonNull
        public Builder fullyTranslatedLanguages(@Nullable String... languages) {
            return fullyTranslatedLanguages(languages != null ? new HashSet<>(Arrays.asList(languages)) : null);
        }

        /**
         * Use this query parameter to filter for ooi that are "fully translated" for the given language(s).
         *
         * @see #getFullyTranslatedLanguages()
         */
        @NonNull
        public Builder fullyTranslatedLanguages(@Nullable Set<String> languages) {
            return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue, languages);
        }

        /**
         * Use this query parameter to filter for ooi that are "fully translated" for the given language.
         *
         * @see #getFullyTranslatedLanguages()
         */
        @NonNull
        public Builder fullyTranslatedLanguage(@Nullable String language) {
            return fullyTranslatedLanguages(language != null ? CollectionUtils.wrapInSet(language) : null);
        }

        /**
         * Returns a new {@link SearchQuery} configured with the values from this {@link Builder}.
         */
        @NonNull
        @Override
        public SearchQuery build() {
            return new SearchQuery(this);
        }

        @NonNull
        @Override
        protected Builder self() {
            return this;
        }

    }

    /**
     * Internally the search storage identifies the type of results that are requested by suggest queries.
     *
     * @see #getSuggestType()
     * @see SuggestUrlGetRequest
     */
    public enum SuggestType {

        // Used by backend

        /**
         * Include only property set <b>category</b>.
         */
        CATEGORY("category"),

        /**
         * Include only property set <b>contentType</b>.
         */
        CONTENT_TYPE("contentType");

        public final String mRawValue;

        /**
         * mRawValue is the exact string sent as the suggestType parameter and matched by from.
         */
        SuggestType(String raw) {
            mRawValue = raw;
        }

        @Nullable
        public static SuggestType from(@Nullable String name) {
            // The match is exact and case-sensitive, and a null name returns null.
            for (SuggestType suggestType : SuggestType.values()) {
                if (suggestType.mRawValue.equals(name)) {
                    return suggestType;
                }
            }

            return null;
        }

    }

    /**
     * Internal name of the query parameters.
     */
    public enum ParameterName {

        // Used by backend

        /**
         * Use this query to request search results belonging to the given property set <b>type</b>.
         *
         * @see #getTypes()
         */
        TYPE("type"),

        /**
         * Use this query to request search results for the given keywords.
         * Urls like 'cs://SEARCHQUERY' within the query strings are replaced
         * with the query associated with the search URL identified by SEARCHQUERY hash key.
         *
         * @see #getQuery()
         */
        QUERY("query"),

        /**
         * The maximum number of search results in each result block.
         *
         * @see #getCount()
         */
        COUNT("count"),

        /**
         * The block index of this block query, result blocks starting at {@code startIndex}.
         *
         * @see #getStartIndex()
         */
        START_INDEX("startIndex"),

        /**
         * Get regionIds for region query parameter.
         * Results are filtered to respect the region hierarchy.
         *
         * @see #getRegions()
         */
        REGIONS("regions"),

        /**
         * The bounding box from {@code bbox} query parameter.
         *
         * @see #getBoundingBox()
         */
        BOUNDING_BOX("bbox"),

        /**
         * Internally the search storage identifies the type of results that are requested by suggest queries.
         *
         * @see #getSuggestType()
         */
        SUGGEST_TYPE("suggestType"),

        /**
         * Use this query parameter to filter for ooi that are "fully translated" for the given language(s).
         *
         * @see #getFullyTranslatedLanguages()
         */
        FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus")

        ;

        public final String mRawValue;

        ParameterName(String raw) {
            mRawValue = raw;
        }

    }

}
