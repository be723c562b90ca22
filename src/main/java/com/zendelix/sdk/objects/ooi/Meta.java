/*
 * Immutable bundle of metadata about an object: author, source, timestamp, translations, a
 * ranking, a workflow state, price info, license, external info and permissions, all read from
 * JSON through its Builder. The constructor keeps each value as given, except that ranking becomes
 * -1 when absent and the two sets are passed through CollectionUtils.safeCopy. newBuilder() seeds
 * a builder from an instance for partial changes. The nested WorkflowState enum maps the workflow
 * string to a constant.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Jackson calls the annotated Builder setters only for the keys present and then build(), so every
 * omitted key leaves its builder field null. For ranking, that null then turns into -1.
 */
@JsonDeserialize(builder = Meta.Builder.class)
public class Meta {

    @Nullable
    private final Author mAuthor;

    @Nullable
    private final Source mSource;

    @Nullable
    private final Timestamp mTimestamp;

    @Nullable
    private final Set<String> mTranslations;

    /**
     * A primitive int cannot hold null, so a missing ranking is kept as -1.
     */
    private final int mRanking;

    @Nullable
    private final WorkflowState mWorkflow;

    @Nullable
    private final PriceInfo mPremium;

    @Nullable
    private final License mLicense;

    @Nullable
    private final IdObject mExternalInfo;

    @Nullable
    private final Set<Permission> mPermissions;

    public int getRanking() {
        return mRanking;
    }

    @Nullable
    public WorkflowState getWorkflow() {
        return mWorkflow;
    }

    @Nullable
    public Author getAuthor() {
        return mAuthor;
    }

    @Nullable
    public Source getSource() {
        return mSource;
    }

    @Nullable
    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    @Nullable
    public Set<String> getTranslations() {
        return mTranslations;
    }

    @Nullable
    public PriceInfo getPremium() {
        return mPremium;
    }

    @Nullable
    public License getLicense() {
        return mLicense;
    }

    @Nullable
    public IdObject getExternalInfo() {
        return mExternalInfo;
    }

    @Nullable
    public Set<Permission> getPermissions() {
        return mPermissions;
    }

    private Meta(@NonNull Builder builder) {
        mAuthor = builder.mAuthor;
        mSource = builder.mSource;
        mTimestamp = builder.mTimestamp;
        mTranslations = CollectionUtils.safeCopy(builder.mTranslations);
        // Null maps to -1, so JSON without a ranking key gives getRanking() == -1, while
        // "ranking": 5 gives 5. A ranking actually sent as -1 reads the same as a missing one.
        mRanking = builder.mRanking != null ? builder.mRanking : -1;
        mWorkflow = builder.mWorkflow;
        mPremium = builder.mPremium;
        mLicense = builder.mLicense;
        mExternalInfo = builder.mExternalInfo;
        mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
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
     * Builder pattern to create {@link Meta}.
     */
    public static final class Builder {

        private Author mAuthor;

        private Source mSource;

        private Timestamp mTimestamp;

        private Set<String> mTranslations;

        /**
         * Boxed so the builder can tell "not set" (null) apart from a value, and only build()
         * turns null into -1.
         */
        private Integer mRanking;

        private WorkflowState mWorkflow;

        private PriceInfo mPremium;

        private License mLicense;

        private IdObject mExternalInfo;

        private Set<Permission> mPermissions;

        public Builder() {
            // Default constructor
        }

        /**
         * Seeds every field from an existing Meta, so one setter call followed by build() changes
         * just that field.
         */
        public Builder(@NonNull Meta value) {
            mAuthor = value.mAuthor;
            mSource = value.mSource;
            mTimestamp = value.mTimestamp;
            mTranslations = CollectionUtils.safeCopy(value.mTranslations);
            // Autoboxes the stored int, so after newBuilder() the builder holds -1 rather than
            // null for a missing ranking. build() then keeps -1, which gives the same result.
            mRanking = value.mRanking;
            mWorkflow = value.mWorkflow;
            mPremium = value.mPremium;
            mLicense = value.mLicense;
            mExternalInfo = value.mExternalInfo;
            mPermissions = CollectionUtils.safeCopy(value.mPermissions);
        }

        @JsonProperty("author")
        public Builder author(@Nullable Author value) {
            mAuthor = value;
            return this;
        }

        @JsonProperty("source")
        public Builder source(@Nullable Source value) {
            mSource = value;
            return this;
        }

        @JsonProperty("timestamp")
        public Builder timestamp(@Nullable Timestamp value) {
            mTimestamp = value;
            return this;
        }

        @JsonProperty("translations")
        public Builder translations(@Nullable Set<String> value) {
            mTranslations = value;
            return this;
        }

        @JsonProperty("ranking")
        public Builder ranking(@Nullable Integer value) {
            mRanking = value;
            return this;
        }

        @JsonProperty("workflow")
        public Builder workflow(@Nullable WorkflowState value) {
            mWorkflow = value;
            return this;
        }

        @JsonProperty("premium")
        public Builder premium(@Nullable PriceInfo value) {
            mPremium = value;
            return this;
        }

        @JsonProperty("license")
        public Builder license(@Nullable License value) {
            mLicense = value;
            return this;
        }

        @JsonProperty("externalInfo")
        public Builder externalInfo(@Nullable IdObject value) {
            mExternalInfo = value;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(@Nullable Set<Permission> value) {
            mPermissions = value;
            return this;
        }

        @NonNull
        public Meta build() {
            return new Meta(this);
        }
    }

    public enum WorkflowState {
        @JsonProperty("new")
        NEW("new"),

        @JsonProperty("published")
        PUBLISHED("published"),

        @JsonProperty("completed")
        COMPLETED("completed"),

        @JsonProperty("approved")
        APPROVED("approved"),

        @JsonProperty("incomplete")
        INCOMPLETE("incomplete"),

        @JsonProperty("deleted")
        DELETED("deleted"),

        @JsonProperty("waste")
        WASTE("waste"),

        @JsonProperty("rejected")
        REJECTED("rejected");

        @NonNull
        public final String mRawValue;

        WorkflowState(@NonNull String rawValue) {
            mRawValue = rawValue;
        }
    }
}
