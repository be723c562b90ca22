/*
 * Describes a country together with the outdoor qualifications it lists, as an immutable IdObject
 * read from JSON through its Builder. The constructor turns the builder's list into an
 * unmodifiable copy, so the object never shares a list with its caller and getQualifications never
 * returns null. isValid() asks for an id and a title, but not for any qualification.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A country with the outdoor qualifications (guide licenses ...) it issues.
 */
@JsonDeserialize(builder = OutdoorQualificationCountry.Builder.class)
public class OutdoorQualificationCountry extends IdObject {

    private final String mTitle;
    private final List<OutdoorQualification> mQualifications;

    private OutdoorQualificationCountry(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        // A null list becomes the empty list; otherwise the elements are copied into a new
        // ArrayList and wrapped, so later changes to the builder's list do not reach this object
        // and callers cannot add or remove entries.
        mQualifications = builder.mQualifications != null ? Collections.unmodifiableList(new ArrayList<>(builder.mQualifications)) : Collections.emptyList();
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("qualifications")
    public List<OutdoorQualification> getQualifications() {
        return mQualifications;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // An empty qualifications list still counts as valid; only the id and the title are
        // checked.
        return hasId() && mTitle != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, OutdoorQualificationCountry> {

        private String mTitle;
        private List<OutdoorQualification> mQualifications;

        public Builder() {
        }

        public Builder(OutdoorQualificationCountry value) {
            super(value);
            mTitle = value.mTitle;
            // Takes the built object's unmodifiable list by reference; build() copies it again, so
            // sharing it here does not tie the new object to the old one.
            mQualifications = value.mQualifications;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("qualifications")
        public Builder qualifications(List<OutdoorQualification> value) {
            mQualifications = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public OutdoorQualificationCountry build() {
            return new OutdoorQualificationCountry(this);
        }
    }
}
