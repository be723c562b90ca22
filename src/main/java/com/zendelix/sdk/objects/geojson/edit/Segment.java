package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One part of a tour path: the way from the previous connection point to this segment's point
 * ({@link Meta#getPoint()}). Its routes are feature collections; the first is the segment's path
 * ("main"). A route's "meta" property holds the statistics the router or the editor computed
 * (ascent, descent, length, duration ...).
 */
@JsonDeserialize(builder = Segment.Builder.class)
public class Segment extends IdObject {

    private final List<GeoJsonFeatureCollection> mRoutes;
    private final GeoJsonFeatureCollection mMain;
    private final Meta mMeta;

    private Segment(Builder builder) {
        super(builder);
        mRoutes = builder.mRoutes != null ? Collections.unmodifiableList(new ArrayList<>(builder.mRoutes)) : Collections.emptyList();
        mMain = mRoutes.isEmpty() ? GeoJsonFeatureCollection.builder().build() : mRoutes.get(0);
        mMeta = builder.mMeta;
    }

    /**
     * The routes of the segment; never null.
     */
    @JsonProperty("routes")
    public List<GeoJsonFeatureCollection> getRoutes() {
        return mRoutes;
    }

    /**
     * The segment's path: its first route, or an empty collection.
     */
    @JsonIgnore
    public GeoJsonFeatureCollection getMain() {
        return mMain;
    }

    @JsonProperty("meta")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * The segment's path.
     */
    public GeoJsonFeatureCollection asGeoJson() {
        return mMain;
    }

    /**
     * The segment the other way round: every route's features in reverse order, each with its
     * positions reversed. Meta and id stay as they are.
     */
    public Segment reversed() {
        List<GeoJsonFeatureCollection> routes = new ArrayList<>();
        for (GeoJsonFeatureCollection route : mRoutes) {
            routes.add(GeoJsonUtils.reverse(route));
        }
        return newBuilder().routes(routes).build();
    }

    /**
     * The connection point: the meta's point, or else the end of the path.
     */
    @JsonIgnore
    public ApiLocation getPoint() {
        if (mMeta != null && mMeta.getPoint() != null) {
            return mMeta.getPoint();
        }
        List<ApiLocation> coordinates = mMain.joinedCoordinates();
        return coordinates.isEmpty() ? null : coordinates.get(coordinates.size() - 1);
    }

    /**
     * Length in meters: the stored statistic, or else measured along the path.
     */
    @JsonIgnore
    public double getLength() {
        Double length = statistic("length");
        return length != null ? length : GeoJsonUtils.length(mMain);
    }

    /**
     * Duration in minutes, 0 when unknown.
     */
    @JsonIgnore
    public double getDuration() {
        Double duration = statistic("duration");
        return duration != null ? duration : 0;
    }

    @JsonIgnore
    public double getAscent() {
        Double ascent = statistic("ascent");
        return ascent != null ? ascent : 0;
    }

    @JsonIgnore
    public double getDescent() {
        Double descent = statistic("descent");
        return descent != null ? descent : 0;
    }

    /**
     * The lowest altitude: the stored statistic, or else the lowest known altitude of the path, or
     * null.
     */
    @JsonIgnore
    public Double getMinAltitude() {
        Double stored = statistic("minAltitude");
        return stored != null ? stored : altitude(true);
    }

    @JsonIgnore
    public Double getMaxAltitude() {
        Double stored = statistic("maxAltitude");
        return stored != null ? stored : altitude(false);
    }

    @JsonIgnore
    public Double getMaxSpeed() {
        return statistic("maxSpeed");
    }

    @JsonIgnore
    public Double getAverageSpeed() {
        return statistic("averageSpeed");
    }

    @JsonIgnore
    public Double getMovingTime() {
        return statistic("movingTime");
    }

    private Double statistic(String key) {
        Object stats = mMain.get("meta");
        Object value = null;
        if (stats instanceof Map) {
            value = ((Map<?, ?>) stats).get(key);
        } else if (stats instanceof com.fasterxml.jackson.databind.JsonNode) {
            com.fasterxml.jackson.databind.JsonNode node = ((com.fasterxml.jackson.databind.JsonNode) stats).get(key);
            value = node != null && node.isNumber() ? node.numberValue() : null;
        }
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    private Double altitude(boolean min) {
        Double result = null;
        for (ApiLocation location : mMain.joinedCoordinates()) {
            if (location.hasAltitude()) {
                result = result == null ? location.getAltitude()
                    : (min ? Math.min(result, location.getAltitude()) : Math.max(result, location.getAltitude()));
            }
        }
        return result;
    }

    /**
     * Segments of a path need no id of their own.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Segment> {

        private List<GeoJsonFeatureCollection> mRoutes;
        private Meta mMeta;

        public Builder() {
            id(java.util.UUID.randomUUID().toString()); // a new segment gets its own id: the editors find segments by id
        }

        public Builder(Segment value) {
            super(value);
            mRoutes = value.mRoutes;
            mMeta = value.mMeta;
        }

        @JsonProperty("routes")
        public Builder routes(List<GeoJsonFeatureCollection> value) {
            mRoutes = value;
            return this;
        }

        /**
         * Sets the path (the only route) from any GeoJSON object; a line becomes a collection with
         * one feature.
         */
        public Builder from(GeoJson value) {
            mRoutes = value != null ? Collections.singletonList(GeoJsonUtils.normalize(value)) : null;
            return this;
        }

        /**
         * Sets the routes from the given objects, in order; the first is the path.
         */
        public Builder from(List<? extends GeoJson> values) {
            List<GeoJsonFeatureCollection> routes = new ArrayList<>();
            for (GeoJson value : values) {
                routes.add(GeoJsonUtils.normalize(value));
            }
            mRoutes = routes;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta value) {
            mMeta = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Segment build() {
            return new Segment(this);
        }
    }

    /**
     * What a segment is: its connection point and title, how it was made, the content object or
     * waypoint it leads to, and whether it is a pause of a recording.
     */
    @JsonDeserialize(builder = Meta.Builder.class)
    public static class Meta {

        private final ApiLocation mPoint;
        private final String mTitle;
        private final InputType mInputType;
        private final Routing mRouting;
        private final IdObject mOoi;
        private final Address mAddress;
        private final String mWaypointIcon;
        private final String mWaypointDescription;
        private final boolean mPauseSegment;

        private Meta(Builder builder) {
            mPoint = builder.mPoint;
            mTitle = builder.mTitle;
            mInputType = builder.mInputType;
            mRouting = builder.mRouting;
            mOoi = builder.mOoi;
            mAddress = builder.mAddress;
            mWaypointIcon = builder.mWaypointIcon;
            mWaypointDescription = builder.mWaypointDescription;
            mPauseSegment = builder.mPauseSegment;
        }

        @JsonProperty("point")
        public ApiLocation getPoint() {
            return mPoint;
        }

        @JsonProperty("title")
        public String getTitle() {
            return mTitle;
        }

        @JsonProperty("inputType")
        public InputType getInputType() {
            return mInputType;
        }

        @JsonProperty("routing")
        public Routing getRouting() {
            return mRouting;
        }

        /**
         * The content object the segment leads to, if any.
         */
        @JsonProperty("ooi")
        public IdObject getOoi() {
            return mOoi;
        }

        @JsonProperty("address")
        public Address getAddress() {
            return mAddress;
        }

        /**
         * The name of the waypoint's icon.
         */
        @JsonProperty("waypointIcon")
        public String getWaypointIcon() {
            return mWaypointIcon;
        }

        @JsonProperty("waypointDescription")
        public String getWaypointDescription() {
            return mWaypointDescription;
        }

        /**
         * True for the part of a recording while it was paused.
         */
        @JsonProperty("isPauseSegment")
        public boolean isPauseSegment() {
            return mPauseSegment;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Builder newBuilder() {
            return new Builder(this);
        }

        public static final class Builder {

            private ApiLocation mPoint;
            private String mTitle;
            private InputType mInputType;
            private Routing mRouting;
            private IdObject mOoi;
            private Address mAddress;
            private String mWaypointIcon;
            private String mWaypointDescription;
            private boolean mPauseSegment;

            public Builder() {
            }

            public Builder(Meta value) {
                mPoint = value.mPoint;
                mTitle = value.mTitle;
                mInputType = value.mInputType;
                mRouting = value.mRouting;
                mOoi = value.mOoi;
                mAddress = value.mAddress;
                mWaypointIcon = value.mWaypointIcon;
                mWaypointDescription = value.mWaypointDescription;
                mPauseSegment = value.mPauseSegment;
            }

            @JsonProperty("point")
            public Builder point(ApiLocation value) {
                mPoint = value;
                return this;
            }

            @JsonProperty("title")
            public Builder title(String value) {
                mTitle = value;
                return this;
            }

            @JsonProperty("inputType")
            public Builder inputType(InputType value) {
                mInputType = value;
                return this;
            }

            @JsonProperty("routing")
            public Builder routing(Routing value) {
                mRouting = value;
                return this;
            }

            @JsonProperty("ooi")
            public Builder ooi(IdObject value) {
                mOoi = value;
                return this;
            }

            @JsonProperty("address")
            public Builder address(Address value) {
                mAddress = value;
                return this;
            }

            @JsonProperty("waypointIcon")
            public Builder waypointIcon(String value) {
                mWaypointIcon = value;
                return this;
            }

            @JsonProperty("waypointDescription")
            public Builder waypointDescription(String value) {
                mWaypointDescription = value;
                return this;
            }

            @JsonProperty("isPauseSegment")
            public Builder isPauseSegment(boolean value) {
                mPauseSegment = value;
                return this;
            }

            public Meta build() {
                return new Meta(this);
            }
        }
    }
}
