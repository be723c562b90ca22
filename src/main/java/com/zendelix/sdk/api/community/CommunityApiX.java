/*
 * Extends the community API with accessors for sub-modules and with builders for portal URLs. Each
 * accessor builds a fresh API object from the same OAX instance and configuration, so nothing is
 * kept between calls. Only challenges() does more: it pulls a challenges data source out of the
 * configured community data source when that source is a LocalCommunityDataSource. The URL methods
 * start from the portal base URI builder, append a path and a navigation flag, then add sign-on,
 * token or language query parameters. The merge URL is the only one wrapped in a request, because
 * it may need the current session token.
 */
package com.zendelix.sdk.api.community;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityChallengesModule;
import com.zendelix.sdk.CommunityGPXModule;
import com.zendelix.sdk.CommunityIncentivesModule;
import com.zendelix.sdk.CommunityModule;
import com.zendelix.sdk.CommunityModuleX;
import com.zendelix.sdk.CommunityRecentlyModule;
import com.zendelix.sdk.CommunityRecommendationsModule;
import com.zendelix.sdk.CommunityShareModule;
import com.zendelix.sdk.CommunitySynchronizationModule;
import com.zendelix.sdk.CommunityUserModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.LocalCommunityDataSource;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Set;

/**
 * This class is an extension of {@link CommunityApi}.
 */
public class CommunityApiX extends CommunityApi implements CommunityModuleX {

    /**
     * Takes OAX rather than the base type, so getOAX() can cast getOA() back to it for the
     * sub-module constructors, which all need an OAX.
     */
    public CommunityApiX(@NonNull OAX oa, @NonNull Configuration configuration) {
        super(oa, configuration);
    }

    @NonNull
    protected OAX getOAX() {
        return (OAX) getOA();
    }

    @NonNull
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Community data uses the UPDATE_BACKGROUND policy and a maxStale of 900. The other
        // modules here can override this, as the GPX and incentives APIs do.
        return CachingOptions.builder()
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .maxStale(900)
                .build();
    }

    @NonNull
    @Override
    public CommunityChallengesModule challenges() {
        // This stays null unless the configured source is local, and in that case
        // CommunityChallengesApi is constructed with a null data source.
        CommunityChallengesModule.DataSource challengesDataSource = null;

        CommunityModule.DataSource communityDataSource = getConfiguration().getCommunityDataSource();
        // instanceof is false for null, so an unset community data source also leaves
        // challengesDataSource null instead of throwing.
        if (communityDataSource instanceof LocalCommunityDataSource) {
            challengesDataSource = ((LocalCommunityDataSource) communityDataSource).getChallengesDataSource();
        }

        return new CommunityChallengesApi(getOAX(), getConfiguration(), challengesDataSource);
    }

    @NonNull
    @Override
    public CommunityUserModule user() {
        // Like every accessor in this class, this returns a new instance per call; nothing is
        // cached on this object.
        return new CommunityUserApi(getOAX(), getConfiguration());
    }

    @NonNull
    @Override
    public CommunitySynchronizationModule synchronization() {
        return new CommunitySynchronizationApi(getOAX(), getConfiguration());
    }

    @NonNull
    @Override
    public CommunityGPXModule gpx() {
        return new CommunityGPXApi(getOAX(), getConfiguration());
    }

    @NonNull
    @Override
    public CommunityShareModule share() {
        return new CommunityShareApi(getOAX(), getConfiguration());
    }

    @NonNull
    @Override
    public CommunityIncentivesModule incentives() {
        return new CommunityIncentivesApi(getOAX(), getConfiguration());
    }

    @NonNull
    @Override
    public CommunityRecommendationsModule recommendations() {
        return new CommunityRecommendationsApi(getOAX(), getConfiguration());
    }

    @NonNull
    @Override
    public CommunityRecentlyModule recently() {
        return new CommunityRecentlyApi(getOAX(), getConfiguration());
    }

    // + URLs

    @Override
    public String getRegistrationUrl(boolean modal, boolean enableSSO, @Nullable Set<SingleSignOnProvider> singleSignOnProviders) {
        // With modal true and no providers this yields the portal base plus
        // community/register.html?navigation=true. The sign-on parameters are only appended below.
        UriBuilder builder = BaseApiX.getBasePortalUriBuilder(this)
                .appendPath("community")
                .appendPath("register.html")
                .appendQueryParameter("navigation", Boolean.toString(modal));

        // The sign-on block depends only on the provider set, not on enableSSO. A non-empty set
        // with enableSSO false still adds enableSso=false plus both provider lists. A null or
        // empty set drops all three parameters, including enableSso.
        if (singleSignOnProviders != null && !singleSignOnProviders.isEmpty()) {
            // signOnNative joins the passed providers' raw values with commas in the set's
            // iteration order. signOnSort always lists Google, Facebook and Apple in that fixed
            // order, whichever providers were passed.
            builder.appendQueryParameter("enableSso", Boolean.toString(enableSSO))
                    .appendQueryParameter("signOnNative", UriBuilder.joinTokens(",", singleSignOnProviders, singleSignOnProvider -> singleSignOnProvider.mRawValue))
                    .appendQueryParameter("signOnSort", UriBuilder.joinTokens(",", Arrays.asList(new String[]{SingleSignOnProvider.GOOGLE.mRawValue, SingleSignOnProvider.FACEBOOK.mRawValue, SingleSignOnProvider.APPLE.mRawValue})));
        }

        return builder.build().toString();
    }

    @Override
    public String getDirectSingleSignOnUrl(boolean modal, @NonNull SingleSignOnProvider singleSignOnProvider) {
        // This uses the same register page as the registration URL, but forces enableSso to true
        // and names one provider in signOnSubmit instead of sending the native and sort lists.
        return BaseApiX.getBasePortalUriBuilder(this)
                .appendPath("community")
                .appendPath("register.html")
                .appendQueryParameter("navigation", Boolean.toString(modal))
                .appendQueryParameter("enableSso", Boolean.toString(true))
                .appendQueryParameter("signOnSubmit", singleSignOnProvider.mRawValue)
                .build()
                .toString();
    }

    @Override
    public String getNativeSingleSignOnUrl(boolean modal, @NonNull SingleSignOnProvider singleSignOnProvider, @NonNull String idToken) {
        // This uses a controller path instead of a page. It passes the provider's id token as a
        // query parameter and adds lang derived from the configured locale, which is the only URL
        // in this class that carries a language.
        return BaseApiX.getBasePortalUriBuilder(this)
                .appendPath("community.sso.tokenLogin.ctrl")
                .appendQueryParameter("navigation", Boolean.toString(modal))
                .appendQueryParameter("ssoProvider", singleSignOnProvider.mRawValue)
                .appendQueryParameter("idToken", idToken)
                .appendQueryParameter("lang", BaseApi.getLanguageFromLocale(getConfiguration().getLocale()))
                .build()
                .toString();
    }

    @Override
    public String getOnBoardingUrl(boolean modal, @NonNull String token) {
        // The onboarding page lives under mypage rather than community and needs the token passed
        // in.
        return BaseApiX.getBasePortalUriBuilder(this)
                .appendPath("mypage")
                .appendPath("onboarding.html")
                .appendQueryParameter("navigation", Boolean.toString(modal))
                .appendQueryParameter("token", token)
                .build()
                .toString();
    }

    @Override
    public String getLostPasswordUrl(boolean modal) {
        return BaseApiX.getBasePortalUriBuilder(this)
                .appendPath("community")
                .appendPath("lostpassword.html")
                .appendQueryParameter("navigation", Boolean.toString(modal))
                .build()
                .toString();
    }

    @Override
    public String getResetPasswordUrl(boolean modal, @NonNull String token) {
        // isWebview is always sent as the literal "true", whatever modal is.
        return BaseApiX.getBasePortalUriBuilder(this)
                .appendPath("community.forgottenPasswordAction.ctrl")
                .appendQueryParameter("navigation", Boolean.toString(modal))
                .appendQueryParameter("token", token)
                .appendQueryParameter("isWebview", "true")
                .build()
                .toString();
    }

    @Override
    public BaseRequest<String> getViewrangerMergeUrl(boolean modal, @NonNull String vrToken, boolean enableSSO, @Nullable Set<SingleSignOnProvider> singleSignOnProviders) {
        // This returns a request instead of a String because the URL includes the session token
        // when a session exists. The session may be null, and then the token parameter is left
        // out.
        return RequestFactoryX.createOptionalSessionBasedRequest((OAX) getOA(),
                (session) -> {
                    String result = createViewrangerMergeUrl(modal, vrToken, session != null ? session.getToken() : null, enableSSO, singleSignOnProviders);
                    // The URL is already complete at this point and is simply handed back as the
                    // request's result.
                    return RequestFactory.createResultRequest(result);
                });
    }

    // - URLs

    private String createViewrangerMergeUrl(boolean modal, @NonNull String vrToken, @Nullable String token, boolean enableSSO, @Nullable Set<SingleSignOnProvider> singleSignOnProviders) {
        UriBuilder builder = BaseApiX.getBasePortalUriBuilder(this)
                .appendPath("app-viewranger.html")
                .appendQueryParameter("navigation", Boolean.toString(modal))
                .appendQueryParameter("vrToken", vrToken);
        // Unlike getRegistrationUrl, this also requires enableSSO to be true, so whenever
        // enableSso appears here its value is true.
        if (enableSSO && singleSignOnProviders != null && !singleSignOnProviders.isEmpty()) {
            builder.appendQueryParameter("enableSso", Boolean.toString(enableSSO))
                    .appendQueryParameter("signOnNative", UriBuilder.joinTokens(",", singleSignOnProviders, singleSignOnProvider -> singleSignOnProvider.mRawValue))
                    .appendQueryParameter("signOnSort", UriBuilder.joinTokens(",", Arrays.asList(new String[]{SingleSignOnProvider.GOOGLE.mRawValue, SingleSignOnProvider.FACEBOOK.mRawValue, SingleSignOnProvider.APPLE.mRawValue})));
        }
        // The token is appended last and is absent when there was no session.
        if (token != null) {
            builder.appendQueryParameter("token", token);
        }
        return builder.build().toString();
    }

}
