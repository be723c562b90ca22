package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Lists the open states that Jackson maps from JSON strings such as "partlyOpened". UNKNOWN is an
 * ordinary constant that only matches the string "unknown".
 */
public enum OpenState {
    @JsonProperty("opened")
    OPENED("opened"),

    @JsonProperty("partlyOpened")
    PARTLY_OPENED("partlyOpened"),

    @JsonProperty("closed")
    CLOSED("closed"),

    @JsonProperty("unknown")
    UNKNOWN("unknown");

    public final String mRawValue;

    OpenState(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static OpenState from(String rawValue) {
        for (OpenState value : values()) {
            // The match is exact and case-sensitive; any other string, including null, makes
            // from() return null rather than UNKNOWN.
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
