package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * Snippet made on the device (type "other"): a location, tour planner segment, waypoint,
 * crossing, offline map or buddy beacon. Its {@link OtherSnippetData} says which; the JSON form
 * keeps the data of the kinds that {@link OtherSnippetData} names.
 */
@JsonDeserialize(builder = OtherSnippet.Builder.class)
public class OtherSnippet extends Ooi {

    private final String mTeaserText;
    private final BoundingBox mBbox;
    private final OtherSnippetData.Type mDataType;
    private final OtherSnippetData mData;

    public String getTeaserText() {
        return mTeaserText;
    }

    public BoundingBox getBbox() {
        return mBbox;
    }

    @JsonProperty("data")
    public OtherSnippetData getData() {
        return mData;
    }

    /**
     * The kind of snippet it was built as (the type of its data, where it has data).
     */
    @JsonIgnore
    public OtherSnippetData.Type getDataType() {
        return mDataType;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    protected OtherSnippet(Builder builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mBbox = builder.mBbox;
        mDataType = builder.mDataType;
        mData = builder.mData;
    }

    /**
     * Returns a builder for a snippet of the given kind.
     */
    public static Builder builder(OtherSnippetData.Type dataType) {
        return new Builder().dataType(dataType);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends OoiBaseBuilder<Builder, OtherSnippet> {

        private String mTeaserText;
        private BoundingBox mBbox;
        private OtherSnippetData.Type mDataType;
        private OtherSnippetData mData;

        public Builder() {
            type(OoiType.OTHER);
        }

        public Builder(OtherSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mBbox = snippet.mBbox;
            mDataType = snippet.mDataType;
            mData = snippet.mData;
        }

        @JsonProperty("teaserText")
        public Builder teaserText(String value) {
            mTeaserText = value;
            return this;
        }

        @JsonProperty("bbox")
        public Builder bbox(BoundingBox value) {
            mBbox = value;
            return this;
        }

        private Builder dataType(OtherSnippetData.Type value) {
            mDataType = value;
            return this;
        }

        /**
         * Sets the data; its type becomes the kind of the snippet.
         */
        @JsonProperty("data")
        public Builder data(OtherSnippetData value) {
            mData = value;
            if (value != null) {
                mDataType = value.getType();
            }
            return this;
        }

        @Override
        public OtherSnippet build() {
            return new OtherSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
