package com.zendelix.wearcommunication.requests;

import com.zendelix.wearcommunication.WearRequest;
import com.zendelix.wearcommunication.payloads.MapDetails;

/**
 * Pushes the phone's map style to the watch; the watch answers with the details it took
 */
public class MapDetailsWearRequest extends WearRequest<MapDetails> {
    public static final String MAP_DETAILS = "/map_details";

    public MapDetailsWearRequest(MapDetails mapDetails) {

        super(MAP_DETAILS, mapDetails);
    }

    @Override
    protected MapDetails createResponse(byte[] data) {

        return MapDetails.fromBytes(data);
    }
}
