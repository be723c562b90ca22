/*
 * Names each editor block kind that can arrive from the server and maps between the enum and its
 * JSON string: Jackson uses the @JsonProperty names, and from() does the same lookup by hand.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;

    /**
     * An edit block the editor shows for a category (the server lists the blocks per category).
     */
    public enum ResolvableView {
        @JsonProperty("expositionAndRiskPotentialEdit")
        EXPOSITION_AND_RISK_POTENTIAL_EDIT("expositionAndRiskPotentialEdit"),

        @JsonProperty("belayBlockEdit")
        BELAY_BLOCK_EDIT("belayBlockEdit"),

        @JsonProperty("crossCountrySkiingTechniqueEdit")
        CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT("crossCountrySkiingTechniqueEdit"),

        @JsonProperty("crossCountrySkiingLastGrooming")
        CROSS_COUNTRY_SKIING_LAST_GROOMING("crossCountrySkiingLastGrooming");

        public final String mRawValue;

        ResolvableView(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear search over values(); an unknown or null string returns null rather than
         * throwing, e.g. from("belayBlockEdit") gives BELAY_BLOCK_EDIT and from("x") gives null.
         */
        public static ResolvableView from(String rawValue) {
            for (ResolvableView value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
