/*
 * Holds fixed progress figures for a challenge, read from JSON through Builder and checked through
 * Validatable. Completed and remaining amounts for distance, time, track count and elevation gain
 * are all optional, as is a leaderboard message; only the percentage decides validity. Every
 * getter leaves null values out of the written JSON, and newBuilder gives a preloaded copy for
 * changes.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * The current progress infos for a challenge goal.
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = ChallengeProgress.Builder.class)
public class ChallengeProgress implements Validatable
{
  /**
   * Track counts use Integer while the other amounts use Double; any of them may be null when the
   * JSON leaves it out.
   */
  private final Double mDistanceCompleted;
  private final Double mTimeCompleted;
  private final Integer mTrackCountCompleted;
  private final Double mElevationGainCompleted;
  private final Double mPercentageCompleted;
  private final Double mDistanceRemaining;
  private final Double mElevationGainRemaining;
  private final Integer mTrackCountRemaining;
  private final Double mTimeRemaining;
  private final String mLeaderboardMessage;

  /**
   * As with every getter here, NON_NULL drops the property from the written JSON when its value is
   * null, so partial progress writes only what is known.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getDistanceCompleted()
  {
    return mDistanceCompleted;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getElevationGainCompleted()
  {
    return mElevationGainCompleted;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getTrackCountCompleted()
  {
    return mTrackCountCompleted;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getTimeCompleted()
  {
    return mTimeCompleted;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getPercentageCompleted()
  {
    return mPercentageCompleted;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getDistanceRemaining()
  {
    return mDistanceRemaining;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getElevationGainRemaining()
  {
    return mElevationGainRemaining;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Integer getTrackCountRemaining()
  {
    return mTrackCountRemaining;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getTimeRemaining()
  {
    return mTimeRemaining;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getLeaderboardMessage()
  {
    return mLeaderboardMessage;
  }

  /**
   * Only the percentage is needed: progress with distances set but percentageCompleted null is
   * invalid, while one with only percentageCompleted 40.0 is valid.
   */
  @Override
  public boolean isValid()
  {
    return mPercentageCompleted != null;
  }

  /**
   * Copies values one to one with no defaults or checks, so an invalid progress can still be
   * built; isValid is how callers tell it apart.
   */
  private ChallengeProgress(Builder builder)
  {
    this.mDistanceCompleted = builder.mDistanceCompleted;
    this.mTimeCompleted = builder.mTimeCompleted;
    this.mTrackCountCompleted = builder.mTrackCountCompleted;
    this.mElevationGainCompleted = builder.mElevationGainCompleted;
    this.mPercentageCompleted = builder.mPercentageCompleted;
    this.mDistanceRemaining = builder.mDistanceRemaining;
    this.mElevationGainRemaining = builder.mElevationGainRemaining;
    this.mTrackCountRemaining = builder.mTrackCountRemaining;
    this.mTimeRemaining = builder.mTimeRemaining;
    this.mLeaderboardMessage = builder.mLeaderboardMessage;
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
    private Double mDistanceCompleted;
    private Double mTimeCompleted;
    private Integer mTrackCountCompleted;
    private Double mElevationGainCompleted;
    private Double mPercentageCompleted;
    private Double mDistanceRemaining;
    private Double mElevationGainRemaining;
    private Integer mTrackCountRemaining;
    private Double mTimeRemaining;
    private String mLeaderboardMessage;

    public Builder()
    {
    }

    /**
     * Copies every field, a null percentage included, so a copy of an invalid progress stays
     * invalid until percentageCompleted is set.
     */
    public Builder(ChallengeProgress progress)
    {
      mDistanceCompleted = progress.mDistanceCompleted;
      mTimeCompleted = progress.mTimeCompleted;
      mTrackCountCompleted = progress.mTrackCountCompleted;
      mElevationGainCompleted = progress.mElevationGainCompleted;
      mPercentageCompleted = progress.mPercentageCompleted;
      mDistanceRemaining = progress.mDistanceRemaining;
      mElevationGainRemaining = progress.mElevationGainRemaining;
      mTrackCountRemaining = progress.mTrackCountRemaining;
      mTimeRemaining = progress.mTimeRemaining;
      mLeaderboardMessage = progress.mLeaderboardMessage;
    }

    @JsonProperty("distanceCompleted")
    public Builder distanceCompleted(Double distanceCompleted)
    {
      mDistanceCompleted = distanceCompleted;
      return this;
    }

    @JsonProperty("timeCompleted")
    public Builder timeCompleted(Double timeCompleted)
    {
      mTimeCompleted = timeCompleted;
      return this;
    }

    @JsonProperty("trackCountCompleted")
    public Builder trackCountCompleted(Integer trackCountCompleted)
    {
      mTrackCountCompleted = trackCountCompleted;
      return this;
    }

    @JsonProperty("elevationGainCompleted")
    public Builder elevationGainCompleted(Double elevationGainCompleted)
    {
      mElevationGainCompleted = elevationGainCompleted;
      return this;
    }

    /**
     * This is the one setter that decides isValid on the built object; passing null makes the
     * result invalid.
     */
    @JsonProperty("percentageCompleted")
    public Builder percentageCompleted(Double percentageCompleted)
    {
      mPercentageCompleted = percentageCompleted;
      return this;
    }

    @JsonProperty("distanceRemaining")
    public Builder distanceRemaining(Double distanceRemaining)
    {
      mDistanceRemaining = distanceRemaining;
      return this;
    }

    @JsonProperty("timeRemaining")
    public Builder timeRemaining(Double timeRemaining)
    {
      mTimeRemaining = timeRemaining;
      return this;
    }

    @JsonProperty("elevationGainRemaining")
    public Builder elevationGainRemaining(Double elevationGainRemaining)
    {
      mElevationGainRemaining = elevationGainRemaining;
      return this;
    }

    @JsonProperty("trackCountRemaining")
    public Builder trackCountRemaining(Integer trackCountRemaining)
    {
      mTrackCountRemaining = trackCountRemaining;
      return this;
    }

    /**
     * The message is stored as given, with no trimming or empty check; only null keeps it out of
     * the JSON.
     */
    @JsonProperty("leaderboardMessage")
    public Builder leaderboardMessage(String leaderboardMessage)
    {
      mLeaderboardMessage = leaderboardMessage;
      return this;
    }

    /**
     * Each call gives a new object from the builder's current values, so one builder can produce
     * several snapshots.
     */
    public ChallengeProgress build()
    {
      return new ChallengeProgress(this);
    }
  }
}
