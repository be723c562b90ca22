package com.zendelix.sdk.utils;

import com.zendelix.sdk.SearchModule;
import com.zendelix.sdk.api.search.RegionsQuery;
import com.zendelix.sdk.objects.search.GeoRegion;

import java.util.List;

/**
 * Use this class to request a list of {@link GeoRegion}s from the backend. It provides convenience functionality for example for avoiding same/similar requests.
 * <p>Use the {@link #query} method for requesting the regions.
 */
public class RegionsRequester extends ContinuousRequester<List<GeoRegion>> {

    /**
     * Holds a copy of the last query that was sent, for the condition to compare against; it is
     * null until the first request.
     */
    private RegionsQuery mPreviousQuery;
    private SearchModule mSearchModule;

    /**
     * A condition for {@link RegionsQuery} which can be used to decide if a new search should be started.
     */
    public interface RequestCondition {

        /**
         * Tests whether a new search should be started.
         * <p>Use this to avoid unnecessary requests by checking if the next query is different than the previous one.
         *
         * @param previousQuery The query of the previous request.
         * @return True if a request for the new query makes sense, false otherwise.
         */
        boolean shouldRequest(RegionsQuery previousQuery);
    }

    /**
     * Default constructor.
     * <p>Calling this variant uses the default debounce period.
     *
     * @param searchModule The search module to use for requests.
     */
    public RegionsRequester(SearchModule searchModule) {
        mSearchModule = searchModule;
    }

    /**
     * Constructor with custom debounce period.
     *
     * @param searchModule  The search module to use for requests.
     * @param debouncePeriodMs The debounce period in milliseconds. To disable debouncing, pass 0.
     */
    public RegionsRequester(SearchModule searchModule, int debouncePeriodMs) {
        super(debouncePeriodMs);
        mSearchModule = searchModule;
    }

    /**
     * Start a query for a list of {@link GeoRegion}s with the given parameters.
     *
     * @param query    The parameters for searching.
     * @param listener The {@link Listener} to notify when it is done or if there was an error.
     * @return True if the request has been queued and will be executed asynchronously.
     */
    public boolean query(RegionsQuery query, Listener<List<GeoRegion>> listener) {
        return query(query, null, listener);
    }

    /**
     * Start a query for a list of {@link GeoRegion}s with the given parameters.
     *
     * @param query     The parameters for searching.
     * @param condition The condition to apply for searching.
     * @param listener  The {@link Listener} to notify when it is done or if there was an error.
     * @return True if the request has been queued and will be executed asynchronously, or false if the request hasn't been queued because
     * {@link RequestCondition#shouldRequest} rejected it.
     */
    public boolean query(RegionsQuery query, RequestCondition condition, Listener<List<GeoRegion>> listener) {
        // The first query, or any query without a condition, is always sent; a condition is only
        // asked once a previous query exists.
        if ((mPreviousQuery == null || condition == null || condition.shouldRequest(mPreviousQuery))) {
            // Copying keeps later changes the caller makes to its own query object from altering
            // what the next call compares with.
            mPreviousQuery = new RegionsQuery.Builder(query).build(); // make a copy to compare new query with old one
        } else {
            return false;
        }

        // The call in query(RegionsQuery, Listener) passes a null condition, so every query it
        // gets is sent.
        makeRequest(mSearchModule.regions(query), listener);

        return true;
    }

}
