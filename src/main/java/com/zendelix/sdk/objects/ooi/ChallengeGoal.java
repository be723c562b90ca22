/*
 * Holds a fixed set of optional challenge targets. Builder fills it when Jackson reads JSON or
 * when code sets values, and newBuilder gives a preloaded copy to change. Any target may be null,
 * and each null is left out when the goal is written back to JSON, so only the targets that were
 * set appear in the output.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The goal for a challenge.
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = ChallengeGoal.Builder.class)
public class ChallengeGoal
{
  private final Double mDistance;
  private final Double mTime;
  private final Integer mTrackCount;
  private final Double mElevationGain;
  private final Double mPoiCollector;

  /**
   * NON_NULL on every getter keeps unset targets out of the written object instead of writing them
   * as null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getDistance()
  {
    return mDistance;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getTime()
  {
    return mTime;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getTrackCount()
  {
    return mTrackCount;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getElevationGain()
  {
    return mElevationGain;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getPoiCollector()
  {
    return mPoiCollector;
  }

  private ChallengeGoal(Builder builder)
  {
    this.mDistance = builder.mDistance;
    this.mTime = builder.mTime;
    this.mTrackCount = builder.mTrackCount;
    this.mElevationGain = builder.mElevationGain;
    this.mPoiCollector = builder.mPoiCollector;
  }

  public Builder newBuilder()
  {
    return new Builder(this);
  }

  public static Builder builder()
  {
    return new Builder();
  }

  @SuppressWarnings("UnusedReturnValue")
  public static final class Builder
  {
    private Double mDistance;
    private Double mTime;
    private Integer mTrackCount;
    private Double mElevationGain;
    private Double mPoiCollector;

    public Builder()
    {
    }

    /**
     * Copies all five targets, so a changed goal can be built without touching the original
     * instance.
     */
    public Builder(ChallengeGoal goal)
    {
      mDistance = goal.mDistance;
      mTime = goal.mTime;
      mTrackCount = goal.mTrackCount;
      mElevationGain = goal.mElevationGain;
      mPoiCollector = goal.mPoiCollector;
    }

    /**
     * Each setter maps the JSON key named in its annotation and accepts null to clear a target.
     */
    @JsonProperty("distance")
    public Builder distance(Double distance)
    {
      mDistance = distance;
      return this;
    }

    @JsonProperty("time")
    public Builder time(Double time)
    {
      mTime = time;
      return this;
    }

    @JsonProperty("trackCount")
    public Builder trackCount(Integer trackCount)
    {
      mTrackCount = trackCount;
      return this;
    }

    @JsonProperty("elevationGain")
    public Builder elevationGain(Double elevationGain)
    {
      mElevationGain = elevationGain;
      return this;
    }

    @JsonProperty("poiCollector")
    public Builder poiCollector(Double poiCollector)
    {
      mPoiCollector = poiCollector;
      return this;
    }

    /**
     * No field is required; a builder with nothing set gives a goal whose JSON is an empty object.
     */
    public ChallengeGoal build()
    {
      return new ChallengeGoal(this);
    }
  }
}
