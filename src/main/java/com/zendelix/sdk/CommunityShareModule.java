/*
 * Declares link lookups and share-based loads, each with an overload that adds CachingOptions; a
 * load names the object by id plus a share string, optionally with its OoiType.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * Share links of objects, and loading an object through a share link.
 */
public interface CommunityShareModule extends BaseModule {

    /**
     * The link call returns a ShareableObject, whereas the load calls return the OoiDetailed
     * itself.
     */
    BaseRequest<ShareableObject> link(String id);

    BaseRequest<ShareableObject> link(String id, CachingOptions options);

    BaseRequest<OoiDetailed> load(String id, String share);

    BaseRequest<OoiDetailed> load(String id, String share, CachingOptions options);

    BaseRequest<OoiDetailed> load(String id, OoiType ooiType, String share);

    BaseRequest<OoiDetailed> load(String id, OoiType ooiType, String share, CachingOptions options);
}
