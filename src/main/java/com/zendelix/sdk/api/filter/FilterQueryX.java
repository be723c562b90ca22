package com.zendelix.sdk.api.filter;

import android.util.Log;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.search.SearchType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link FilterQuery} with additional support for {@link SearchType} values.
 */
public class FilterQueryX
    extends FilterQuery
{
    /**
     * Returns the search types stored under the type parameter, parsed with SearchType.from, so a
     * raw value it does not recognise comes back as whatever that method yields for it.
     */
    public Set<SearchType> getTypes()
    {
        return getTypedValuesSet(ParameterName.TYPE.mRawValue, new GetQuery.StringParser<SearchType>()
        {
            @Override
            public SearchType parse(String string)
            {
                return SearchType.from(string);
            }
        });
    }

    /**
     * This class does not take part in the visitor pattern. The call only logs an error and never
     * invokes the visitor, so code that relies on apply() gets no callbacks here.
     */
    @Override
    public void apply(FilterQueryAction visitor)
    {
        // Force a log statement for every occurrence of the unsupported
        // visitor pattern being used on this class
        Log.e(FilterQueryX.class.getName(), "Error: apply(FilterQueryAction) called on FilterQueryX, which does not support the visitor pattern");
    }

    @Override
    public FilterQueryX newBlockQuery(int blockSize, int startIndex)
    {
        // Copies every parameter of this query and then overrides only the count and the start
        // index, so one filter can be paged block by block.
        return newBuilder().count(blockSize).startIndex(startIndex).build();
    }

    private FilterQueryX(Builder builder)
    {
        super(builder);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    public static Builder newBuilder(FilterQuery filterQuery)
    {
        // Copies a plain FilterQuery by round-tripping it through its query string. Only
        // parameters that survive asQueryString() carry over.
        return builder().fillFrom(filterQuery.asQueryString());
    }

    /**
     * The builder class of {@link FilterQueryX}.
     */
    public static class Builder
        extends FilterQueryBuilder<Builder, FilterQueryX>
    {
        public Builder()
        {
            super();
        }

        public Builder(FilterQuery filterQuery)
        {
            super(filterQuery);
        }

        /**
         * The same as {@link #types(Set)}, but accepting the types as varargs.
         */
        public Builder types(SearchType... types)
        {
            // A null array passes null through and is not turned into an empty set. Duplicate
            // varargs collapse into a single entry in the HashSet.
            return types(types != null ? new HashSet<>(Arrays.asList(types)) : null);
        }

        public Builder types(Set<SearchType> types)
        {
            // Each type is written under the type parameter by its raw value, the same key that
            // getTypes() reads back.
            return set(ParameterName.TYPE.mRawValue,
                types, new UriBuilder.StringConverter<SearchType>()
                {
                    @Override
                    public String asString(SearchType value)
                    {
                        return value.mRawValue;
                    }
                });
        }

        /**
         * Sets a single search type.
         * @param type A single search type, wrapped inside a Set. Can be set to null.
         * @return This builder instance.
         */
        public Builder type(SearchType type)
        {
            // A null type passes null down to types(Set) instead of a set that holds null.
            return types(type != null ? CollectionUtils.wrapInSet(type) : null);
        }

        /**
         * Build and return new {@link FilterQueryX} instance.
         * @return new {@link FilterQueryX} instance.
         */
        @Override
        public FilterQueryX build()
        {
            return new FilterQueryX(this);
        }

        /**
         * Return a reference to this builder. Needed for the generic method
         * resolution inside the parent builder's method signatures.
         * @return This builder.
         */
        @Override
        protected Builder self()
        {
            return this;
        }
    }
}
