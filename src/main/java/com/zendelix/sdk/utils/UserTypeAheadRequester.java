package com.zendelix.sdk.utils;

import com.zendelix.sdk.BuddyBeaconModule;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.List;

/**
 * Use this class to request suggestions while the user types in a text field.
 * It also provides convenience functionality for example for avoiding similar requests within a timespan.
 * <p>Use the {@link #query} method for requesting suggestions.
 */
public class UserTypeAheadRequester extends ContinuousRequester<List<UserSuggestion>> {

    /**
     * With the default, a query of 2 characters is rejected and one of 3 characters is sent.
     */
    public static final int DEFAULT_MIN_QUERY_LENGTH = 3;

    private final BuddyBeaconModule mBuddyBeaconModule;
    private final int mMinQueryLength;

    /**
     * Constructor with custom debounce period and minimum query length.
     * In this variant, for every request a debounce period has to pass and the search query has to have a given length to actually execute the request.
     *
     * @param buddyBeaconModule  The BuddyBeacon module to use for requests.
     * @param minQueryLength   The mininum length of the query string entered by the user, all shorter strings won't get executed.
     * @param debouncePeriodMs The debounce period in milliseconds. To disable debouncing, pass 0.
     */
    public UserTypeAheadRequester(BuddyBeaconModule buddyBeaconModule, int debouncePeriodMs, int minQueryLength) {
        super(debouncePeriodMs);
        mBuddyBeaconModule = buddyBeaconModule;
        mMinQueryLength = minQueryLength;
    }

    /**
     * Constructor with custom minimum query length.
     * In this variant, the requester requires the search query to have a given length to actually execute the request.
     * This constructor also makes use of the default debounce period.
     *
     * @param buddyBeaconModule  The BuddyBeacon module to use for requests.
     * @param minQueryLength The minimum length of the query string entered by the user, all shorter strings won't get executed.
     */
    public UserTypeAheadRequester(BuddyBeaconModule buddyBeaconModule, int minQueryLength) {
        // Not calling super(int) here leaves the debounce period to the superclass default
        // constructor.
        mBuddyBeaconModule = buddyBeaconModule;
        mMinQueryLength = minQueryLength;
    }

    /**
     * Default constructor
     * In this variant, the requester requires the search query to have a default minimum length of {@link #DEFAULT_MIN_QUERY_LENGTH}
     * for actually executing the request.
     *
     * @param buddyBeaconModule  The BuddyBeacon module to use for requests.
     * @see #UserTypeAheadRequester(BuddyBeaconModule, int).
     */
    public UserTypeAheadRequester(BuddyBeaconModule buddyBeaconModule) {
        this(buddyBeaconModule, DEFAULT_MIN_QUERY_LENGTH);
    }

    /**
     * Start a query for a list of {@link UserSuggestion}s with the given parameters.
     *
     * @param query    The parameters for searching.
     * @param listener The {@link Listener} to notify when it is done or if there was an error.
     * @return True if the request has been queued and will be executed asynchronously, or false if the request hasn't been queued because the query string was shorter than the
     * minimum query length or was null.
     */
    public boolean query(UserSuggestQuery query, Listener<List<UserSuggestion>> listener) {
        // A null query or null query string is rejected the same way as a short one, so no request
        // is made and false is returned.
        if (query == null || query.getQuery() == null || query.getQuery().length() < mMinQueryLength) {
            return false;
        }

        // The module returns a CommunityResult envelope, but listeners of this requester expect
        // the plain list, so the response is unwrapped first.
        final TransformRequest<CommunityResult<List<UserSuggestion>>, List<UserSuggestion>> transformRequest =
            new TransformRequest<CommunityResult<List<UserSuggestion>>, List<UserSuggestion>>(mBuddyBeaconModule.userSuggest(query)) {
                @Override
                public List<UserSuggestion> to(CommunityResult<List<UserSuggestion>> from) {
                    // A null result or one that carries an error both reach the listener as null,
                    // so the listener cannot tell the two apart.
                    return (from != null && from.getError() == null) ? from.getData() : null;
                }
            };

        makeRequest(transformRequest, listener);

        return true;
    }

}
