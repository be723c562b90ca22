/*
 * Three constants, each tied to one raw string used both as its JSON name through @JsonProperty
 * and for lookup in from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum TranslationPreference {
    @JsonProperty("showUntranslated")
    SHOW_UNTRANSLATED("showUntranslated"),

    @JsonProperty("showTranslated")
    SHOW_TRANSLATED("showTranslated"),

    @JsonProperty("showOriginal")
    SHOW_ORIGINAL("showOriginal");

    public final String mRawValue;

    TranslationPreference(String rawValue) {
        mRawValue = rawValue;
    }

    /**
     * Returns the constant whose raw value equals the given one, or null.
     */
    public static TranslationPreference from(String rawValue) {
        // Linear, case-sensitive scan; null or an unknown string matches nothing and yields null.
        for (TranslationPreference value : values()) {
            if (value.mRawValue.equals(rawValue)) {
                return value;
            }
        }
        return null;
    }
}
