/*
 * Immutable consent section holding a title, a description and a list of options, built by the
 * Builder that Jackson uses for title, description and options. Its updateConsentSetting fans one
 * setting change out to every option. Each option is reopened with newBuilder(), updated through
 * ConsentOption.Builder.updateConsentSetting and rebuilt. The section thus gets new option objects
 * while the old ones stay unchanged.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a consent attribute: a title and description over the options that hold the settings.
 */
@JsonDeserialize(builder = ConsentSection.Builder.class)
public class ConsentSection {

    private final String mTitle;
    private final String mDescription;
    private final List<ConsentOption> mOptions;

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<ConsentOption> getOptions() {
        return mOptions;
    }

    private ConsentSection(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mOptions = CollectionUtils.safeCopy(builder.mOptions);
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
        private List<ConsentOption> mOptions;

        public Builder() {
        }

        public Builder(ConsentSection value) {
            mTitle = value.mTitle;
            mDescription = value.mDescription;
            mOptions = CollectionUtils.safeCopy(value.mOptions);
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

        @JsonProperty("options")
        public Builder options(List<ConsentOption> value) {
            mOptions = value;
            return this;
        }

        /**
         * Replaces the setting with the same key in each option that has one.
         */
        public Builder updateConsentSetting(ConsentSetting value) {
            // A null option list is left as it is, and the setting is not added anywhere.
            if (mOptions != null) {
                final List<ConsentOption> newOptions = new ArrayList<>();
                for (ConsentOption option : mOptions) {
                    // Every option is rebuilt, even one with no matching key, so every entry in
                    // the new list is a fresh ConsentOption built from the old one's values.
                    newOptions.add(option.newBuilder().updateConsentSetting(value).build());
                }
                // Replaces the list instead of editing it, so a list passed to options() is not
                // changed.
                mOptions = newOptions;
            }
            return this;
        }

        public ConsentSection build() {
            return new ConsentSection(this);
        }
    }
}
