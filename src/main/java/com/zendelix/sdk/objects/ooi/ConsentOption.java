/*
 * Immutable consent option with a title, a description and a list of settings, built by the
 * Builder that Jackson uses for title, description and settings. Besides its plain setters, the
 * builder offers updateConsentSetting, which swaps in a new setting by key. ConsentSection calls
 * it through newBuilder() to push one setting change into each of its options.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One option of a consent section: its title and description, and the settings (switches) it groups.
 */
@JsonDeserialize(builder = ConsentOption.Builder.class)
public class ConsentOption {

    private final String mTitle;
    private final String mDescription;
    private final List<ConsentSetting> mSettings;

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<ConsentSetting> getSettings() {
        return mSettings;
    }

    private ConsentOption(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mSettings = CollectionUtils.safeCopy(builder.mSettings);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;
        private String mDescription;
        private List<ConsentSetting> mSettings;

        public Builder() {
        }

        public Builder(ConsentOption value) {
            mTitle = value.mTitle;
            mDescription = value.mDescription;
            mSettings = CollectionUtils.safeCopy(value.mSettings);
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("description")
        public Builder description(String value) {
            mDescription = value;
            return this;
        }

        @JsonProperty("settings")
        public Builder settings(List<ConsentSetting> value) {
            mSettings = value;
            return this;
        }

        /**
         * Replaces the setting with the same key, if the option has one.
         */
        public Builder updateConsentSetting(ConsentSetting value) {
            // With no settings list, nothing happens; the new setting is not appended.
            if (mSettings != null) {
                // Builds a fresh list instead of setting elements in place, so a list passed to
                // settings() or taken from the option is never modified.
                final List<ConsentSetting> newSettings = new ArrayList<>();
                for (ConsentSetting setting : mSettings) {
                    // Settings are matched by key equality, so a setting with a null key is never
                    // replaced, and a new value with a null key replaces nothing. Every setting
                    // whose key equals the new one is replaced, so two settings with key k both
                    // become the new value. If no key matches, the list is rebuilt with the same
                    // entries.
                    newSettings.add(setting.getKey() != null && setting.getKey().equals(value.getKey()) ? value : setting);
                }
                mSettings = newSettings;
            }
            return this;
        }

        public ConsentOption build() {
            return new ConsentOption(this);
        }
    }
}
