/*
 * Defines a query over tours that adds, on top of the shared settings, a set of labels a tour must
 * have and a set it must not have. The Builder collects both sets through havingLabel and
 * notHavingLabel. build() passes the builder to the private constructor, which copies each set, so
 * later builder calls do not reach the built query. newBuilder goes the other way and copies the
 * query's sets into a fresh builder.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A query over the user's tours; labels it must have (for example PLAN) or must not have.
 */
public class ToursRepositoryQuery extends RepositoryQuery {

    /**
     * Insertion-ordered sets: labels keep the order in which they were first added, and repeats
     * are dropped.
     */
    private final Set<Label> mRequiredLabels;
    private final Set<Label> mForbiddenLabels;

    private ToursRepositoryQuery(Builder builder) {
        super(builder);
        mRequiredLabels = new LinkedHashSet<>(builder.mRequiredLabels);
        mForbiddenLabels = new LinkedHashSet<>(builder.mForbiddenLabels);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Label> getRequiredLabels() {
        return mRequiredLabels;
    }

    public Set<Label> getForbiddenLabels() {
        return mForbiddenLabels;
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.TOURS;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<ToursRepositoryQuery, Builder> {

        private Set<Label> mRequiredLabels = new LinkedHashSet<>();
        private Set<Label> mForbiddenLabels = new LinkedHashSet<>();

        Builder() {
        }

        /**
         * Copies both sets rather than sharing them, so editing this builder leaves the source
         * query's labels as they were.
         */
        Builder(ToursRepositoryQuery query) {
            super(query);
            mRequiredLabels = new LinkedHashSet<>(query.mRequiredLabels);
            mForbiddenLabels = new LinkedHashSet<>(query.mForbiddenLabels);
        }

        /**
         * Labels accumulate across calls and duplicates collapse. For example, havingLabel(A)
         * followed by havingLabel(B, A) leaves [A, B]. A call with no arguments adds nothing.
         */
        public Builder havingLabel(Label... labels) {
            mRequiredLabels.addAll(Arrays.asList(labels));
            return this;
        }

        public Builder notHavingLabel(Label... labels) {
            mForbiddenLabels.addAll(Arrays.asList(labels));
            return this;
        }

        @Override
        public ToursRepositoryQuery build() {
            return new ToursRepositoryQuery(this);
        }
    }
}
