package com.zendelix.showcase;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * The region of the project's map: its bounding box and the place at its centre.
 */
public class MapSettings {

    private final BoundingBox boundingBox;
    private final ApiLocation location;

    MapSettings(BoundingBox boundingBox, ApiLocation location) {
        this.boundingBox = boundingBox;
        this.location = location;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** The centre of the region, where the map opens and place searches start outside it. */
    public ApiLocation getLocation() {
        return location;
    }
}
