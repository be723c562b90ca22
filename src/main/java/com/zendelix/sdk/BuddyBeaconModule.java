/*
 * Declares the buddy beacon calls as lazy BaseRequests whose results are wrapped in a
 * CommunityResult. Each call comes as a pair, one overload of which takes CachingOptions. The
 * calls fall into groups: sending and reading locations, managing followers and followed users,
 * and handling the share link.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.List;

/**
 * Buddy beacon: the user's live location shared with followers, and the followers and followed
 * users. Every call but {@link #createDeviceInfo()} needs a session.
 */
public interface BuddyBeaconModule extends BaseModule {

    /**
     * This is the only call that returns its value at once instead of a request, and the only one
     * without a caching overload.
     */
    DeviceInfo createDeviceInfo();

    BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(UserSuggestQuery query);

    BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(UserSuggestQuery query, CachingOptions cachingOptions);

    /**
     * Uploads a list of messages, and the result carries only a Boolean.
     */
    BaseRequest<CommunityResult<Boolean>> send(List<BuddyBeaconMessage> locations);

    BaseRequest<CommunityResult<Boolean>> send(List<BuddyBeaconMessage> messages, CachingOptions cachingOptions);

    /**
     * Both location reads take a list of buddy ids and return BuddyBeaconMessage lists.
     */
    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(List<String> buddyIds);

    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(List<String> buddyIds, CachingOptions cachingOptions);

    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(List<String> buddyIds);

    BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(List<String> buddyIds, CachingOptions cachingOptions);

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList();

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList(CachingOptions cachingOptions);

    /**
     * Adding followers returns a Buddy list, while removing them returns only a Boolean.
     */
    BaseRequest<CommunityResult<List<Buddy>>> addFollowers(List<String> buddyIds);

    BaseRequest<CommunityResult<List<Buddy>>> addFollowers(List<String> buddyIds, CachingOptions cachingOptions);

    BaseRequest<CommunityResult<Boolean>> removeFollowers(List<String> buddyIds);

    BaseRequest<CommunityResult<Boolean>> removeFollowers(List<String> buddyIds, CachingOptions cachingOptions);

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList();

    BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList(CachingOptions cachingOptions);

    /**
     * Following starts from a share link string, but unfollowing works by buddy ids.
     */
    BaseRequest<CommunityResult<Boolean>> followUsingShareLink(String shareLink);

    BaseRequest<CommunityResult<Boolean>> followUsingShareLink(String shareLink, CachingOptions cachingOptions);

    BaseRequest<CommunityResult<Boolean>> unfollow(List<String> buddyIds);

    BaseRequest<CommunityResult<Boolean>> unfollow(List<String> buddyIds, CachingOptions cachingOptions);

    /**
     * Of the three share link calls, fetch and request return the link as a String, and revoke
     * returns a Boolean.
     */
    BaseRequest<CommunityResult<String>> fetchShareLink();

    BaseRequest<CommunityResult<String>> fetchShareLink(CachingOptions cachingOptions);

    BaseRequest<CommunityResult<String>> requestShareLink();

    BaseRequest<CommunityResult<String>> requestShareLink(CachingOptions cachingOptions);

    BaseRequest<CommunityResult<Boolean>> revokeShareLink();

    BaseRequest<CommunityResult<Boolean>> revokeShareLink(CachingOptions cachingOptions);
}
