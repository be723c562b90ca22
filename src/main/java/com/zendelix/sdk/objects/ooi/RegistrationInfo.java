/*
 * Immutable holder for a set of labels read from JSON. Jackson fills a Builder through its
 * annotated labels setter and calls build(), and the private constructor passes the set through
 * CollectionUtils.safeCopy. newBuilder() starts a Builder from an existing instance so an edited
 * copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Registration data of an event or offer.
 */
@JsonDeserialize(builder = RegistrationInfo.Builder.class)
public class RegistrationInfo {

    private final Set<Label> mLabels;

    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Returns false when no label set was given, so callers need not null-check getLabels() first.
     * Otherwise the answer comes from the set's contains.
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    private RegistrationInfo(Builder builder) {
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Set<Label> mLabels;

        public Builder() {
        }

        public Builder(RegistrationInfo value) {
            mLabels = CollectionUtils.safeCopy(value.mLabels);
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> value) {
            mLabels = value;
            return this;
        }

        public RegistrationInfo build() {
            return new RegistrationInfo(this);
        }
    }
}
