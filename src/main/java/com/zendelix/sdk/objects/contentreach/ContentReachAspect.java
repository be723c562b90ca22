package com.zendelix.sdk.objects.contentreach;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * One counted view of content (e.g. a teaser or a detail page shown), or of the app (installed,
 * started ...), as sent to the content reach tracking. Aggregated aspects carry their count.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentReachAspect implements Validatable {

    private final String mAspect;
    private final int mCount;
    private final OoiType mType;
    private final String mId;
    private final String mTimestamp;

    /**
     * @param count how often the aspect was counted; a negative count stands for one single event
     *              and is not sent
     */
    public ContentReachAspect(String aspect, int count, OoiType type, String id, String timestamp) {
        mAspect = aspect;
        mCount = count;
        mType = type;
        mId = id;
        mTimestamp = timestamp;
    }

    /**
     * The aspect's name, e.g. "teaser", "page" or "appStarted".
     */
    @JsonProperty("name")
    public String getName() {
        return mAspect;
    }

    @JsonProperty("count")
    public Integer getCount() {
        return mCount >= 0 ? mCount : null;
    }

    @JsonProperty("type")
    public OoiType getType() {
        return mType;
    }

    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    /**
     * When the aspect was counted (ISO 8601).
     */
    @JsonProperty("timestamp")
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * An aspect needs its name and time, and an id only together with a type.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return mAspect != null && !mAspect.isEmpty() && mTimestamp != null && ((mId == null) == (mType == null));
    }
}
