/*
 * Builds authenticated HTTP requests for buddy location sharing, following, share links and user
 * suggestions. Each public operation without CachingOptions passes null to its caching overload.
 * Each caching overload hands a creator to RequestFactoryX.createSessionBasedRequest, so the HTTP
 * request is only built once a Session exists. The session token goes into the headers made by a
 * private create*Request helper, which composes the path under buddybeacon or
 * community/user/suggest. Replies are parsed through a TypeReference into a list, a single value,
 * or a Boolean for EmptyAnswer replies, and share-link replies are reduced to their URL string.
 */
package com.zendelix.sdk.api.buddybeacon;

import android.os.Build;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.BuddyBeaconModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.EmptyAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

/**
 * The implementation of the {@link BuddyBeaconModule}
 */
public class BuddyBeaconApi extends BaseApiX implements BuddyBeaconModule {

	// Matches the share hash in links containing "/bb/<hash>"
	private static final Pattern URL_PATTERN = Pattern.compile("/bb/([0-9a-zA-Z]+)");

	public BuddyBeaconApi(OAX oax, Configuration configuration) {
		super(oax, configuration);
	}

	/**
	 * Uses policy UPDATE with maxStale -1 as this module's defaults; CachingOptions decides how
	 * these values are applied.
	 */
	@Override
	public CachingOptions getDefaultCachingOptions() {
		return CachingOptions.builder()
			.policy(CachingOptions.Policy.UPDATE)
			.maxStale(-1)
			.build();
	}

	/**
	 * Describes the current device from android.os.Build fields. For example, the model reads
	 * "MANUFACTURER MODEL (DEVICE)" and the version reads "RELEASE (SDK_INT)", such as "13 (33)".
	 * The app version is a fixed string, and the external id comes from the OAX utility.
	 */
	@Override
	public DeviceInfo createDeviceInfo() {
		String appVersion = "3.7.4 (2300297)";

		return DeviceInfo.builder()
			.name(Build.MODEL)
			.model(Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")")
			.version(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
			.appVersion(appVersion)
			.externalId(getOAX().util().uniqueDeviceIdForAppVersion())
			.build();
	}

	/**
	 * Like every single-argument overload below, this passes null caching options to the full
	 * variant.
	 */
	@Override
	public BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(final UserSuggestQuery query) {
		return userSuggest(query, null);
	}

	/**
	 * Appends the query's own parameters to community/user/suggest and parses a ContentsAnswer
	 * into a list of UserSuggestion.
	 */
	@Override
	public BaseRequest<CommunityResult<List<UserSuggestion>>> userSuggest(final UserSuggestQuery query, final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<List<UserSuggestion>>() {
				@Override
				public BaseRequest<List<UserSuggestion>> request(final Session session) {
					return createBaseRequest(createUserSuggestRequest(session.getToken(), query),
						new TypeReference<Response<ContentsAnswer<UserSuggestion>, UserSuggestion>>() {},
						cachingOptions);
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> send(List<BuddyBeaconMessage> locations) {
		return send(locations, null);
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> send(final List<BuddyBeaconMessage> messages, final CachingOptions cachingOptions) {
		// Turns the messages into a JSON array inside a Block request, using the shared validating
		// mapper. The conversion becomes a step whose ArrayNode output feeds the chained request
		// below, instead of running directly inside this method.
		BaseRequest<ArrayNode> createJsonRequest = getOAX().util().block(new Block<ArrayNode>() {
			@Override
			public ArrayNode get() {
				return ObjectMappers.getSharedValidatingMapper().convertValue(messages, ArrayNode.class);
			}
		});

		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<Boolean>() {
				@Override
				public BaseRequest<Boolean> request(final Session session) {
					// Once createJsonRequest yields the ArrayNode, posts it as the body to
					// buddybeacon/addlocation. The EmptyAnswer reply is narrowed to a single
					// Boolean.
					return new ChainedRequest<ArrayNode, Boolean>(createJsonRequest) {
						@Override
						public BaseRequest<Boolean> with(ArrayNode input) {
							return RequestFactory.createSingleResultRequest(
								createBaseRequest(createSendRequest(input, session.getToken()),
									new TypeReference<Response<EmptyAnswer, Boolean>>() {},
									cachingOptions));
						}
					};
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(List<String> buddyIds) {
		return fetchLastLocations(buddyIds, null);
	}

	/**
	 * Joins the ids with commas into one path segment. For example, ids ["a","b"] produce
	 * buddybeacon/lastlocation/a,b, and every returned message is parsed into the list.
	 */
	@Override
	public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLastLocations(final List<String> buddyIds, final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<List<BuddyBeaconMessage>>() {
				@Override
				public BaseRequest<List<BuddyBeaconMessage>> request(final Session session) {
					return createBaseRequest(createFetchLastLocationsRequest(buddyIds, session.getToken()),
						new TypeReference<Response<ContentsAnswer<BuddyBeaconMessage>, BuddyBeaconMessage>>() {},
						cachingOptions);
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(List<String> buddyIds) {
		return fetchLocationHistory(buddyIds, null);
	}

	/**
	 * Builds the same comma-joined id segment as fetchLastLocations, but under
	 * buddybeacon/locationhistory.
	 */
	@Override
	public BaseRequest<CommunityResult<List<BuddyBeaconMessage>>> fetchLocationHistory(final List<String> buddyIds, final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<List<BuddyBeaconMessage>>() {
				@Override
				public BaseRequest<List<BuddyBeaconMessage>> request(final Session session) {
					return createBaseRequest(createFetchLocationHistoryRequest(buddyIds, session.getToken()),
						new TypeReference<Response<ContentsAnswer<BuddyBeaconMessage>, BuddyBeaconMessage>>() {},
						cachingOptions);
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList() {
		return fetchFollowersList(null);
	}

	/**
	 * Sends a GET to buddybeacon/users/followingMe, which lists the users who follow the session's
	 * user.
	 */
	@Override
	public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowersList(final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<List<Buddy>>() {
				@Override
				public BaseRequest<List<Buddy>> request(final Session session) {
					return createBaseRequest(createFetchFollowersListRequest(session.getToken()),
						new TypeReference<Response<ContentsAnswer<Buddy>, Buddy>>() {},
						cachingOptions);
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<List<Buddy>>> addFollowers(List<String> buddyIds) {
		return addFollowers(buddyIds, null);
	}

	/**
	 * Sends a POST to followingMe/<comma-joined ids>. Unlike removeFollowers, the reply is parsed
	 * as a list of Buddy rather than a Boolean.
	 */
	@Override
	public BaseRequest<CommunityResult<List<Buddy>>> addFollowers(final List<String> buddyIds, final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<List<Buddy>>() {
				@Override
				public BaseRequest<List<Buddy>> request(final Session session) {
					return createBaseRequest(createAddFollowersRequest(buddyIds, session.getToken()),
						new TypeReference<Response<ContentsAnswer<Buddy>, Buddy>>() {},
						cachingOptions);
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> removeFollowers(List<String> buddyIds) {
		return removeFollowers(buddyIds, null);
	}

	/**
	 * Sends a DELETE to followingMe/<comma-joined ids>. The EmptyAnswer reply is reduced to a
	 * single Boolean by createSingleResultRequest.
	 */
	@Override
	public BaseRequest<CommunityResult<Boolean>> removeFollowers(final List<String> buddyIds, final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<Boolean>() {
				@Override
				public BaseRequest<Boolean> request(final Session session) {
					return RequestFactory.createSingleResultRequest(
						createBaseRequest(createRemoveFollowersRequest(buddyIds, session.getToken()),
							new TypeReference<Response<EmptyAnswer, Boolean>>() {},
							cachingOptions));
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList() {
		return fetchFollowingList(null);
	}

	/**
	 * Sends a GET to buddybeacon/users/iFollow, the counterpart of fetchFollowersList.
	 */
	@Override
	public BaseRequest<CommunityResult<List<Buddy>>> fetchFollowingList(final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<List<Buddy>>() {
				@Override
				public BaseRequest<List<Buddy>> request(final Session session) {
					return createBaseRequest(createFetchFollowingListRequest(session.getToken()),
						new TypeReference<Response<ContentsAnswer<Buddy>, Buddy>>() {},
						cachingOptions);
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> followUsingShareLink(String shareLink) {
		return followUsingShareLink(shareLink, null);
	}

	/**
	 * Extracts the hash first. When no "/bb/<hash>" segment is found, a ready result request
	 * carrying null is returned, and no session request is made.
	 */
	@Override
	public BaseRequest<CommunityResult<Boolean>> followUsingShareLink(final String shareLink, final CachingOptions cachingOptions) {
		final String shareHash = extractId(shareLink);
		if (shareHash == null) {
			return RequestFactory.createResultRequest(null);
		}

		// Posts the hash as the "share" query parameter, so iFollow?share=Ab12 for a link
		// containing "/bb/Ab12".
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<Boolean>() {
				@Override
				public BaseRequest<Boolean> request(final Session session) {
					return RequestFactory.createSingleResultRequest(
						createBaseRequest(createFollowUsingShareLinkRequest(shareHash, session.getToken()),
							new TypeReference<Response<EmptyAnswer, Boolean>>() {},
							cachingOptions));
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> unfollow(List<String> buddyIds) {
		return unfollow(buddyIds, null);
	}

	/**
	 * Sends a DELETE to iFollow/<comma-joined ids>, mirroring removeFollowers on the other follow
	 * direction.
	 */
	@Override
	public BaseRequest<CommunityResult<Boolean>> unfollow(final List<String> buddyIds, final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<Boolean>() {
				@Override
				public BaseRequest<Boolean> request(final Session session) {
					return RequestFactory.createSingleResultRequest(
						createBaseRequest(createUnfollowRequest(buddyIds, session.getToken()),
							new TypeReference<Response<EmptyAnswer, Boolean>>() {},
							cachingOptions));
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<String>> fetchShareLink() {
		return fetchShareLink(null);
	}

	/**
	 * Sends a GET to buddybeacon/sharelink and takes the single ShareableObject. The
	 * TransformRequest then maps it to its URL, so callers receive only the link string.
	 */
	@Override
	public BaseRequest<CommunityResult<String>> fetchShareLink(final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<String>() {
				@Override
				public BaseRequest<String> request(final Session session) {
					BaseRequest<ShareableObject> request = RequestFactory.createSingleResultRequest(
						createBaseRequest(createFetchShareLinkRequest(session.getToken()),
							new TypeReference<Response<ContentsAnswer<ShareableObject>, ShareableObject>>() {},
							cachingOptions));

					return new TransformRequest<ShareableObject, String>(request) {
						@Override
						public String to(ShareableObject object) {
							return object.getUrl();
						}
					};
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<String>> requestShareLink() {
		return requestShareLink(null);
	}

	/**
	 * Uses the same sharelink path and URL transform as fetchShareLink, but with POST instead of
	 * GET.
	 */
	@Override
	public BaseRequest<CommunityResult<String>> requestShareLink(final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<String>() {
				@Override
				public BaseRequest<String> request(final Session session) {
					BaseRequest<ShareableObject> request = RequestFactory.createSingleResultRequest(
						createBaseRequest(createRequestShareLinkRequest(session.getToken()),
							new TypeReference<Response<ContentsAnswer<ShareableObject>, ShareableObject>>() {},
							cachingOptions));

					return new TransformRequest<ShareableObject, String>(request) {
						@Override
						public String to(ShareableObject object) {
							return object.getUrl();
						}
					};
				}
			});
	}

	@Override
	public BaseRequest<CommunityResult<Boolean>> revokeShareLink() {
		return revokeShareLink(null);
	}

	/**
	 * Sends a DELETE to buddybeacon/sharelink, and the EmptyAnswer reply is reduced to a Boolean.
	 */
	@Override
	public BaseRequest<CommunityResult<Boolean>> revokeShareLink(final CachingOptions cachingOptions) {
		return RequestFactoryX.createSessionBasedRequest(
			getOAX(),
			new RequestFactoryX.SessionRequestCreator<Boolean>() {
				@Override
				public BaseRequest<Boolean> request(final Session session) {
					return RequestFactory.createSingleResultRequest(
						createBaseRequest(createRevokeShareLinkRequest(session.getToken()),
							new TypeReference<Response<EmptyAnswer, Boolean>>() {},
							cachingOptions));
				}
			});
	}

	/**
	 * The path segments must be appended before the query adds its parameters, because
	 * appendAsParams works on the already-built path builder.
	 */
	private Request createUserSuggestRequest(String token, UserSuggestQuery query) {
		return createHttpGet(
			query.appendAsParams(
				getBaseUriBuilder()
					.appendPath("community")
					.appendPath("user")
					.appendPath("suggest")),
			RequestFactoryX.createHeaders(token));
	}

	/**
	 * Posts the already converted JSON array as the request body, with the token headers.
	 */
	private Request createSendRequest(ArrayNode messages, String token) {
		return createHttpPost(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("addlocation"),
			RequestFactoryX.createHeaders(token),
			messages);
	}

	/**
	 * Sends all ids in one comma-separated path segment, so a single request covers the whole
	 * list.
	 */
	private Request createFetchLastLocationsRequest(List<String> buddyIds, String token) {
		return createHttpGet(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("lastlocation")
				.appendPath(UriBuilder.joinTokens(",", buddyIds)),
			RequestFactoryX.createHeaders(token));
	}

	private Request createFetchLocationHistoryRequest(List<String> buddyIds, String token) {
		return createHttpGet(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("locationhistory")
				.appendPath(UriBuilder.joinTokens(",", buddyIds)),
			RequestFactoryX.createHeaders(token));
	}

	private Request createFetchFollowersListRequest(String token) {
		return createHttpGet(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("users")
				.appendPath("followingMe"),
			RequestFactoryX.createHeaders(token));
	}

	private Request createAddFollowersRequest(List<String> usersToFollow, String token) {
		return createHttpPost(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("users")
				.appendPath("followingMe")
				.appendPath(UriBuilder.joinTokens(",", usersToFollow)),
			RequestFactoryX.createHeaders(token));
	}

	private Request createRemoveFollowersRequest(List<String> usersToRemoveFromFollowerList, String token) {
		return createHttpDelete(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("users")
				.appendPath("followingMe")
				.appendPath(UriBuilder.joinTokens(",", usersToRemoveFromFollowerList)),
			RequestFactoryX.createHeaders(token));
	}

	private Request createFetchFollowingListRequest(String token) {
		return createHttpGet(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("users")
				.appendPath("iFollow"),
			RequestFactoryX.createHeaders(token));
	}

	/**
	 * Passes the hash as a query parameter rather than a path segment, unlike the id-based follow
	 * calls.
	 */
	private Request createFollowUsingShareLinkRequest(String shareHash, String token) {
		return createHttpPost(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("users")
				.appendPath("iFollow")
				.appendQueryParameter("share", shareHash),
			RequestFactoryX.createHeaders(token));
	}

	private Request createUnfollowRequest(List<String> usersToStopToFollow, String token) {
		return createHttpDelete(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("users")
				.appendPath("iFollow")
				.appendPath(UriBuilder.joinTokens(",", usersToStopToFollow)),
			RequestFactoryX.createHeaders(token));
	}

	private Request createFetchShareLinkRequest(String token) {
		return createHttpGet(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("sharelink"),
			RequestFactoryX.createHeaders(token));
	}

	private Request createRequestShareLinkRequest(String token) {
		return createHttpPost(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("sharelink"),
			RequestFactoryX.createHeaders(token));
	}

	private Request createRevokeShareLinkRequest(String token) {
		return createHttpDelete(
			getBaseUriBuilder()
				.appendPath("buddybeacon")
				.appendPath("sharelink"),
			RequestFactoryX.createHeaders(token));
	}

	/** Returns null when the pattern is not found */
	private static String extractId(String link) {
		// Null and empty links skip matching and return null.
		String result = null;
		if (link != null && !link.isEmpty()) {
			// find() takes the first "/bb/" occurrence anywhere in the link. The hash stops at the
			// first character that is not an ASCII letter or digit, so "/bb/Ab12-x" yields "Ab12".
			Matcher matcher = URL_PATTERN.matcher(link);
			// URL_PATTERN has exactly one capture group, so groupCount() is 1 and the match
			// decides the result.
			if (matcher.find() && (matcher.groupCount() >= 1)) {
				result = matcher.group(1);
			}
		}

		return result;
	}

}
