/*
 * Models a GeoJSON feature: a geometry plus an optional JSON object of properties, read by Jackson
 * through its Builder. The properties are deep-copied at every handoff: when a builder sets them,
 * when a builder is made from a feature, and when a feature is built. As a result, editing a
 * builder after build() never reaches a built feature. A changed copy is made with newBuilder()
 * and then build(), which is how asFeature(properties) works. Coordinates come only from the
 * geometry, and a feature without one yields no positions and counts as invalid.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Collections;
import java.util.List;

/**
 * A GeoJSON feature: a geometry with properties (e.g. "type": "crossing" for the crossings of a
 * navigation route, "from"/"to" for parts of a segment).
 */
@JsonDeserialize(builder = GeoJsonFeature.Builder.class)
public class GeoJsonFeature extends GeoJson {

    /**
     * Shared by reference with the builder and with any copies made by newBuilder(); it may be
     * null.
     */
    private final GeoJson mGeometry;
    private final ObjectNode mProperties;

    private GeoJsonFeature(Builder builder) {
        super(builder, Type.FEATURE);
        mGeometry = builder.mGeometry;
        // The builder keeps its own node, so without this copy a later addProperty on the same
        // builder would change a feature that is already built.
        mProperties = builder.mProperties != null ? builder.mProperties.deepCopy() : null;
    }

    @JsonProperty("geometry")
    public GeoJson getGeometry() {
        return mGeometry;
    }

    /**
     * The properties, or null when the feature has none.
     */
    @JsonProperty("properties")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ObjectNode getProperties() {
        return mProperties;
    }

    @Override
    public List<ApiLocation> joinedCoordinates() {
        // A missing geometry gives an empty list rather than null. GeoJsonUtils.join separately
        // skips features whose geometry is null.
        return mGeometry != null ? mGeometry.joinedCoordinates() : Collections.emptyList();
    }

    @Override
    public GeoJsonFeature asFeature() {
        return this;
    }

    /**
     * This feature with the given properties instead of its own.
     */
    @Override
    public GeoJsonFeature asFeature(ObjectNode properties) {
        // The geometry is carried over unchanged and only the properties are replaced. For
        // example, asFeature({"type":"crossing"}) on a feature whose properties are {"from":1}
        // yields {"type":"crossing"}, and passing null yields a feature without properties.
        return newBuilder().properties(properties).build();
    }

    @Override
    public boolean isValid() {
        // A feature without a geometry is invalid even when the base checks pass.
        return super.isValid() && mGeometry != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, GeoJsonFeature> {

        private GeoJson mGeometry;
        private ObjectNode mProperties;

        public Builder() {
        }

        public Builder(GeoJsonFeature value) {
            super(value);
            mGeometry = value.mGeometry;
            // The copy means edits made through this builder leave the source feature's properties
            // untouched.
            mProperties = value.mProperties != null ? value.mProperties.deepCopy() : null;
        }

        @JsonProperty("geometry")
        public Builder geometry(GeoJson value) {
            mGeometry = value;
            return this;
        }

        @JsonProperty("properties")
        public Builder properties(ObjectNode value) {
            // The caller's node is copied, so changing it afterwards has no effect here. Passing
            // null clears the properties.
            mProperties = value != null ? value.deepCopy() : null;
            return this;
        }

        public Builder addProperty(String key, String value) {
            // properties() creates the object on first use, so addProperty("type", "crossing") on
            // a fresh builder gives {"type":"crossing"}.
            properties().put(key, value);
            return this;
        }

        public Builder addProperty(String key, double value) {
            properties().put(key, value);
            return this;
        }

        public Builder addProperty(String key, long value) {
            properties().put(key, value);
            return this;
        }

        /**
         * The node is stored as given, but build() deep-copies the whole object.
         */
        public Builder addProperty(String key, com.fasterxml.jackson.databind.JsonNode value) {
            properties().set(key, value);
            return this;
        }

        public Builder addProperty(String key, boolean value) {
            properties().put(key, value);
            return this;
        }

        public Builder removeProperty(String key) {
            // Removing a key when there are no properties does nothing and does not create an
            // empty object.
            if (mProperties != null) {
                mProperties.remove(key);
            }
            return this;
        }

        /**
         * Creates the properties object lazily, so that a builder which never adds a property
         * builds a feature whose properties are null.
         */
        private ObjectNode properties() {
            if (mProperties == null) {
                mProperties = JsonNodeFactory.instance.objectNode();
            }
            return mProperties;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public GeoJsonFeature build() {
            return new GeoJsonFeature(this);
        }
    }
}
