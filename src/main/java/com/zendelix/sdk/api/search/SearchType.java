package com.zendelix.sdk.api.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Possible search result types
 */
public enum SearchType {

    /**
     * Use this property to include results of property set <b>tour</b>.
     */
    @JsonProperty("tour")
    TOUR("tour", true),

    /**
     * Use this property to include results of property set <b>poi</b>.
     */
    @JsonProperty("poi")
    POI("poi", true),

    /**
     * Use this property to include results of property set <b>gastronomy</b> (food and beverage).
     */
    @JsonProperty("gastro")
    GASTRONOMY("gastro", true),

    /**
     * Use this property to include results of property set <b>webcam</b>.
     */
    @JsonProperty("webcam")
    WEBCAM("webcam", true),

    /**
     * Use this property to include results of property set <b>guide</b>.
     */
    @JsonProperty("guide")
    GUIDE("guide", false),

    /**
     * Use this property to include results of property set <b>region</b>.
     */
    @JsonProperty("region")
    REGION("region", false),

    /**
     * Use this property to include results of property set <b>condition</b>.
     */
    @JsonProperty("condition")
    CONDITION("condition", true),

    /**
     * Use this property to include results of property set <b>event</b>.
     */
    @JsonProperty("event")
    EVENT("event", true),

    /**
     * Use this property to include results of property set <b>lodging</b>.
     */
    @JsonProperty("lodging")
    LODGING("lodging", true),

    /**
     * Use this property to include results of property set <b>offer</b>.
     */
    @JsonProperty("offer")
    OFFER("offer", true),

    /**
     * Use this property to include results of property set <b>story</b>.
     */
    @JsonProperty("story")
    STORY("story", true),

    /**
     * Use this property to include results of property set <b>skiresort</b>.
     */
    @JsonProperty("skiresort")
    SKIRESORT("skiresort", true),

    /**
     * Use this property to include results of property set <b>literature</b>.
     */
    @JsonProperty("literature")
    LITERATURE("literature", true),

    /**
     * Use this property to include results of property set <b>list</b>.
     */
    @JsonProperty("list")
    BASKET("list", false),

    /**
     * Use this property to include results of property set <b>hut</b>.
     */
    @JsonProperty("hut")
    HUT("hut", true),

    /**
     * Use this property to include results of the property set <b>user</b>.
     */
    @JsonProperty("user")
    USER("user", false),

    /**
     * Use this property to include results of the property set <b>organisation</b>.
     */
    @JsonProperty("organisation")
    ORGANIZATION("organisation", false),

    /**
     * Use this property to include results of the property set <b>facility</b>.
     */
    @JsonProperty("facility")
    FACILITY("facility", true)

    ;

    /**
     * mRawValue is the wire value of the type parameter. It matches the JsonProperty name on each
     * constant.
     */
    public final String mRawValue;

    /**
     * mFilterable is set per constant here and is false for GUIDE, REGION, BASKET, USER and
     * ORGANIZATION.
     */
    public final boolean mFilterable;

    SearchType(String raw, boolean filterable) {
        mRawValue = raw;
        mFilterable = filterable;
    }

    /**
     * The lookup compares raw values exactly, so "Tour" or null give null. BASKET is found by
     * "list", not "basket".
     */
    @Nullable
    public static SearchType from(@Nullable String type) {
        for (SearchType searchType : SearchType.values()) {
            if (searchType.mRawValue.equals(type)) {
                return searchType;
            }
        }

        return null;
    }

    /**
     * The types are matched on their raw strings. An OoiType without a SearchType of the same raw
     * value gives null.
     */
    @Nullable
    public static SearchType from(@NonNull OoiType ooiType) {
        for (SearchType searchType : SearchType.values()) {
            if (searchType.mRawValue.equals(ooiType.mRawValue)) {
                return searchType;
            }
        }

        return null;
    }

    /**
     * Returns an {@link OoiType} which corresponds to this search type.
     * This is generally your go-to method when you want to convert the value
     * of a {@link Metadata#getLastType()} call to a valid {@link OoiType}.
     * <p>
     * This method provides a safe conversion by returning either a valid
     * {@link OoiType} or {@code null}.
     */
    @Nullable
    public OoiType asOoiType() {
        // This returns null when OoiType knows no type with this raw value.
        return OoiType.from(mRawValue);
    }

}
