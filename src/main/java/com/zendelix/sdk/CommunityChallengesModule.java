package com.zendelix.sdk;

import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery;
import com.zendelix.sdk.api.community.LeaderboardIdDataListAnswer;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;

import java.util.List;

/**
 * Challenges and their leaderboards.
 */
public interface CommunityChallengesModule extends BaseModule {

    /**
     * A source of leaderboards that is asked before the server, e.g. for local challenge ids.
     */
    interface DataSource {

        /**
         * @param defaultDataSource the source to delegate to, or null at the end of the chain
         * @return the leaderboard, or a request with a null result if this source can't answer
         */
        BaseRequest<LeaderboardIdDataListAnswer> leaderboardRequest(DataSource defaultDataSource,
                ChallengeLeaderboardQuery query, CachingOptions cachingOptions);
    }

    /**
     * The first participants of the leaderboard, including the user's own position.
     */
    BaseRequest<List<ChallengeParticipant>> leaderboardPreview(String challengeId);

    BaseRequest<List<ChallengeParticipant>> leaderboardPreview(String challengeId, CachingOptions cachingOptions);

    PageableRequest<ChallengeParticipant> leaderboard(ChallengeLeaderboardQuery query);

    PageableRequest<ChallengeParticipant> leaderboard(ChallengeLeaderboardQuery query, CachingOptions cachingOptions);

    BaseRequest<IdListResponse> loadAllChallengeIds();

    BaseRequest<IdListResponse> loadAllChallengesIds(CachingOptions cachingOptions);

    PageableRequest<ChallengeSnippet> loadAllChallengeSnippets();

    PageableRequest<ChallengeSnippet> loadAllChallengeSnippets(CachingOptions cachingOptions);

    PageableRequest<Challenge> loadAllChallenges();

    PageableRequest<Challenge> loadAllChallenges(CachingOptions cachingOptions);
}
