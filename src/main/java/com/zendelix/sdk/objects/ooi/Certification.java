/*
 * Immutable certification record with from and to times as longs plus a list of certificate tags.
 * It is built through the Builder that Jackson uses for the keys from, to and certificates.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The certification of an accessibility report: its certificates and the period (epoch millis) it is valid.
 */
@JsonDeserialize(builder = Certification.Builder.class)
public class Certification {

    /**
     * These are primitive longs, so a missing from or to reads as 0. Nothing here checks that from
     * comes before to.
     */
    private final long mFrom;
    private final long mTo;
    private final List<Tag> mCertificates;

    public long getFrom() {
        return mFrom;
    }

    public long getTo() {
        return mTo;
    }

    public List<Tag> getCertificates() {
        return mCertificates;
    }

    private Certification(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        // The certificate list passes through CollectionUtils.safeCopy here and again in
        // Builder(Certification).
        mCertificates = CollectionUtils.safeCopy(builder.mCertificates);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private long mFrom;
        private long mTo;
        private List<Tag> mCertificates;

        public Builder() {
        }

        public Builder(Certification value) {
            mFrom = value.mFrom;
            mTo = value.mTo;
            mCertificates = CollectionUtils.safeCopy(value.mCertificates);
        }

        @JsonProperty("from")
        public Builder from(long value) {
            mFrom = value;
            return this;
        }

        @JsonProperty("to")
        public Builder to(long value) {
            mTo = value;
            return this;
        }

        @JsonProperty("certificates")
        public Builder certificates(List<Tag> value) {
            mCertificates = value;
            return this;
        }

        public Certification build() {
            return new Certification(this);
        }
    }
}
