package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Registration data of an event or offer.
 */
@JsonDeserialize(builder = RegistrationInfo.Builder.class)
public class RegistrationInfo {

    private final List<Label> mLabels;
    private final String mUrl;

    public List<Label> getLabels() {
        return mLabels;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    private RegistrationInfo(Builder builder) {
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mUrl = builder.mUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private List<Label> mLabels;
        private String mUrl;

        public Builder() {
        }

        public Builder(RegistrationInfo value) {
            mLabels = CollectionUtils.safeCopy(value.mLabels);
            mUrl = value.mUrl;
        }

        @JsonProperty("labels")
        public Builder labels(List<Label> value) {
            mLabels = value;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String value) {
            mUrl = value;
            return this;
        }

        public RegistrationInfo build() {
            return new RegistrationInfo(this);
        }
    }
}
