/*
 * Snippet for a task attached to another object (the "for" target), carrying teaser text, an open
 * flag and an inspection date string. Title, category and point are taken from the target when the
 * task lacks them or always, so a task is only usable with a target; isValid enforces this.
 * Community info and primary region are always null for tasks. Construction follows the same
 * builder pattern as the other snippets: a self-typed TaskBaseBuilder, filled by Jackson or by
 * hand, is passed to the protected constructor.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

@JsonDeserialize(builder = TaskSnippet.Builder.class)
public class TaskSnippet extends Ooi {

    private final RelatedOoi mFor;
    private final String mTeaserText;
    private final boolean mIsOpen;
    private final String mDateOfInspection;

    /**
     * Falls back to the target's title only when the task's own title is null: a task with no
     * title whose target is titled "Summit hut" reports "Summit hut".
     */
    @Override
    public String getTitle() {
        String title = super.getTitle();
        if (title == null && mFor != null) {
            title = mFor.getTitle();
        }
        return title;
    }

    /**
     * The title check uses the fallback above, so a task without its own title passes if its
     * target has one.
     */
    @Override
    public boolean isValid() {
        return getId() != null && getType() != null && mFor != null && getTitle() != null;
    }

    /**
     * Always taken from the target and hidden from JSON output; calling it when the target is null
     * throws NullPointerException, so check isValid first.
     */
    @JsonIgnore
    @Override
    public Category getCategory() {
        return getFor().getCategory();
    }

    /**
     * Same rule as getCategory: derived from the target, never serialised, and requires a non-null
     * target.
     */
    @JsonIgnore
    @Override
    public ApiLocation getPoint() {
        return getFor().getPoint();
    }

    /**
     * Tasks never expose community info, whatever the builder held.
     */
    @Override
    public CommunityInfo getCommunityInfo() {
        return null;
    }

    @Override
    public RelatedRegion getPrimaryRegion() {
        return null;
    }

    /**
     * @return The OOI the task belongs to
     */
    public RelatedOoi getFor() {
        return mFor;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Without the explicit name, Jackson's bean naming would strip the "is" prefix and write the
     * flag as "open".
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        return mIsOpen;
    }

    public String getDateOfInspection() {
        return mDateOfInspection;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Fields are copied as given; no defaults are substituted, so null strings and target stay
     * null.
     */
    protected TaskSnippet(TaskBaseBuilder<?, ? extends TaskSnippet> builder) {
        super(builder);

        mFor = builder.mFor;
        mTeaserText = builder.mTeaserText;
        mIsOpen = builder.mIsOpen;
        mDateOfInspection = builder.mDateOfInspection;
    }

    public static TaskBaseBuilder<?, ? extends TaskSnippet> builder() {
        return new Builder();
    }

    @Override
    public TaskBaseBuilder<?, ? extends TaskSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends TaskBaseBuilder<Builder, TaskSnippet> {

        public Builder() {
        }

        public Builder(TaskSnippet task) {
            super(task);
        }

        @Override
        public TaskSnippet build() {
            return new TaskSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Self-typed builder base: T is returned by each setter and V is the task type built.
     */
    public abstract static class TaskBaseBuilder<T extends TaskBaseBuilder<T, V>, V extends TaskSnippet> extends OoiBaseBuilder<T, V> {

        private RelatedOoi mFor;
        private String mTeaserText;
        /**
         * Defaults to false when the payload has no "isOpen".
         */
        private boolean mIsOpen;
        private String mDateOfInspection;

        /**
         * Presets the type to TASK for builders created in code.
         */
        protected TaskBaseBuilder() {
            type(OoiType.TASK);
        }

        protected TaskBaseBuilder(TaskSnippet task) {
            super(task);

            mFor = task.mFor;
            mTeaserText = task.mTeaserText;
            mIsOpen = task.mIsOpen;
            mDateOfInspection = task.mDateOfInspection;
        }

        /**
         * Named forOoi because "for" is a Java keyword; the JSON key is still "for".
         */
        @JsonProperty("for")
        public T forOoi(RelatedOoi value) {
            mFor = value;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        @JsonProperty("isOpen")
        public T isOpen(boolean value) {
            mIsOpen = value;
            return self();
        }

        @JsonProperty("dateOfInspection")
        public T dateOfInspection(String value) {
            mDateOfInspection = value;
            return self();
        }
    }
}
