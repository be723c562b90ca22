/*
 * Models a user snippet that adds no fields of its own to the shared ooi ones. UserBaseBuilder
 * only presets the USER type. The final Builder supplies self() and build(), both for builder()
 * callers and for Jackson.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for users (profiles).
 */
@JsonDeserialize(builder = UserSnippet.Builder.class)
public class UserSnippet extends Ooi {

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * There is nothing to add beyond what Ooi copies from the builder.
     */
    protected UserSnippet(UserBaseBuilder<?, ? extends UserSnippet> builder) {
        super(builder);
    }

    public static UserBaseBuilder<?, ? extends UserSnippet> builder() {
        return new Builder();
    }

    @Override
    public UserBaseBuilder<?, ? extends UserSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends UserBaseBuilder<Builder, UserSnippet> {

        public Builder() {
        }

        public Builder(UserSnippet snippet) {
            super(snippet);
        }

        @Override
        public UserSnippet build() {
            return new UserSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Gives user builders a common level that presets USER and bounds V to UserSnippet.
     */
    public abstract static class UserBaseBuilder<T extends UserBaseBuilder<T, V>, V extends UserSnippet> extends OoiBaseBuilder<T, V> {

        protected UserBaseBuilder() {
            // Sets USER for new builders, while the copy constructor below takes the type from the
            // snippet instead.
            type(OoiType.USER);
        }

        protected UserBaseBuilder(UserSnippet snippet) {
            super(snippet);
        }
    }
}
