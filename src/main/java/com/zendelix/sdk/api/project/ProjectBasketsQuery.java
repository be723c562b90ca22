/*
 * Holds the parameters of a basket list request: the list selection, plus count and start index,
 * which are stored as named parameters by the GetQuery base. Queries are created through Builder.
 * newBlockQuery copies a query via newBuilder and replaces only count and start index, which is
 * how ProjectApi's pager derives one query per block of ids.
 */
package com.zendelix.sdk.api.project;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.paging.IdBlockQuery;

/**
 * Query object to configure lists (baskets) requests.
 */
public class ProjectBasketsQuery
        extends GetQuery
        implements IdBlockQuery<ProjectBasketsQuery>
{
    private final Selection mSelection;

    private ProjectBasketsQuery( Builder builder )
    {
        super( builder );

        mSelection = builder.mSelection;
        // A builder whose selection was set to null fails here, at build time, with
        // IllegalArgumentException.
        if( mSelection == null )
        {
            throw new IllegalArgumentException( "selection must not be null" );
        }
    }

    public Selection getSelection()
    {
        return mSelection;
    }

    public int getCount()
    {
        // Read back from the base parameters under the raw name "count", where Builder.count()
        // stored it.
        return getIntValue( ParameterName.COUNT.mRawValue );
    }

    public int getStartIndex()
    {
        return getIntValue( ParameterName.START_INDEX.mRawValue );
    }

    @Override
    public ProjectBasketsQuery newBlockQuery( int count, int startIndex )
    {
        // Keeps the selection and all other parameters of this query. For example, a TRENDING
        // query given newBlockQuery(20, 40) becomes a TRENDING query with count 20 and startIndex
        // 40.
        return newBuilder()
                .count( count )
                .startIndex( startIndex )
                .build();
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder( this );
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Builder to instantiate query objects.
     */
    public static final class Builder
            extends GetQueryBuilder<Builder, ProjectBasketsQuery>
    {
        private Selection mSelection;

        public Builder()
        {
            // A new builder defaults to TOP, so build() succeeds without a call to selection().
            mSelection = Selection.TOP;
        }

        public Builder( ProjectBasketsQuery query )
        {
            super( query );

            // Copies the selection; the other parameters are handed to the super constructor.
            mSelection = query.mSelection;
        }

        public Builder selection( Selection selection )
        {
            // Null is accepted here but is rejected when build() runs.
            mSelection = selection;

            return this;
        }

        /**
         * @param count how many entity ids to load in a single request
         */
        public Builder count( int count )
        {
            return set( ParameterName.COUNT.mRawValue, count );
        }

        /**
         * @param startIndex to seek to when loading ids
         */
        public Builder startIndex( int startIndex )
        {
            return set( ParameterName.START_INDEX.mRawValue, startIndex );
        }

        @Override
        public ProjectBasketsQuery build()
        {
            return new ProjectBasketsQuery( this );
        }

        @Override
        protected Builder self()
        {
            return this;
        }
    }

    public enum ParameterName
    {
        /**
         * The raw values are the names under which the builder stores each value and the getters
         * read it back.
         */
        COUNT( "count" ), START_INDEX( "startIndex" );

        public final String mRawValue;

        ParameterName( String rawValue )
        {
            mRawValue = rawValue;
        }
    }

    public enum Selection
    {
        TOP( "top" ), RECOMMENDED( "recommended" ), TRENDING( "trending" );

        public final String mRawValue;

        Selection( String rawValue )
        {
            mRawValue = rawValue;
        }

        /**
         * A linear search over the constants in which an unknown or null raw value returns null
         * instead of throwing. Matching is case-sensitive: "recommended" gives RECOMMENDED, while
         * "Top" gives null.
         */
        public static Selection from( String rawValue )
        {
            for( Selection selection : values() )
            {
                if( selection.mRawValue.equals( rawValue ) ) return selection;
            }

            return null;
        }
    }
}
