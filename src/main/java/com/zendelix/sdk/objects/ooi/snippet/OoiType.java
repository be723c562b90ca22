/*
 * Lists every kind of snippet together with the exact string used for it in JSON. The
 * @JsonProperty name on each constant governs how Jackson writes and reads the constant, while
 * mRawValue holds the same string for lookups in code through from.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum OoiType {

    @JsonProperty("tour")
    TOUR("tour"),

    @JsonProperty("track")
    TRACK("track"),

    @JsonProperty("poi")
    POI("poi"),

    @JsonProperty("gastro")
    GASTRONOMY("gastro"),

    @JsonProperty("webcam")
    WEBCAM("webcam"),

    @JsonProperty("region")
    REGION("region"),

    @JsonProperty("avalancheReport")
    AVALANCHE_REPORT("avalancheReport"),

    @JsonProperty("accessibilityReport")
    ACCESSIBILITY_REPORT("accessibilityReport"),

    @JsonProperty("condition")
    CONDITION("condition"),

    @JsonProperty("event")
    EVENT("event"),

    @JsonProperty("lodging")
    LODGING("lodging"),

    @JsonProperty("offer")
    OFFER("offer"),

    @JsonProperty("story")
    STORY("story"),

    @JsonProperty("skiresort")
    SKIRESORT("skiresort"),

    @JsonProperty("literature")
    LITERATURE("literature"),

    @JsonProperty("list")
    BASKET("list"),

    @JsonProperty("hut")
    HUT("hut"),

    @JsonProperty("comment")
    COMMENT("comment"),

    @JsonProperty("user")
    USER("user"),

    @JsonProperty("organisation")
    ORGANIZATION("organisation"),

    @JsonProperty("guide")
    GUIDE("guide"),

    @JsonProperty("custompage")
    CUSTOM_PAGE("custompage"),

    @JsonProperty("landingpage")
    LANDING_PAGE("landingpage"),

    @JsonProperty("knowledgepage")
    KNOWLEDGE_PAGE("knowledgepage"),

    @JsonProperty("other")
    OTHER("other"),

    @JsonProperty("facility")
    FACILITY("facility"),

    @JsonProperty("task")
    TASK("task"),

    @JsonProperty("image")
    IMAGE("image"),

    @JsonProperty("document")
    DOCUMENT("document"),

    @JsonProperty("challenge")
    CHALLENGE("challenge");

    /**
     * Wire string for the constant, e.g. "gastro" for GASTRONOMY and "list" for BASKET.
     */
    public final String mRawValue;

    OoiType(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Linear scan with case-sensitive equals: "poi" returns POI, "Poi" returns null, and a null
     * argument also returns null because no constant's raw value equals null, so callers must
     * handle null.
     */
    public static OoiType from(String typeValue) {
        for (OoiType type : OoiType.values()) {
            if (type.mRawValue.equals(typeValue)) {
                return type;
            }
        }

        return null;
    }
}
