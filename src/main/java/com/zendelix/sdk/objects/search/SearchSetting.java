/*
 * Holds the search filters offered for one content type, or for all types at once, as an immutable
 * value read from JSON through the nested Builder. The constructor freezes the filter list into an
 * unmodifiable copy, so the list the getter returns does not change after build. The nested Type
 * enum maps each content type to its JSON string and back, and from returns null for strings it
 * does not know.
 */
package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.filter.FilterSetting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The search filters of one content type, or of all (type ALL).
 */
@JsonDeserialize(builder = SearchSetting.Builder.class)
public class SearchSetting implements Validatable {

    private final Type mType;
    private final List<FilterSetting> mFilterSettings;

    private SearchSetting(Builder builder) {
        mType = builder.mType;
        // Copying keeps later changes to the caller's list out of the built object, and the
        // wrapper stops callers from changing it. A null or missing list becomes an empty list, so
        // getFilterSettings never returns null.
        mFilterSettings = builder.mFilterSettings != null ? Collections.unmodifiableList(new ArrayList<>(builder.mFilterSettings)) : Collections.emptyList();
    }

    @JsonProperty("type")
    public Type getType() {
        return mType;
    }

    /**
     * The filters offered for the type, with their default values.
     */
    @JsonProperty("filterSettings")
    public List<FilterSetting> getFilterSettings() {
        return mFilterSettings;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // A setting without a type is invalid; an empty filter list is still valid.
        return mType != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Type mType;
        private List<FilterSetting> mFilterSettings;

        public Builder() {
        }

        public Builder(SearchSetting value) {
            mType = value.mType;
            // Takes the unmodifiable list as is; build copies it again anyway.
            mFilterSettings = value.mFilterSettings;
        }

        @JsonProperty("type")
        public Builder type(Type value) {
            mType = value;
            return this;
        }

        @JsonProperty("filterSettings")
        public Builder filterSettings(List<FilterSetting> value) {
            // Stores the caller's list by reference: edits made to it before build show up in the
            // built object, edits made after do not.
            mFilterSettings = value;
            return this;
        }

        public SearchSetting build() {
            return new SearchSetting(this);
        }
    }

    public enum Type {
        @JsonProperty("all")
        ALL("all"),

        @JsonProperty("tour")
        TOUR("tour"),

        @JsonProperty("poi")
        POI("poi"),

        /**
         * The constant name and the raw value differ: JSON and from use "gastro", so
         * from("gastronomy") returns null.
         */
        @JsonProperty("gastro")
        GASTRONOMY("gastro"),

        @JsonProperty("lodging")
        LODGING("lodging"),

        @JsonProperty("hut")
        HUT("hut"),

        @JsonProperty("event")
        EVENT("event"),

        @JsonProperty("offer")
        OFFER("offer"),

        @JsonProperty("story")
        STORY("story"),

        @JsonProperty("skiresort")
        SKIRESORT("skiresort"),

        @JsonProperty("literature")
        LITERATURE("literature"),

        @JsonProperty("webcam")
        WEBCAM("webcam"),

        @JsonProperty("condition")
        CONDITION("condition");

        /**
         * The string sent to and read from the server; for each constant it matches the
         * JsonProperty name.
         */
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear search over the constants by exact, case-sensitive match. For example,
         * from("tour") gives TOUR, while from("Tour") and from(null) both give null, so callers
         * must handle null.
         */
        public static Type from(String rawValue) {
            for (Type value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
