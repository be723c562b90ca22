package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.project.CmsProjectSettings;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import java.io.InputStream;

/**
 * The module interface of {@link com.zendelix.sdk.api.project.ProjectApiX}.
 */
public interface ProjectModuleX extends ProjectModule
{
    BaseRequest<MapConfiguration> mapConfiguration();

    BaseRequest<MapConfiguration> mapConfiguration( CachingOptions cachingOptions );

    BaseRequest<CmsProjectSettings> cmsProjectSettings();

    BaseRequest<CmsProjectSettings> cmsProjectSettings( CachingOptions cachingOptions );

    BaseRequest<String> flight3DUrl( String ooiId, boolean useVR );

    BaseRequest<InputStream> portalPage( PortalPage page );

    BaseRequest<InputStream> portalPage( PortalPage page, CachingOptions cachingOptions );

    String portalPageUrl( PortalPage page );


    /**
     * Pages of the project's web portal.
     */
    enum PortalPage
    {
        IMPRINT,
        PRIVACY,
        TERMS_AND_CONDITIONS,
        IMAGE_HANDLING,
        MAP_COPYRIGHT,
        CUSTOMER_INFORMATION,
        RIGHT_OF_REVOCATION,
        TERMS_OF_PAYMENT,
        PRO,
        COMMUNITY
    }

    /**
     * Answers 3D flight urls before (or instead of) the remote source; {@code parent} is the
     * source to fall back to, or null.
     */
    interface DataSource
    {
        BaseRequest<String> flight3DUrl(@Nullable DataSource parent, @NonNull String ooiId, boolean useVR);
    }
}
