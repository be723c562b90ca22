package com.zendelix.sdk.api.community;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.paging.IdDataProvider;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One block of a challenge leaderboard: the participant ids in rank order ({@code contents}) and
 * the participants themselves ({@code data}). It is read as itself, not as the plain id list
 * that {@link com.zendelix.sdk.api.IdListResponse} names.
 */
@JsonDeserialize(as = LeaderboardIdDataListAnswer.class)
public class LeaderboardIdDataListAnswer extends IdListAnswer
        implements IdDataProvider.IdDataListResponse<ChallengeParticipant> {

    private final List<ChallengeParticipant> mData;

    @JsonCreator
    public LeaderboardIdDataListAnswer(@Nullable @JsonProperty("contents") List<IdObject> contents,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors,
            @Nullable @JsonProperty("totalCount") Integer totalCount,
            @Nullable @JsonProperty("startIndex") Integer startIndex,
            @Nullable @JsonProperty("data") List<ChallengeParticipant> data) {
        super(contents, errors, totalCount, startIndex);

        mData = data != null ? CollectionUtils.removeNulls(new ArrayList<>(data)) : new ArrayList<>();
    }

    @Override
    public List<ChallengeParticipant> getData() {
        return mData;
    }
}
