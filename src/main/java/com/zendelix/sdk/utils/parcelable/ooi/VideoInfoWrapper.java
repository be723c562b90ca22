package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.VideoInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for VideoInfo; the id and the duration are written and read by position, so
 * the order must match in both methods.
 */
class VideoInfoWrapper extends BaseParcelableWrapper<VideoInfo> {

    public static final Parcelable.Creator<VideoInfoWrapper> CREATOR = new Parcelable.Creator<VideoInfoWrapper>() {
        public VideoInfoWrapper createFromParcel(Parcel in) {
            return new VideoInfoWrapper(in);
        }

        public VideoInfoWrapper[] newArray(int size) {
            return new VideoInfoWrapper[size];
        }
    };

    /**
     * Wraps an existing VideoInfo for writing into a Parcel.
     */
    VideoInfoWrapper(VideoInfo value) {
        super(value);
    }

    private VideoInfoWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(VideoInfo value, Parcel dest, int flags) {
        // The YouTube id comes first and the duration second; readParcel relies on that order.
        dest.writeString(value.getYoutubeId());
        dest.writeValue(value.getDuration());
    }

    @Override
    protected VideoInfo readParcel(Parcel in) {
        // Either value may be null: writeString and writeValue accept null and read it back.
        String youtubeId = in.readString();
        Integer duration = (Integer) in.readValue(Integer.class.getClassLoader());
        return VideoInfo.builder()
            .youtubeId(youtubeId)
            .duration(duration)
            .build();
    }
}
