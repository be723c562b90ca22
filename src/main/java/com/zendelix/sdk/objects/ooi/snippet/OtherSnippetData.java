package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * App-side data that an {@link OtherSnippet} carries: a snippet made on the device (a location,
 * tour planner segment, waypoint, crossing, offline map or buddy beacon) rather than loaded from
 * the server. Each subclass fixes its type, which names it in the JSON form (offline maps only).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = OfflineMapSnippetData.class, name = "OFFLINE_MAP")})
public abstract class OtherSnippetData {

    public enum Type {
        LOCATION,
        SEGMENT,
        SEGMENT_POINT,
        WAYPOINT,
        CROSSING,
        OFFLINE_MAP,
        BUDDY_BEACON
    }

    private final Type mType;

    protected OtherSnippetData(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
