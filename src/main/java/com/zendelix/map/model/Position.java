package com.zendelix.map.model;

import java.io.Serializable;

/**
 * A place on the earth: latitude and longitude in degrees, altitude in metres.
 */
public class Position implements Serializable {

    private static final long serialVersionUID = 1L;

    public final double latitude;
    public final double longitude;
    public final double altitude;

    public Position(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}
