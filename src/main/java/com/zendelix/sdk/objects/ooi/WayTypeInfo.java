/*
 * Immutable pair of lists describing the way types along a tour path: the elements and the legend
 * entries. Jackson fills Builder through the annotated setters and then calls build(). Both lists
 * pass through CollectionUtils.safeCopy when the object is built and again when newBuilder() seeds
 * a builder from it.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Way types of a tour path.
 */
@JsonDeserialize(builder = WayTypeInfo.Builder.class)
public class WayTypeInfo {

    private final List<Element> mElements;
    private final List<LegendEntry> mLegend;

    public List<Element> getElements() {
        return mElements;
    }

    public List<LegendEntry> getLegend() {
        return mLegend;
    }

    private WayTypeInfo(Builder builder) {
        mElements = CollectionUtils.safeCopy(builder.mElements);
        mLegend = CollectionUtils.safeCopy(builder.mLegend);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private List<Element> mElements;
        private List<LegendEntry> mLegend;

        public Builder() {
        }

        public Builder(WayTypeInfo value) {
            mElements = CollectionUtils.safeCopy(value.mElements);
            mLegend = CollectionUtils.safeCopy(value.mLegend);
        }

        @JsonProperty("elements")
        public Builder elements(List<Element> value) {
            // Stores the caller's list as given; CollectionUtils.safeCopy is applied only later,
            // when build() runs.
            mElements = value;
            return this;
        }

        @JsonProperty("legend")
        public Builder legend(List<LegendEntry> value) {
            mLegend = value;
            return this;
        }

        public WayTypeInfo build() {
            return new WayTypeInfo(this);
        }
    }
}
