/*
 * Immutable consent entry with a required name, an optional title and description, and an optional
 * list of sections, created only through its nested Builder, which Jackson also uses to read it
 * from the JSON keys title, name, description and sections. newBuilder() seeds a builder from an
 * existing instance, so a caller can change one field and build a new object. A caller can also
 * push one ConsentSetting into every section with updateConsentSetting before calling build().
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentAttribute.Builder.class)
public class ConsentAttribute {

    @Nullable
    private final String mTitle;

    @NonNull
    private final String mName;

    @Nullable
    private final String mDescription;

    @Nullable
    private final List<ConsentSection> mSections;

    /**
     * Title that will be shown in ui
     */
    @Nullable
    public String getTitle() {
        return mTitle;
    }

    /**
     * The unique name
     */
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * Description that will be shown in ui
     */
    @Nullable
    public String getDescription() {
        return mDescription;
    }

    @Nullable
    public List<ConsentSection> getSections() {
        return mSections;
    }

    /**
     * Reached only through Builder.build(). Title, name and description are taken as they are, and
     * the sections list is passed through CollectionUtils.safeCopy.
     */
    private ConsentAttribute(@NonNull Builder builder) {
        mTitle = builder.mTitle;
        mName = builder.mName;
        mDescription = builder.mDescription;
        mSections = CollectionUtils.safeCopy(builder.mSections);
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder pattern to create {@link ConsentAttribute}.
     */
    public static final class Builder {

        private String mTitle;

        /**
         * Null until name() is called, and build() does not check it.
         */
        @NonNull
        private String mName;

        private String mDescription;

        private List<ConsentSection> mSections;

        public Builder() {
            // Default constructor
        }

        /**
         * Seeds every field from an existing attribute, so newBuilder().title(x).build() yields an
         * attribute that differs from the source only in its title.
         */
        public Builder(@NonNull ConsentAttribute value) {
            mTitle = value.mTitle;
            mName = value.mName;
            mDescription = value.mDescription;
            mSections = CollectionUtils.safeCopy(value.mSections);
        }

        @JsonProperty("title")
        public Builder title(@Nullable String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("name")
        public Builder name(@NonNull String value) {
            mName = value;
            return this;
        }

        @JsonProperty("description")
        public Builder description(@Nullable String value) {
            mDescription = value;
            return this;
        }

        @JsonProperty("sections")
        public Builder sections(@Nullable List<ConsentSection> value) {
            mSections = value;
            return this;
        }

        /**
         * Applies the given {@link ConsentSetting} to every {@link ConsentSection}, if any.
         *
         * @param value the consent setting to apply
         * @return {@code this}
         */
        public Builder updateConsentSetting(@NonNull final ConsentSetting value) {
            // With null sections the call changes nothing and returns the builder as it was, while
            // an empty list is replaced by a new empty list.
            if (mSections != null) {
                // A fresh list is filled and swapped in rather than editing mSections in place, so
                // this method never changes a list that was passed to sections() or that an
                // earlier built attribute holds.
                final List<ConsentSection> newSections = new ArrayList<>();

                for (ConsentSection section : mSections) {
                    // Each section is rebuilt through its own builder in the original order, so
                    // three sections yield three rebuilt sections at the same positions.
                    newSections.add(section.newBuilder().updateConsentSetting(value).build());
                }

                mSections = newSections;
            }

            return this;
        }

        @NonNull
        public ConsentAttribute build() {
            return new ConsentAttribute(this);
        }
    }
}
