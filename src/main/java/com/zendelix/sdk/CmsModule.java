package com.zendelix.sdk;

/**
 * The module interface of {@link com.zendelix.sdk.api.CmsApi}.
 */
public interface CmsModule extends BaseModule
{
    /**
     * Facilities, tasks and the logon organisation of the CMS community add-on.
     */
    CmsCommunityAddonModule communityAddon();
}
