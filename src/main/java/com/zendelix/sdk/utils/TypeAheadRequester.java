package com.zendelix.sdk.utils;

import com.zendelix.sdk.SearchModule;
import com.zendelix.sdk.api.search.SuggestQuery;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.List;

/**
 * Use this class to request suggestions while the user types in a text field.
 * It also provides convenience functionality for example for avoiding similar requests within a timespan.
 * <p>Use the {@link #query} method for requesting suggestions.
 */
public class TypeAheadRequester extends ContinuousRequester<List<Suggestion>> {

    /**
     * With the default, a query of 2 characters is rejected and one of 3 characters is sent.
     */
    public static final int DEFAULT_MIN_QUERY_LENGTH = 3;

    private final SearchModule mSearchModule;
    private final int mMinQueryLength;

    /**
     * Constructor with custom debounce period and minimum query length.
     * In this variant, for every request a debounce period has to pass and the search query has to have a given length to actually execute the request.
     *
     * @param searchModule  The search module to use for requests.
     * @param minQueryLength   The mininum length of the query string entered by the user, all shorter strings won't get executed.
     * @param debouncePeriodMs The debounce period in milliseconds. To disable debouncing, pass 0.
     */
    public TypeAheadRequester(SearchModule searchModule, int debouncePeriodMs, int minQueryLength) {
        super(debouncePeriodMs);
        mSearchModule = searchModule;
        mMinQueryLength = minQueryLength;
    }

    /**
     * Constructor with custom minimum query length.
     * In this variant, the requester requires the search query to have a given length to actually execute the request.
     * This constructor also makes use of the default debounce period.
     *
     * @param searchModule  The search module to use for requests.
     * @param minQueryLength The minimum length of the query string entered by the user, all shorter strings won't get executed.
     */
    public TypeAheadRequester(SearchModule searchModule, int minQueryLength) {
        // Not calling super(int) here leaves the debounce period to the superclass default
        // constructor.
        mSearchModule = searchModule;
        mMinQueryLength = minQueryLength;
    }

    /**
     * Default constructor
     * In this variant, the requester requires the search query to have a default minimum length of {@link #DEFAULT_MIN_QUERY_LENGTH}
     * for actually executing the request.
     *
     * @param searchModule  The search module to use for requests.
     * @see #TypeAheadRequester(SearchModule, int).
     */
    public TypeAheadRequester(SearchModule searchModule) {
        this(searchModule, DEFAULT_MIN_QUERY_LENGTH);
    }

    /**
     * Start a query for a list of {@link Suggestion}s with the given parameters.
     *
     * @param query    The parameters for searching.
     * @param listener The {@link Listener} to notify when it is done or if there was an error.
     * @return True if the request has been queued and will be executed asynchronously, or false if the request hasn't been queued because the query string was shorter than the
     * minimum query length or was null.
     */
    public boolean query(SuggestQuery query, Listener<List<Suggestion>> listener) {
        // A null query or null query string is rejected the same way as a short one, so no request
        // is made and false is returned.
        if (query == null || query.getQuery() == null || query.getQuery().length() < mMinQueryLength) {
            return false;
        }

        makeRequest(mSearchModule.suggest(query), listener);

        return true;
    }

}
