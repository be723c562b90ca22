/*
 * Defines the watch's map tile request: a WearRequest on the path /tile_request whose payload is
 * TileDetails and whose answer is wrapped as a BitmapPayload. TileDetails carries x, y, the zoom
 * step and the style name as Jackson JSON and reads them back in fromBytes. The answer bytes are
 * kept unparsed; they are decoded only when getBitmap is called.
 */
package com.zendelix.wearcommunication.requests.map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.wearcommunication.WearRequest;
import com.zendelix.wearcommunication.payloads.BitmapPayload;

import java.io.IOException;

/**
 * The watch asks for the map tile (x, y) at zoom step in a map style; the phone answers with the image
 */
public class TileRequest extends WearRequest<BitmapPayload> {
    public static final String TILE_REQUEST = "/tile_request";

    public TileRequest(TileDetails tileDetails) {

        super(TILE_REQUEST, tileDetails);
    }

    @Override
    protected BitmapPayload createResponse(byte[] data) {

        // Bytes are kept as they are, even null or empty; an unusable answer shows up only as a
        // null bitmap from getBitmap.
        return new BitmapPayload(data);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TileDetails implements com.zendelix.wearcommunication.payloads.IWearPayload {
        private static final long serialVersionUID = 1L;

        @JsonProperty("x")
        private int    x;
        @JsonProperty("y")
        private int    y;
        @JsonProperty("step")
        private int    step;
        @JsonProperty("mapStyle")
        private String mapStyle;

        /**
         * Jackson creates the object through this constructor and then sets the annotated private
         * fields directly.
         */
        public TileDetails() {}

        public TileDetails(int x, int y, int step, String mapStyle) {

            this.x = x;
            this.y = y;
            this.step = step;
            this.mapStyle = mapStyle;
        }

        @JsonIgnore
        public static TileDetails fromBytes(byte[] data) {

            try {
                // Missing keys leave the field defaults (0 or null) instead of failing; bad JSON
                // gives null.
                return new ObjectMapper().readValue(data, TileDetails.class);
            } catch (IOException e) {
                return null;
            }
        }

        public int getX() {

            return x;
        }

        public int getY() {

            return y;
        }

        public int getStep() {

            return step;
        }

        public String getMapStyle() {

            return mapStyle;
        }

        @Override
        @JsonIgnore
        public byte[] getByteArray() {

            // The getters name the same properties as the annotated fields, so each key is written
            // once; on failure the trace is printed and null returned.
            try {
                return new ObjectMapper().writeValueAsBytes(this);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
