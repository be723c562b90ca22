package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;

import java.io.IOException;
import java.util.List;

/**
 * A GeoJSON object (RFC 7946): a geometry, a feature or a feature collection, told apart by its
 * "type". Positions are written as [longitude, latitude(, altitude)]. Properties the classes have no
 * field for (e.g. "meta") are kept.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "Point", value = Point.class),
        @JsonSubTypes.Type(name = "MultiPoint", value = MultiPoint.class),
        @JsonSubTypes.Type(name = "LineString", value = LineString.class),
        @JsonSubTypes.Type(name = "Feature", value = GeoJsonFeature.class),
        @JsonSubTypes.Type(name = "FeatureCollection", value = GeoJsonFeatureCollection.class)
})
public abstract class GeoJson extends IdObject {

    public enum Type {
        @JsonProperty("Point")
        POINT("Point"),

        @JsonProperty("MultiPoint")
        MULTI_POINT("MultiPoint"),

        @JsonProperty("LineString")
        LINE_STRING("LineString"),

        @JsonProperty("Feature")
        FEATURE("Feature"),

        @JsonProperty("FeatureCollection")
        FEATURE_COLLECTION("FeatureCollection");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Type mType;

    protected GeoJson(BaseBuilder<?, ?> builder, Type type) {
        super(builder);
        mType = type;
    }

    @JsonProperty("type")
    public Type getType() {
        return mType;
    }

    /**
     * The positions of the object in order: of all its lines and multi-points joined, with the
     * position where one part ends and the next starts only once. Points count only where there are
     * no lines (a point feature, or a collection of points only).
     */
    public abstract List<ApiLocation> joinedCoordinates();

    /**
     * The smallest box around all positions, or null without positions.
     */
    @JsonIgnore
    public BoundingBox getBbox() {
        List<ApiLocation> coordinates = joinedCoordinates();
        return coordinates.isEmpty() ? null : BoundingBox.builder().points(coordinates).build();
    }

    /**
     * The object as a feature: a geometry becomes the geometry of a new feature without properties.
     */
    public GeoJsonFeature asFeature() {
        return GeoJsonFeature.builder().geometry(this).build();
    }

    /**
     * The object as the geometry of a new feature with the given properties.
     */
    public GeoJsonFeature asFeature(ObjectNode properties) {
        return GeoJsonFeature.builder().geometry(this).properties(properties).build();
    }

    /**
     * The first position (a point's position), or null.
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        List<ApiLocation> coordinates = joinedCoordinates();
        return coordinates.isEmpty() ? null : coordinates.get(0);
    }

    /**
     * True when the object has no positions.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return joinedCoordinates().isEmpty();
    }

    /**
     * The object as a JSON tree.
     */
    public ObjectNode asJson() {
        return ObjectMappers.getSharedMapper().valueToTree(this);
    }

    @Override
    public boolean isValid() {
        return mType != null;
    }

    /**
     * An id is optional for GeoJSON objects.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends GeoJson> extends IdObject.BaseBuilder<T, V> {

        protected BaseBuilder() {
        }

        protected BaseBuilder(GeoJson value) {
            super(value);
        }

        /**
         * The type comes from the class; the JSON "type" is only read to pick the class.
         */
        @JsonProperty("type")
        public T type(Type type) {
            return self();
        }
    }

    /**
     * Writes a position as [longitude, latitude] or [longitude, latitude, altitude].
     */
    public static class PositionSerializer extends JsonSerializer<ApiLocation> {

        @Override
        public void serialize(ApiLocation value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartArray();
            gen.writeNumber(value.getLongitude());
            gen.writeNumber(value.getLatitude());
            if (value.hasAltitude()) {
                gen.writeNumber(value.getAltitude());
            }
            gen.writeEndArray();
        }
    }

    /**
     * Reads a position from [longitude, latitude(, altitude)].
     */
    public static class PositionDeserializer extends JsonDeserializer<ApiLocation> {

        @Override
        public ApiLocation deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.getCodec().readTree(p);
            if (node == null || !node.isArray() || node.size() < 2) {
                return null;
            }
            return new ApiLocation(node.get(1).asDouble(), node.get(0).asDouble(),
                node.size() > 2 ? node.get(2).asDouble(Double.NaN) : Double.NaN);
        }
    }
}
