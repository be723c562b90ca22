package com.zendelix.sdk.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityUserModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.community.CommunityUserApi;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.utils.ConnectivityUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Requests that need the session of the logged-in community user.
 */
public final class RequestFactoryX
{
	/**
	 * Creates the request for a session (null for none, with optional-session requests).
	 */
	public interface SessionRequestCreator<T>
	{
		BaseRequest<T> request(Session session);
	}

	private RequestFactoryX()
	{
	}

	/**
	 * The headers that carry a user token: {@code Authorization: Bearer <token>}.
	 */
	@NonNull
	public static Map<String, String> createHeaders(@Nullable String token)
	{
		return token != null ? Collections.singletonMap("Authorization", "Bearer " + token) : Collections.<String, String>emptyMap();
	}

	/**
	 * Runs the request that {@code creator} makes for the active session; without a session the
	 * result is {@link CommunityResult.Error#NOT_LOGGED_IN}. The session is looked up when the
	 * request runs. A request that brings no data is the server's refusal (its error answer, e.g. an
	 * invalid file: {@link CommunityResult.Error#UNKNOWN}) while the device has the internet, and no
	 * result at all (the callers' network error) while it has none.
	 */
	public static <T> BaseRequest<CommunityResult<T>> createSessionBasedRequest(final OAX oa, final SessionRequestCreator<T> creator)
	{
		return new ChainedOptionalRequest<Session, CommunityResult<T>>(createActiveSessionRequest(oa))
		{
			@Override
			public BaseRequest<CommunityResult<T>> with(@Nullable Session session)
			{
				if (session == null) {
					return RequestFactory.createResultRequest(new CommunityResult<T>(null, CommunityResult.Error.NOT_LOGGED_IN));
				}
				return new TransformOptionalRequest<T, CommunityResult<T>>(creator.request(session))
				{
					@Override
					public CommunityResult<T> to(@Nullable T data)
					{
						if (data == null) {
							return ConnectivityUtils.isNetworkAvailable(oa.getContext()) ? new CommunityResult<T>(null, CommunityResult.Error.UNKNOWN) : null;
						}
						return new CommunityResult<>(data, null);
					}
				};
			}
		};
	}

	/**
	 * Runs the request that {@code creator} makes for the active session, or for none (null).
	 */
	public static <T> BaseRequest<T> createOptionalSessionBasedRequest(final OAX oa, final SessionRequestCreator<T> creator)
	{
		return new ChainedOptionalRequest<Session, T>(createActiveSessionRequest(oa))
		{
			@Override
			public BaseRequest<T> with(@Nullable Session session)
			{
				return creator.request(session);
			}
		};
	}

	private static BaseRequest<Session> createActiveSessionRequest(final OAX oa)
	{
		return RequestFactory.createLazyResultRequest(() -> {
			CommunityUserModule user = oa.communityX().user();
			return user instanceof CommunityUserApi ? ((CommunityUserApi) user).getActiveSession() : null;
		});
	}
}
