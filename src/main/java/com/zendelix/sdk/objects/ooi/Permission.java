package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the current user may do with an ooi (meta.permissions) or a content type (user permissions).
 */
public enum Permission {
    @JsonProperty("view")
    VIEW("view"),

    @JsonProperty("viewOf")
    VIEW_OF("viewOf"),

    @JsonProperty("create")
    CREATE("create"),

    @JsonProperty("createOf")
    CREATE_OF("createOf"),

    @JsonProperty("update")
    UPDATE("update"),

    @JsonProperty("updateOf")
    UPDATE_OF("updateOf"),

    @JsonProperty("delete")
    DELETE("delete"),

    @JsonProperty("deleteOf")
    DELETE_OF("deleteOf"),

    @JsonProperty("publish")
    PUBLISH("publish"),

    @JsonProperty("publishOf")
    PUBLISH_OF("publishOf");

    public final String mRawValue;

    Permission(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static Permission from(String rawValue) {
        for (Permission value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
