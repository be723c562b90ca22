package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A user who follows the user's beacon or whose beacon the user follows.
 */
@JsonDeserialize(builder = Buddy.Builder.class)
public class Buddy extends IdObject {

    private final String mTitle;
    private final String mFirstName;
    private final String mLastName;
    private final IdObject mPrimaryImage;

    private Buddy(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mPrimaryImage = builder.mPrimaryImage;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("firstName")
    public String getFirstName() {
        return mFirstName;
    }

    @JsonProperty("lastName")
    public String getLastName() {
        return mLastName;
    }

    @JsonProperty("primaryImage")
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Buddy> {

        private String mTitle;
        private String mFirstName;
        private String mLastName;
        private IdObject mPrimaryImage;

        public Builder() {
        }

        public Builder(Buddy value) {
            super(value);
            mTitle = value.mTitle;
            mFirstName = value.mFirstName;
            mLastName = value.mLastName;
            mPrimaryImage = value.mPrimaryImage;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("firstName")
        public Builder firstName(String value) {
            mFirstName = value;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String value) {
            mLastName = value;
            return this;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject value) {
            mPrimaryImage = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Buddy build() {
            return new Buddy(this);
        }
    }
}
