/*
 * Defines a query over tasks that carries only the shared query settings, reports TASKS as its
 * type and hands itself to a RepositoryQueryAction.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class TasksRepositoryQuery extends RepositoryQuery {

    private TasksRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.TASKS;
    }

    /**
     * Double dispatch: the static type of this picks the handle overload for task queries.
     */
    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    /**
     * Returns a builder seeded from this query through the base builder's copy constructor, so a
     * variant can be built from it.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<TasksRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(TasksRepositoryQuery query) {
            super(query);
        }

        @Override
        public TasksRepositoryQuery build() {
            return new TasksRepositoryQuery(this);
        }
    }
}
