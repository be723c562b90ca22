/*
 * Maps the type names used by the filter API to enum constants, and the JSON name of each constant
 * is the same string as its raw value. Lookups compare raw values by exact string match and return
 * null when nothing matches. asOoiType converts back to an OoiType by passing on the same raw
 * string.
 */
package com.zendelix.sdk.api.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Enum for an OOI type that is supported by the filter API.
 */
public enum FilterType
{
    @JsonProperty("tour") TOUR("tour"),
    @JsonProperty("poi") POI("poi"),
    @JsonProperty("gastro") GASTRONOMY("gastro"),
    @JsonProperty("webcam") WEBCAM("webcam"),
    @JsonProperty("condition") CONDITION("condition"),
    @JsonProperty("event") EVENT("event"),
    @JsonProperty("lodging") LODGING("lodging"),
    @JsonProperty("offer") OFFER("offer"),
    @JsonProperty("story") STORY("story"),
    @JsonProperty("skiresort") SKIRESORT("skiresort"),
    @JsonProperty("literature") LITERATURE("literature"),
    @JsonProperty("hut") HUT("hut"),
    @JsonProperty("facility") FACILITY("facility");

    public final String mRawValue;

    FilterType(String rawValue)
    {
        mRawValue = rawValue;
    }

    /**
     * Scans values() in declaration order and compares with equals, so "gastro" gives GASTRONOMY,
     * while an unknown name, a different case or null gives null.
     */
    public static FilterType from(String typeName)
    {
        for (FilterType type : values()) {
            if (type.mRawValue.equals(typeName)) {
                return type;
            }
        }

        return null;
    }

    /**
     * ooiType must not be null, because its mRawValue field is read directly. A type without a
     * matching raw value here gives null.
     */
    public static FilterType from(OoiType ooiType)
    {
        for (FilterType type : values()) {
            if (type.mRawValue.equals(ooiType.mRawValue)) {
                return type;
            }
        }

        return null;
    }

    public OoiType asOoiType()
    {
        return OoiType.from(mRawValue);
    }
}
