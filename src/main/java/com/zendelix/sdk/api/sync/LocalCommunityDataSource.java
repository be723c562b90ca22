/*
 * Routes community requests that name a local id to a backend data source. loadIds acts only for a
 * local user: it rewrites the default local profile id to its backend id and forwards the query to
 * the index source, and every other case yields a result request holding null. setOA stores the
 * OAX here and in the nested challenges source, and until it runs loadIds returns that null
 * result. The challenges source maps a local challenge id the same way before asking the index for
 * its leaderboard. asRepositoryQuery converts a content query into the matching repository query
 * for four content types.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityChallengesModule;
import com.zendelix.sdk.CommunityModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery;
import com.zendelix.sdk.api.community.ContentQuery;
import com.zendelix.sdk.api.community.LeaderboardIdDataListAnswer;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalCommunityDataSource implements CommunityModule.DataSource {

    /**
     * Created once, so getChallengesDataSource always returns the same instance, and setOA keeps
     * it on the same OAX.
     */
    private final LocalChallengesDataSource mChallengesDataSource = new LocalChallengesDataSource();

    private OAX mOA;

    public CommunityChallengesModule.DataSource getChallengesDataSource() {
        return mChallengesDataSource;
    }

    public OAX getOA() {
        return mOA;
    }

    public void setOA(OAX oa) {
        mOA = oa;
        mChallengesDataSource.setOA(oa);
    }

    @Override
    public BaseRequest<IdListResponse> loadIds(CommunityModule.DataSource index, ContentQuery query, CachingOptions cachingOptions) {
        if (mOA != null) {
            final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

            // Two cases pass this check. The default local profile id is mapped to its backend id
            // before forwarding. Any other id that isLocalUser recognises is forwarded unchanged.
            if (UserProfileRepository.userProfileDefaultLocalId().equals(query.getId()) || repositoryManager.getUserProfile().isLocalUser(query.getId())) {
                if (UserProfileRepository.userProfileDefaultLocalId().equals(query.getId())) {
                    final String id = query.getId();

                    // The id is wrapped in a one-element list. Getting back anything other than
                    // exactly one backend id means there is no mapping, and the caller gets a null
                    // result instead of a query with a wrong id.
                    List<String> newIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));

                    if (newIds.size() != 1) {
                        return RequestFactory.createResultRequest(null);
                    }

                    // Rebuild the query with the backend id
                    query = query.newBuilder()
                            .id(newIds.get(0))
                            .build();
                }

                // The index source receives null as its own index argument, so it cannot pass the
                // request further along.
                return index.loadIds(null, query, cachingOptions);
            }
        }

        // Covers a missing OAX and every id that is neither the default local profile id nor a
        // local user.
        return RequestFactory.createResultRequest(null);
    }

    /**
     * Copies only the start index and count. Content types other than TOUR, CONDITION, BASKET and
     * COMMENT fall through to null.
     */
    private RepositoryQuery asRepositoryQuery(ContentQuery contentQuery) {
        switch (contentQuery.getType()) {
            case TOUR:
                return ToursRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount())
                        .build();
            case CONDITION:
                return ConditionsRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount())
                        .build();
            case BASKET:
                return BasketsRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount())
                        // Exclude the local basket ids
                        .excludeIds(BasketsRepository.BasketId.allLocalIds())
                        .build();
            case COMMENT:
                return CommentsRepositoryQuery.builder()
                        .startIndex(contentQuery.getStartIndex())
                        .count(contentQuery.getCount())
                        .build();
        }

        return null;
    }

    private static class LocalChallengesDataSource implements CommunityChallengesModule.DataSource {

        private OAX mOA;

        public OAX getOA() {
            return mOA;
        }

        public void setOA(OAX oa) {
            mOA = oa;
        }

        @Override
        public BaseRequest<LeaderboardIdDataListAnswer> leaderboardRequest(CommunityChallengesModule.DataSource index,
                                                                           ChallengeLeaderboardQuery query, CachingOptions cachingOptions) {
            // Map a local challenge id to backend
            if (SyncUtils.isLocalId(query.getChallengeId()) && index != null) {
                // Uses the RepositoryManager of the OAX's context, so setOA must have run before
                // this line.
                List<String> newIds = RepositoryManager.instance(getOA().getContext())
                        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getChallengeId()));

                // A null list or a count other than one leaves the id unmapped, and the request
                // ends in a null result.
                if (newIds != null && newIds.size() == 1) {
                    return index.leaderboardRequest(null,
                            query.newBuilder()
                                    .challengeId(newIds.get(0))
                                    .build(), cachingOptions);
                }
            }

            // Backend challenge ids and a missing index also end here, so this source never loads
            // leaderboards by itself.
            return RequestFactory.createResultRequest(null);
        }

    }

}
