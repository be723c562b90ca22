package com.zendelix.sdk;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.gpx.GPXData;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * GPX import and export of the user's tours and tracks.
 */
public interface CommunityGPXModule extends BaseModule {

    /**
     * Turns GPX data into the JSON of a new tour of the given category.
     */
    BaseRequest<CommunityResult<ObjectNode>> importTrack(GPXData gpxData, Category category);

    /**
     * The GPX of a tour or track; other types give a null result.
     */
    BaseRequest<CommunityResult<GPXData>> exportTrack(String ooiId, OoiType type);
}
