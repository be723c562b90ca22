/*
 * Builds the project's map region from string resources: four comma-separated bounds and a centre
 * latitude and longitude, each parsed as a double. OAApplication creates it once at start-up and
 * returns it as both ProjectSettings and MapSettings.
 */
package com.zendelix.showcase;

import android.content.Context;

import com.zendelix.hohetauern.R;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * The project's map region, read from the app's resources (centre and bounds).
 */
public class ProjectSettings extends MapSettings {

    ProjectSettings(BoundingBox boundingBox, ApiLocation center) {
        super(boundingBox, center);
    }

    public ApiLocation getMapCenter() {
        return getLocation();
    }

    /** Null when the resources do not hold numbers. */
    static ProjectSettings fromResources(Context context) {
        try {
            // Needs at least four numeric parts, passed to BoundingBox in that order; "1,2,3"
            // throws on bounds[3].
            String[] bounds = context.getString(R.string.map__bounds).split(",");
            return new ProjectSettings(
                    new BoundingBox(Double.parseDouble(bounds[0]), Double.parseDouble(bounds[1]),
                            Double.parseDouble(bounds[2]), Double.parseDouble(bounds[3])),
                    new ApiLocation(Double.parseDouble(context.getString(AppResources.StringResources.defaultCenterLatitude)),
                            Double.parseDouble(context.getString(AppResources.StringResources.defaultCenterLongitude))));
        } catch (RuntimeException e) {
            // Any parse or index failure gives null, so OAApplication's settings accessors then
            // return null too.
            return null;
        }
    }
}
