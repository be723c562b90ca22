/*
 * Immutable record of one user's part in a challenge: the challenge id, leaderboard position, goal
 * and progress, sign-up time, lists of added and invalid track references, and meta data. It
 * extends IdObject, so its Builder extends IdObject.BaseBuilder and returns itself from self() to
 * keep chained calls typed as this builder. Jackson builds instances through the Builder, matching
 * each JSON key to the setter with the same @JsonProperty name, and newBuilder() starts from an
 * existing participant. Only the two track lists pass through CollectionUtils.safeCopy; the goal,
 * progress and meta are shared by reference.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A user taking part in a challenge, with the progress made.
 */
@JsonDeserialize(builder = ChallengeParticipant.Builder.class)
public class ChallengeParticipant extends IdObject {

    private final String mChallengeId;
    /**
     * This is a boxed Integer, so a participant without a position keeps null rather than 0.
     */
    private final Integer mLeaderboardPosition;
    private final ChallengeGoal mGoal;
    private final ChallengeProgress mProgress;
    /**
     * Kept as the raw string from JSON; no parsing or format check happens here.
     */
    private final String mSignupDateTime;
    /**
     * Tracks are held only as IdObject references. Added and invalid tracks are kept in separate
     * lists, and nothing here checks that a track is not in both.
     */
    private final List<IdObject> mAddedTracks;
    private final List<IdObject> mInvalidTracks;
    private final Meta mMeta;

    public String getChallengeId() {
        return mChallengeId;
    }

    public Integer getLeaderboardPosition() {
        return mLeaderboardPosition;
    }

    public ChallengeGoal getGoal() {
        return mGoal;
    }

    public ChallengeProgress getProgress() {
        return mProgress;
    }

    public String getSignupDateTime() {
        return mSignupDateTime;
    }

    public List<IdObject> getAddedTracks() {
        return mAddedTracks;
    }

    public List<IdObject> getInvalidTracks() {
        return mInvalidTracks;
    }

    public Meta getMeta() {
        return mMeta;
    }

    private ChallengeParticipant(Builder builder) {
        super(builder);
        mChallengeId = builder.mChallengeId;
        mLeaderboardPosition = builder.mLeaderboardPosition;
        mGoal = builder.mGoal;
        mProgress = builder.mProgress;
        mSignupDateTime = builder.mSignupDateTime;
        // Both track lists pass through safeCopy here, as they also do in
        // Builder(ChallengeParticipant).
        mAddedTracks = CollectionUtils.safeCopy(builder.mAddedTracks);
        mInvalidTracks = CollectionUtils.safeCopy(builder.mInvalidTracks);
        // Goal, progress and meta are stored by reference, so the participant shares these objects
        // with the builder that built it.
        mMeta = builder.mMeta;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, ChallengeParticipant> {

        private String mChallengeId;
        private Integer mLeaderboardPosition;
        private ChallengeGoal mGoal;
        private ChallengeProgress mProgress;
        private String mSignupDateTime;
        private List<IdObject> mAddedTracks;
        private List<IdObject> mInvalidTracks;
        private Meta mMeta;

        public Builder() {
        }

        public Builder(ChallengeParticipant value) {
            super(value);
            mChallengeId = value.mChallengeId;
            mLeaderboardPosition = value.mLeaderboardPosition;
            mGoal = value.mGoal;
            mProgress = value.mProgress;
            mSignupDateTime = value.mSignupDateTime;
            mAddedTracks = CollectionUtils.safeCopy(value.mAddedTracks);
            mInvalidTracks = CollectionUtils.safeCopy(value.mInvalidTracks);
            mMeta = value.mMeta;
        }

        @JsonProperty("challengeId")
        public Builder challengeId(String value) {
            mChallengeId = value;
            return this;
        }

        @JsonProperty("leaderboardPosition")
        public Builder leaderboardPosition(Integer value) {
            mLeaderboardPosition = value;
            return this;
        }

        @JsonProperty("goal")
        public Builder goal(ChallengeGoal value) {
            mGoal = value;
            return this;
        }

        @JsonProperty("progress")
        public Builder progress(ChallengeProgress value) {
            mProgress = value;
            return this;
        }

        @JsonProperty("signupDateTime")
        public Builder signupDateTime(String value) {
            mSignupDateTime = value;
            return this;
        }

        @JsonProperty("addedTracks")
        public Builder addedTracks(List<IdObject> value) {
            // Stores the list as given; safeCopy runs only when build() is called.
            mAddedTracks = value;
            return this;
        }

        @JsonProperty("invalidTracks")
        public Builder invalidTracks(List<IdObject> value) {
            mInvalidTracks = value;
            return this;
        }

        @JsonProperty("meta")
        public Builder meta(Meta value) {
            mMeta = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public ChallengeParticipant build() {
            return new ChallengeParticipant(this);
        }
    }
}
