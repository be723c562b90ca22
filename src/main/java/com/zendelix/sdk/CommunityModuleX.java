package com.zendelix.sdk;

import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;

import java.util.Set;

/**
 * The community module with its sub-modules and the URLs of the account web pages.
 */
public interface CommunityModuleX extends CommunityModule {

    CommunityChallengesModule challenges();

    CommunityUserModule user();

    CommunitySynchronizationModule synchronization();

    CommunityGPXModule gpx();

    CommunityShareModule share();

    CommunityIncentivesModule incentives();

    CommunityRecommendationsModule recommendations();

    CommunityRecentlyModule recently();

    String getRegistrationUrl(boolean modal, boolean enableSSO, Set<SingleSignOnProvider> singleSignOnProviders);

    String getDirectSingleSignOnUrl(boolean modal, SingleSignOnProvider singleSignOnProvider);

    String getNativeSingleSignOnUrl(boolean modal, SingleSignOnProvider singleSignOnProvider, String idToken);

    String getOnBoardingUrl(boolean modal, String token);

    String getLostPasswordUrl(boolean modal);

    String getResetPasswordUrl(boolean modal, String token);

    /**
     * The page that merges a partner account into the community account; carries the user's token
     * when logged in.
     */
    BaseRequest<String> getViewrangerMergeUrl(boolean modal, String vrToken, boolean enableSSO,
            Set<SingleSignOnProvider> singleSignOnProviders);
}
