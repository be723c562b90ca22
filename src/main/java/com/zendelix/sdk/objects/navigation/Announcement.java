/*
 * Holds one navigation announcement: the channels it goes out on, the sign to show, the texts to
 * speak and an optional point. Jackson deserializes it through Builder, whose setters carry the
 * JSON names, and serializes it through the getters. newBuilder starts from an existing
 * announcement so one field can be replaced. Only the channel list is normalized on build; the
 * other fields can stay null.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What to announce at a crossing of a navigation route, and where.
 */
@JsonDeserialize(builder = Announcement.Builder.class)
public class Announcement {

    private final List<OutputChannel> mOutputChannels;
    private final Sign mSign;
    private final Speech mSpeech;
    private final ApiLocation mPoint;

    private Announcement(Builder builder) {
        // Copies the builder's list into an unmodifiable one, so later changes to the list handed
        // to the builder do not reach this object. A missing list becomes an empty one, so
        // getOutputChannels never returns null.
        mOutputChannels = builder.mOutputChannels != null ? Collections.unmodifiableList(new ArrayList<>(builder.mOutputChannels)) : Collections.emptyList();
        mSign = builder.mSign;
        mSpeech = builder.mSpeech;
        mPoint = builder.mPoint;
    }

    @JsonProperty("outputChannels")
    public List<OutputChannel> getOutputChannels() {
        return mOutputChannels;
    }

    @JsonProperty("sign")
    public Sign getSign() {
        return mSign;
    }

    @JsonProperty("speech")
    public Speech getSpeech() {
        return mSpeech;
    }

    /**
     * Where the announcement is placed, if not at the crossing itself.
     */
    @JsonProperty("point")
    @com.fasterxml.jackson.databind.annotation.JsonSerialize(using = GeoJson.PositionSerializer.class)
    public ApiLocation getPoint() {
        return mPoint;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private List<OutputChannel> mOutputChannels;
        private Sign mSign;
        private Speech mSpeech;
        private ApiLocation mPoint;

        public Builder() {
        }

        public Builder(Announcement value) {
            mOutputChannels = value.mOutputChannels;
            mSign = value.mSign;
            mSpeech = value.mSpeech;
            mPoint = value.mPoint;
        }

        @JsonProperty("outputChannels")
        public Builder outputChannels(List<OutputChannel> value) {
            mOutputChannels = value;
            return this;
        }

        @JsonProperty("sign")
        public Builder sign(Sign value) {
            mSign = value;
            return this;
        }

        @JsonProperty("speech")
        public Builder speech(Speech value) {
            mSpeech = value;
            return this;
        }

        /**
         * The position is read here with GeoJson.PositionDeserializer and written on the getter
         * with PositionSerializer, so both directions use the same GeoJSON position form; dropping
         * either annotation breaks the round trip.
         */
        @JsonProperty("point")
        @JsonDeserialize(using = GeoJson.PositionDeserializer.class)
        public Builder point(ApiLocation value) {
            mPoint = value;
            return this;
        }

        public Announcement build() {
            return new Announcement(this);
        }
    }
}
