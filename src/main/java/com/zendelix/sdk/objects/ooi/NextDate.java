/*
 * Represents one upcoming date of an event as an immutable start, end and text, all kept as the
 * strings Jackson reads from the "start", "end" and "text" keys through NextDate.Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A coming date of an event.
 */
@JsonDeserialize(builder = NextDate.Builder.class)
public class NextDate {

    /**
     * Start and end stay raw strings; nothing here parses them or checks that the end follows the
     * start, so any such check is left to the caller.
     */
    private final String mStart;
    private final String mEnd;
    private final String mText;

    public String getStart() {
        return mStart;
    }

    public String getEnd() {
        return mEnd;
    }

    public String getText() {
        return mText;
    }

    private NextDate(Builder builder) {
        mStart = builder.mStart;
        mEnd = builder.mEnd;
        mText = builder.mText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        // Returns a builder seeded with this date's three strings; building from it after a setter
        // call gives a changed copy while this instance stays as it is.
        return new Builder(this);
    }

    public static final class Builder {

        private String mStart;
        private String mEnd;
        private String mText;

        public Builder() {
        }

        public Builder(NextDate value) {
            mStart = value.mStart;
            mEnd = value.mEnd;
            mText = value.mText;
        }

        @JsonProperty("start")
        public Builder start(String value) {
            mStart = value;
            return this;
        }

        @JsonProperty("end")
        public Builder end(String value) {
            mEnd = value;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String value) {
            mText = value;
            return this;
        }

        public NextDate build() {
            return new NextDate(this);
        }
    }
}
