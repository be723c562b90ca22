/*
 * Asks the peer for the current route by sending the locally cached route-change counter as a
 * string payload, then turns the JSON reply into a RouteSyncPayload holding a GeoJSON feature
 * collection and the peer's counter. The reply passes through WearRequest.processResponse, which
 * calls createResponse and hands the result to the listener. Both directions use Jackson, which
 * binds the annotated fields.
 */
package com.zendelix.wearcommunication.requests;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.wearcommunication.WearRequest;
import com.zendelix.wearcommunication.payloads.IWearPayload;
import com.zendelix.wearcommunication.payloads.StringPayload;

import java.io.IOException;

public class RouteSyncRequest extends WearRequest<RouteSyncRequest.RouteSyncPayload> {
    public static final String SYNC_REQUEST = "/routesync";

    @Override
    protected RouteSyncPayload createResponse(byte[] data) {

        return RouteSyncPayload.fromBytes(data);
    }

    public RouteSyncRequest(final int cachedRouteChangedCounter) {

        // The counter is sent as its decimal text, so 7 becomes "7".
        super(SYNC_REQUEST, new StringPayload("" + cachedRouteChangedCounter));
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RouteSyncPayload implements IWearPayload {
        private static final long serialVersionUID = 1L;

        @JsonProperty("route")
        private GeoJsonFeatureCollection route;
        @JsonProperty("routeChangedCounter")
        private int                      routeChangedCounter;

        public RouteSyncPayload() {}

        public RouteSyncPayload(GeoJsonFeatureCollection route, int routeChangedCounter) {

            super();
            this.route = route;
            this.routeChangedCounter = routeChangedCounter;
        }

        @JsonIgnore
        public static RouteSyncPayload fromBytes(byte[] data) {

            ObjectMapper mapper = new ObjectMapper();
            // With field, getter and creator auto-detection turned off, only the @JsonProperty
            // fields are bound, and ignoreUnknown lets extra JSON keys through without failing.
            mapper.disable(MapperFeature.AUTO_DETECT_CREATORS,
                           MapperFeature.AUTO_DETECT_FIELDS,
                           MapperFeature.AUTO_DETECT_GETTERS,
                           MapperFeature.AUTO_DETECT_IS_GETTERS);
            try {
                return mapper.readValue (data, RouteSyncPayload.class );
            } catch (IOException e) {
                // An unreadable reply gives null, and that null reaches the listener as the
                // response.
                return null;
            }
        }

        public GeoJsonFeatureCollection getRoute() {

            return route;
        }

        public int getRouteChangedCounter() {

            return routeChangedCounter;
        }

        @Override
        @JsonIgnore
        public byte[] getByteArray() {

            ObjectMapper mapper = new ObjectMapper();
            try {
                // The output has the keys route and routeChangedCounter, and @JsonIgnore keeps
                // getByteArray itself out of the JSON.
                return mapper.writeValueAsBytes(this);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            // If writing fails, the result is null, and DataPackage keeps that null as its payload
            // bytes.
            return null;
        }
    }

    /**
     * Holds a lat/lon pair with Gson field names; note that the constructor takes latitude first.
     */
    public static class RouteSyncPointPayload{

        @Expose
        @SerializedName("lon")
        public Double lon;

        @Expose
        @SerializedName("lat")
        public Double lat;

        public RouteSyncPointPayload(double lat, double lon){
            this.lon = lon;
            this.lat = lat;
        }
    }
}
