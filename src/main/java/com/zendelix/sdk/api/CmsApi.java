/*
 * Implements the CMS module on top of BaseApiX, holding the shared OAX instance and configuration.
 * It hands out the community add-on and fixes this module's default caching policy.
 */
package com.zendelix.sdk.api;

import com.zendelix.sdk.CmsCommunityAddonModule;
import com.zendelix.sdk.CmsModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.community.CmsCommunityAddonApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;

/**
 * Entry to the CMS add-ons; each call hands out a new add-on module with this configuration.
 */
public class CmsApi
    extends BaseApiX
    implements CmsModule
{
    public CmsApi(OAX oax, Configuration configuration)
    {
        super(oax, configuration);
    }

    @Override
    public CmsCommunityAddonModule communityAddon()
    {
        // Each call builds a new CmsCommunityAddonApi from the same OAX and configuration, so
        // callers get no shared add-on instance.
        return new CmsCommunityAddonApi(getOAX(), getConfiguration());
    }

    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        // Requests of this module default to the DONT_CACHE policy instead of the base default.
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build();
    }
}
