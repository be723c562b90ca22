/*
 * Carries one map style name between phone and watch as Jackson JSON while staying
 * Java-Serializable as an IWearPayload. getByteArray writes the style field under the key "style"
 * and fromBytes reads it back. Unknown keys are ignored, so extra fields from the other side do
 * not fail the read.
 */
package com.zendelix.wearcommunication.payloads;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * The map style the phone shows, so the watch can ask for tiles in the same style
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapDetails implements IWearPayload {
    private static final long serialVersionUID = 1L;

    @JsonProperty("style")
    private String style;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets style.
     */
    public MapDetails() {}

    public MapDetails(String style) {

        this.style = style;
    }

    @JsonIgnore
    public static MapDetails fromBytes(byte[] data) {

        try {
            // Null bytes and unparsable JSON both give null, so callers cannot tell a missing
            // answer from a bad one.
            return data == null ? null : new ObjectMapper().readValue(data, MapDetails.class);
        } catch (IOException e) {
            return null;
        }
    }

    public String getStyle() {

        return style;
    }

    @Override
    @JsonIgnore
    public byte[] getByteArray() {

        // A fresh ObjectMapper each call; on failure the trace is printed and null returned.
        try {
            return new ObjectMapper().writeValueAsBytes(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
