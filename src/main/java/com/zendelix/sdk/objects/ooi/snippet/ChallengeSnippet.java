/*
 * Ooi snippet for challenges. It holds teaser and template texts, the goal, sponsors, profile
 * badges, participant count, start and end times as ISO 8601 strings, a duration text and the
 * current user's participation. ChallengeBaseBuilder gathers these through setters that return
 * self(), the final Builder closes the generic types, and an empty builder starts with the type
 * CHALLENGE. The two lists pass through CollectionUtils.safeCopy on build and when a builder is
 * seeded from a snippet; every other field is assigned by reference. isRunning() and isFinished()
 * read the clock and parse the stored strings on every call, so their answers change as time
 * passes.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Badge;
import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;

/**
 * Snippet model object for challenges; challengeParticipant is the participation of the current user, if any.
 */
@JsonDeserialize(builder = ChallengeSnippet.Builder.class)
public class ChallengeSnippet extends Ooi {

    private final String mTeaserText;
    private final String mTemplateTitle;
    private final ChallengeGoal mGoal;
    private final List<OrganizationSnippet> mSponsoredBy;
    private final List<Badge> mProfileBadges;
    /**
     * A plain int, so a builder that never calls participantsCount() yields 0 rather than an
     * absent value.
     */
    private final int mParticipantsCount;
    private final String mStartDateTime;
    private final String mEndDateTime;
    private final String mDurationString;
    private final ChallengeParticipant mChallengeParticipant;

    public String getTeaserText() {
        return mTeaserText;
    }

    public String getTemplateTitle() {
        return mTemplateTitle;
    }

    public ChallengeGoal getGoal() {
        return mGoal;
    }

    public List<OrganizationSnippet> getSponsoredBy() {
        return mSponsoredBy;
    }

    public List<Badge> getProfileBadges() {
        return mProfileBadges;
    }

    public int getParticipantsCount() {
        return mParticipantsCount;
    }

    public String getStartDateTime() {
        return mStartDateTime;
    }

    public String getEndDateTime() {
        return mEndDateTime;
    }

    public String getDurationString() {
        return mDurationString;
    }

    public ChallengeParticipant getChallengeParticipant() {
        return mChallengeParticipant;
    }

    /**
     * Running from its start until its end (both ISO 8601).
     */
    @JsonIgnore
    public boolean isRunning() {
        // The clock is read once so both comparisons use the same instant. Take a start of 10:00
        // and an end of 12:00. At 09:59 the start test fails; at 11:00 both tests hold and it is
        // running; at exactly 12:00 the strict end test fails. A null end skips the second test,
        // so a started challenge without an end keeps running.
        long now = System.currentTimeMillis();
        return TimestampUtils.millisFromIso8601Timestamp(mStartDateTime) <= now
                && (mEndDateTime == null || now < TimestampUtils.millisFromIso8601Timestamp(mEndDateTime));
    }

    /**
     * Finished once its end time has passed; a challenge without an end never finishes.
     */
    @JsonIgnore
    public boolean isFinished() {
        // The null check comes first, so a missing end never reaches the parser and the result is
        // false. The end test uses <=, the opposite of isRunning's strict <. So with a 12:00 end,
        // at exactly 12:00 it is finished and not running. For a challenge whose start is still
        // ahead and whose end is later, both methods return false.
        return mEndDateTime != null && TimestampUtils.millisFromIso8601Timestamp(mEndDateTime) <= System.currentTimeMillis();
    }

    /**
     * Passing this from inside ChallengeSnippet makes Java pick the handle overload for
     * ChallengeSnippet at compile time, which is why each snippet class has its own apply.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    protected ChallengeSnippet(ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mTemplateTitle = builder.mTemplateTitle;
        mGoal = builder.mGoal;
        // Only the two lists go through CollectionUtils.safeCopy; the goal, the participant and
        // the strings are assigned by reference.
        mSponsoredBy = CollectionUtils.safeCopy(builder.mSponsoredBy);
        mProfileBadges = CollectionUtils.safeCopy(builder.mProfileBadges);
        mParticipantsCount = builder.mParticipantsCount;
        mStartDateTime = builder.mStartDateTime;
        mEndDateTime = builder.mEndDateTime;
        mDurationString = builder.mDurationString;
        mChallengeParticipant = builder.mChallengeParticipant;
    }

    public static ChallengeBaseBuilder<?, ? extends ChallengeSnippet> builder() {
        return new Builder();
    }

    @Override
    public ChallengeBaseBuilder<?, ? extends ChallengeSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ChallengeBaseBuilder<Builder, ChallengeSnippet> {

        public Builder() {
        }

        public Builder(ChallengeSnippet snippet) {
            super(snippet);
        }

        @Override
        public ChallengeSnippet build() {
            return new ChallengeSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class ChallengeBaseBuilder<T extends ChallengeBaseBuilder<T, V>, V extends ChallengeSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mTemplateTitle;
        private ChallengeGoal mGoal;
        private List<OrganizationSnippet> mSponsoredBy;
        private List<Badge> mProfileBadges;
        private int mParticipantsCount;
        private String mStartDateTime;
        private String mEndDateTime;
        private String mDurationString;
        private ChallengeParticipant mChallengeParticipant;

        protected ChallengeBaseBuilder() {
            type(OoiType.CHALLENGE);
        }

        /**
         * Unlike the empty constructor, this one does not call type(). It hands the snippet to
         * super and then copies all ten fields, so a builder from newBuilder() starts with every
         * current value.
         */
        protected ChallengeBaseBuilder(ChallengeSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mTemplateTitle = snippet.mTemplateTitle;
            mGoal = snippet.mGoal;
            mSponsoredBy = CollectionUtils.safeCopy(snippet.mSponsoredBy);
            mProfileBadges = CollectionUtils.safeCopy(snippet.mProfileBadges);
            mParticipantsCount = snippet.mParticipantsCount;
            mStartDateTime = snippet.mStartDateTime;
            mEndDateTime = snippet.mEndDateTime;
            mDurationString = snippet.mDurationString;
            mChallengeParticipant = snippet.mChallengeParticipant;
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        @JsonProperty("templateTitle")
        public T templateTitle(String value) {
            mTemplateTitle = value;
            return self();
        }

        @JsonProperty("goal")
        public T goal(ChallengeGoal value) {
            mGoal = value;
            return self();
        }

        @JsonProperty("sponsoredBy")
        public T sponsoredBy(List<OrganizationSnippet> value) {
            mSponsoredBy = value;
            return self();
        }

        @JsonProperty("profileBadges")
        public T profileBadges(List<Badge> value) {
            mProfileBadges = value;
            return self();
        }

        @JsonProperty("participantsCount")
        public T participantsCount(int value) {
            mParticipantsCount = value;
            return self();
        }

        @JsonProperty("startDateTime")
        public T startDateTime(String value) {
            mStartDateTime = value;
            return self();
        }

        /**
         * May stay null; isRunning() and isFinished() treat a null end as open-ended.
         */
        @JsonProperty("endDateTime")
        public T endDateTime(String value) {
            mEndDateTime = value;
            return self();
        }

        @JsonProperty("durationString")
        public T durationString(String value) {
            mDurationString = value;
            return self();
        }

        @JsonProperty("challengeParticipant")
        public T challengeParticipant(ChallengeParticipant value) {
            mChallengeParticipant = value;
            return self();
        }
    }
}
