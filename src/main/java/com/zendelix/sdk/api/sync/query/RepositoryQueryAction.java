/*
 * Visitor over the repository query types, with one handle overload per concrete query class, so
 * callers choose behaviour by query type without casting.
 */
package com.zendelix.sdk.api.sync.query;

/**
 * Action applied to a {@link RepositoryQuery} by its concrete query type.
 */
public interface RepositoryQueryAction {

    /**
     * Every implementation must provide all fifteen overloads, so adding a query type here forces
     * each implementation to handle it.
     */
    void handle(ToursRepositoryQuery query);

    void handle(TracksRepositoryQuery query);

    void handle(ConditionsRepositoryQuery query);

    void handle(PoisRepositoryQuery query);

    void handle(GastronomiesRepositoryQuery query);

    void handle(BasketsRepositoryQuery query);

    void handle(CommentsRepositoryQuery query);

    void handle(FacilitiesRepositoryQuery query);

    void handle(PurchasesRepositoryQuery query);

    void handle(MyMapRepositoryQuery query);

    void handle(StarredBasketsRepositoryQuery query);

    void handle(TasksRepositoryQuery query);

    void handle(ImagesRepositoryQuery query);

    void handle(BuddyBeaconRepositoryQuery query);

    void handle(ChallengesRepositoryQuery query);

}
