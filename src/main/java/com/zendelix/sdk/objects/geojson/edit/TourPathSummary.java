/*
 * Holds fixed totals and extremes for a tour path. They are built either through Builder, which
 * Jackson also uses to read JSON, or by from(), which walks the path's segments and sums or
 * compares their values. from() starts from a copy of any previous summary, so cut times and
 * unknown JSON keys carry over, and then overwrites every computed value. Unknown keys go into a
 * map through Builder.set and are written back out flat by getAdditionalFields. Getters of
 * optional values hide null, NaN and infinite numbers, so such properties are left out of the
 * written JSON.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Summary of the statistics of the TourPath
 */
@SuppressWarnings("unused")
@JsonDeserialize(builder = TourPathSummary.Builder.class)
public class TourPathSummary
{
  /**
   * The total ascent of the TourPath
   */
  private final double mAscent;
  /**
   * The total descent of the TourPath
   */
  private final double mDescent;
  /**
   * The total length of the TourPath
   */
  private final double mLength;
  /**
   * The total length of the TourPath excluding pause segments
   */
  private final double mTrackDistance;
  /**
   * The total duration of the TourPath
   */
  private final double mDuration;
  /**
   * The smallest altitude from all segments in the TourPath
   */
  private final Double mMinAltitude;
  /**
   * The highest altitude from all segments in the TourPath
   */
  private final Double mMaxAltitude;
  /**
   * The highest speed from all segments in the TourPath
   */
  private final Double mMaxSpeed;
  /**
   * The average speed of the TourPath
   */
  private final Double mAverageSpeed;
  /**
   * The moving time of this TourPath
   */
  private final Double mMovingTime;
  /**
   * Cut start timestamp
   */
  private final Long mCutStartTime;
  /**
   * Cut end timestamp
   */
  private final Long mCutEndTime;

  /**
   * Additional fields
   */
  private final Map<String, Object> mAdditionalFields;

  /**
   * Return the additional value with the given {@code key}
   *
   * @param key The key
   *
   * @return The Object
   */
  public Object get(String key)
  {
    // Goes through getAdditionalFields, so an instance with no extra keys returns null here
    // instead of failing on a null map.
    return getAdditionalFields().get(key);
  }

  /**
   * Jackson writes each entry of this map as a top-level property next to the named ones. When no
   * map is stored, a new empty one is returned, so changes made to that result are not kept.
   */
  @JsonAnyGetter
  protected Map<String, Object> getAdditionalFields()
  {
    return mAdditionalFields == null ? new HashMap<>() : mAdditionalFields;
  }

  public double getAscent()
  {
    return mAscent;
  }

  public double getDescent()
  {
    return mDescent;
  }

  public double getLength()
  {
    return mLength;
  }

  public double getTrackDistance()
  {
    return mTrackDistance;
  }

  public double getDuration()
  {
    return mDuration;
  }

  /**
   * NaN and infinite values count as missing: they come back as null, and NON_NULL then leaves the
   * property out of the JSON, which has no way to write them. The next four getters follow the
   * same rule.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMinAltitude()
  {
    return (mMinAltitude == null || mMinAltitude.isNaN() || mMinAltitude.isInfinite()) ?
        null : mMinAltitude;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMaxAltitude()
  {
    return (mMaxAltitude == null || mMaxAltitude.isNaN() || mMaxAltitude.isInfinite()) ?
        null : mMaxAltitude;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMaxSpeed()
  {
    return (mMaxSpeed == null || mMaxSpeed.isNaN() || mMaxSpeed.isInfinite()) ?
        null : mMaxSpeed;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getAverageSpeed()
  {
    return (mAverageSpeed == null || mAverageSpeed.isNaN() || mAverageSpeed.isInfinite()) ?
        null : mAverageSpeed;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Double getMovingTime()
  {
    return (mMovingTime == null || mMovingTime.isNaN() || mMovingTime.isInfinite()) ?
        null : mMovingTime;
  }

  /**
   * Cut times are passed through without checks; a null value only makes the property drop out of
   * the JSON.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Long getCutStartTime() { return mCutStartTime; }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public Long getCutEndTime() { return mCutEndTime; }

  private TourPathSummary(Builder builder)
  {
    this.mAscent = builder.mAscent;
    this.mDescent = builder.mDescent;
    this.mLength = builder.mLength;
    // A track distance of zero or less falls back to the full length; for example, trackDistance 0
    // with length 12.5 stores 12.5.
    this.mTrackDistance = builder.mTrackDistance <= 0 ? builder.mLength : builder.mTrackDistance;
    this.mDuration = builder.mDuration;
    this.mMinAltitude = builder.mMinAltitude;
    this.mMaxAltitude = builder.mMaxAltitude;
    this.mMaxSpeed = builder.mMaxSpeed;
    this.mAverageSpeed = builder.mAverageSpeed;
    this.mMovingTime = builder.mMovingTime;
    this.mCutStartTime = builder.mCutStartTime;
    this.mCutEndTime = builder.mCutEndTime;
    // The map is copied, so later set calls on the builder do not reach this instance; an empty
    // map is stored as null.
    this.mAdditionalFields = (builder.mAdditionalFields == null || builder.mAdditionalFields.isEmpty()) ?
        null : new HashMap<>(builder.mAdditionalFields);
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Returns a builder preloaded with every value, extra keys included, for making a changed copy.
   */
  public Builder newBuilder()
  {
    return new Builder(this);
  }

  /**
   * Computes the statistics from the segments of the given TourPath. Values that are not computed are taken from
   * the previous summary, if there is one.
   */
  static TourPathSummary from(TourPath tourPath, TourPathSummary previousSummary)
  {
    double ascent = 0;
    double descent = 0;
    double trackLength = 0;
    double totalLength = 0;
    int pauseSegmentCount = 0;
    double trackDuration = 0;
    Double maxSpeed = null;
    Double minAltitude = null;
    Double maxAltitude = null;
    List<Double> averageSpeeds = new ArrayList<>();
    List<Double> movingTimes = new ArrayList<>();

    // Every segment counts toward the length and the duration; pause segments stop there.
    for (Segment segment : tourPath.getSegments()) {

      double length = segment.getLength();
      totalLength += length;

      trackDuration += segment.getDuration();

      // A segment whose meta is null is treated as a normal segment.
      if (segment.getMeta() != null && segment.getMeta().isPauseSegment()) {
        pauseSegmentCount++;
        continue; // Ignore more statistics
      }

      trackLength += segment.getLength();

      ascent += segment.getAscent();
      descent += segment.getDescent();

      // Each extreme starts as null and takes the first non-null segment value, so segments
      // without data do not pull the result toward zero.
      Double segmentMinAltitude = segment.getMinAltitude();
      if (segmentMinAltitude != null) {
        minAltitude = minAltitude == null ?
            segmentMinAltitude :
            Math.min(segmentMinAltitude, minAltitude);
      }

      Double segmentMaxAltitude = segment.getMaxAltitude();
      if (segmentMaxAltitude != null) {
        maxAltitude = maxAltitude == null ?
            segmentMaxAltitude :
            Math.max(segmentMaxAltitude, maxAltitude);
      }

      Double segmentMaxSpeed = segment.getMaxSpeed();
      if (segmentMaxSpeed != null) {
        maxSpeed = maxSpeed == null ?
            segmentMaxSpeed :
            Math.max(segmentMaxSpeed, maxSpeed);
      }

      // Speeds and moving times are gathered per segment so that the code afterwards can tell
      // whether every non-pause segment supplied one.
      Double segmentAverageSpeed = segment.getAverageSpeed();
      if (segmentAverageSpeed != null) {
        averageSpeeds.add(segmentAverageSpeed);
      }

      Double movingTime = segment.getMovingTime();
      if (movingTime != null) {
        movingTimes.add(movingTime);
      }
    }

    // Plain mean of the segment speeds, only if every (non pause) segment has one
    Double trackAverageSpeed = null;
    // For example, 5 segments with 1 pause give 4; if only 3 of them reported a speed, the average
    // stays null. With no non-pause segments the division below is 0/0, which is NaN, and
    // getAverageSpeed reports that as null.
    int realSegments = tourPath.getSegments().size() - pauseSegmentCount;
    if (averageSpeeds.size() == realSegments) {
      double sumOfAverageSpeeds = 0d;
      for (Double averageSpeed : averageSpeeds) {
        sumOfAverageSpeeds += averageSpeed;
      }
      // Each segment weighs the same whatever its length; for example, speeds of 10 and 20 give
      // 15.
      trackAverageSpeed = sumOfAverageSpeeds / (double) averageSpeeds.size();
    }

    // Moving time is only correct if there is one entry for each (non pause) segment
    Double movingTime = null;
    // With no non-pause segments both counts are zero, so the moving time becomes 0 rather than
    // null.
    if (movingTimes.size() == realSegments) {
      movingTime = 0d;
      for (Double segmentMovingTime : movingTimes) {
        movingTime += segmentMovingTime;
      }
    }

    // The previous summary contains additional fields, so we start with it
    Builder builder = previousSummary != null ?
        previousSummary.newBuilder() : TourPathSummary.builder();

    // Update all computed properties
    builder.ascent(ascent)
        .descent(descent)
        .length(totalLength)
        .trackDistance(trackLength)
        .duration(trackDuration)
        .minAltitude(minAltitude)
        .maxAltitude(maxAltitude)
        .maxSpeed(maxSpeed)
        .movingTime(movingTime)
        .averageSpeed(trackAverageSpeed);

    // build applies the track distance fallback, so a path made only of pause segments ends with a
    // trackDistance equal to its length.
    return builder.build();
  }

  @SuppressWarnings("UnusedReturnValue")
  public static final class Builder
  {
    private double mAscent;
    private double mDescent;
    private double mLength;
    private double mTrackDistance;
    private double mDuration;
    private Double mMinAltitude;
    private Double mMaxAltitude;
    private Double mMaxSpeed;
    private Double mAverageSpeed;
    private Double mMovingTime;
    private Long mCutStartTime;
    private Long mCutEndTime;

    protected Map<String, Object> mAdditionalFields;

    public Builder()
    {
    }

    /**
     * Copies all fields, including the extra-key map, so the copy can be changed without touching
     * the summary.
     */
    public Builder(TourPathSummary summary)
    {
      this.mAscent = summary.mAscent;
      this.mDescent = summary.mDescent;
      this.mLength = summary.mLength;
      this.mTrackDistance = summary.mTrackDistance;
      this.mDuration = summary.mDuration;
      this.mMinAltitude = summary.mMinAltitude;
      this.mMaxAltitude = summary.mMaxAltitude;
      this.mMaxSpeed = summary.mMaxSpeed;
      this.mAverageSpeed = summary.mAverageSpeed;
      this.mMovingTime = summary.mMovingTime;
      this.mCutStartTime = summary.mCutStartTime;
      this.mCutEndTime = summary.mCutEndTime;

      this.mAdditionalFields = (summary.mAdditionalFields == null || summary.mAdditionalFields.isEmpty()) ?
          null : new HashMap<>(summary.mAdditionalFields);
    }

    @JsonProperty("ascent")
    public Builder ascent(double ascent)
    {
      this.mAscent = ascent;
      return this;
    }

    @JsonProperty("descent")
    public Builder descent(double descent)
    {
      this.mDescent = descent;
      return this;
    }

    @JsonProperty("length")
    public Builder length(double length)
    {
      this.mLength = length;
      return this;
    }

    @JsonProperty("trackDistance")
    public Builder trackDistance(double trackDistance)
    {
      this.mTrackDistance = trackDistance;
      return this;
    }

    @JsonProperty("duration")
    public Builder duration(double duration)
    {
      this.mDuration = duration;
      return this;
    }

    @JsonProperty("minAltitude")
    public Builder minAltitude(Double minAltitude)
    {
      this.mMinAltitude = minAltitude;
      return this;
    }

    @JsonProperty("maxAltitude")
    public Builder maxAltitude(Double maxAltitude)
    {
      this.mMaxAltitude = maxAltitude;
      return this;
    }

    @JsonProperty("maxSpeed")
    public Builder maxSpeed(Double maxSpeed)
    {
      this.mMaxSpeed = maxSpeed;
      return this;
    }

    @JsonProperty("averageSpeed")
    public Builder averageSpeed(Double averageSpeed)
    {
      this.mAverageSpeed = averageSpeed;
      return this;
    }

    @JsonProperty("movingTime")
    public Builder movingTime(Double movingTime)
    {
      this.mMovingTime = movingTime;
      return this;
    }

    @JsonProperty("cutStartTime")
    public Builder cutStartTime(Long time) {
      this.mCutStartTime = time;
      return this;
    }

    @JsonProperty("cutEndTime")
    public Builder cutEndTime(Long time) {
      this.mCutEndTime = time;
      return this;
    }

    /**
     * A null value deletes the key instead of storing it, so a JSON null for an unknown property
     * leaves no entry; the map is created on first use.
     */
    @JsonAnySetter
    public Builder set(String key, Object value)
    {
      if (this.mAdditionalFields == null) {
        this.mAdditionalFields = new HashMap<>();
      }

      if (value == null) {
        this.mAdditionalFields.remove(key);
      }
      else {
        this.mAdditionalFields.put(key, value);
      }

      return this;
    }

    /**
     * Can be called more than once; each call produces a separate summary with its own copy of the
     * extra keys.
     */
    public TourPathSummary build()
    {
      return new TourPathSummary(this);
    }
  }
}
