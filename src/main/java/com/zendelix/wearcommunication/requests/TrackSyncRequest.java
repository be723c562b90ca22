/*
 * Asks the peer for the recorded track by sending the cached trace-change counter as a string
 * payload, then parses the reply into a list of timestamped points. Payloads go through Gson as
 * UTF-8 JSON, and only fields marked @Expose are written or read, so each point carries just lat,
 * lon and timestamp.
 */
package com.zendelix.wearcommunication.requests;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zendelix.wearcommunication.WearRequest;
import com.zendelix.wearcommunication.payloads.IWearPayload;
import com.zendelix.wearcommunication.payloads.StringPayload;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class TrackSyncRequest extends WearRequest<TrackSyncRequest.TrackSyncPayload> {

    public static final String SYNC_REQUEST = "/tracksync";

    @Override
    protected TrackSyncPayload createResponse(byte[] data) {

        return TrackSyncPayload.fromBytes(data);
    }

    public TrackSyncRequest(long cachedTraceChangedCounter){

        // The long counter goes out as decimal text, so 42 is sent as "42".
        super(SYNC_REQUEST, new StringPayload(""+cachedTraceChangedCounter));
    }

    public static class TrackSyncPayload implements IWearPayload {
        private static final long serialVersionUID = 1L;

        @Expose
        @SerializedName("points")
        private List<TrackSyncPointPayload> points;

        public TrackSyncPayload(List<TrackSyncPointPayload> points){
            super();
            this.points = points;
        }

        public static TrackSyncPayload fromBytes(byte[] data) {

            String json = new String(data, StandardCharsets.UTF_8);

            // Fields without @Expose are also skipped when reading, so parsed points keep alt null
            // and segmentStart false.
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, TrackSyncRequest.TrackSyncPayload.class);
        }

        public List<TrackSyncPointPayload> getPoints() {
            return points;
        }

        @Override
        public byte[] getByteArray() {
            String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
            return json.getBytes(StandardCharsets.UTF_8);
        }
    }

    public static class TrackSyncPointPayload{

        /**
         * This field is not exposed to Gson, so the altitude stays local and is never sent.
         */
        public Double alt;

        @Expose
        @SerializedName("lon")
        public Double lon;

        @Expose
        @SerializedName("lat")
        public Double lat;

        @Expose
        @SerializedName("timestamp")
        public long timestamp;

        /**
         * This field is also unexposed, so a segment break is not carried across the wire.
         */
        public boolean segmentStart = false;

        public TrackSyncPointPayload(double lat, double lon, long timeStamp){
            super();
            this.lon = lon;
            this.lat = lat;
            this.timestamp = timeStamp;
        }

        /**
         * Creates a point with only a timestamp; lat and lon stay null.
         */
        public TrackSyncPointPayload(long timestamp) {
            super();
            this.timestamp = timestamp;
        }
    }
}
