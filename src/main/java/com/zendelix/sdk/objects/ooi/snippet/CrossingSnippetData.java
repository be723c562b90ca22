/*
 * Wraps one navigation Crossing as snippet data tagged Type.CROSSING. The constructor is private,
 * so builder().crossing(...).build() is the only way to create it, and the crossing stays null if
 * it is never set.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.navigation.Crossing;

/**
 * Data of a navigation crossing snippet.
 */
public class CrossingSnippetData extends OtherSnippetData {

    private final Crossing mCrossing;

    public Crossing getCrossing() {
        return mCrossing;
    }

    private CrossingSnippetData(Builder builder) {
        super(Type.CROSSING);
        mCrossing = builder.mCrossing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Crossing mCrossing;

        public Builder crossing(Crossing value) {
            mCrossing = value;
            return this;
        }

        public CrossingSnippetData build() {
            return new CrossingSnippetData(this);
        }
    }
}
