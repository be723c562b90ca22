/*
 * Parcels the three counts of a CommunityInfo as tagged values so each can be null, and rebuilds
 * it through the builder in the same order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for the CommunityInfo of an ooi; its values may each be null.
 */
class CommunityInfoWrapper extends BaseParcelableWrapper<CommunityInfo> {

    public static final Parcelable.Creator<CommunityInfoWrapper> CREATOR = new Parcelable.Creator<CommunityInfoWrapper>() {
        @Override
        public CommunityInfoWrapper createFromParcel(Parcel in) {
            return new CommunityInfoWrapper(in);
        }

        @Override
        public CommunityInfoWrapper[] newArray(int size) {
            return new CommunityInfoWrapper[size];
        }
    };

    CommunityInfoWrapper(CommunityInfo value) {
        super(value);
    }

    private CommunityInfoWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(CommunityInfo value, Parcel dest, int flags) {
        // writeValue stores a type tag before each value, so a null rating or count is written and
        // read back as null.
        dest.writeValue(value.getRating());
        dest.writeValue(value.getRatingCount());
        dest.writeValue(value.getConditionCount());
    }

    @Override
    protected CommunityInfo readParcel(Parcel in) {
        // Reads must follow the write order: rating, rating count, condition count; the casts to
        // Double, Integer and Integer expect the types writeParcel wrote.
        return CommunityInfo.builder()
            .rating((Double) in.readValue(Double.class.getClassLoader()))
            .ratingCount((Integer) in.readValue(Integer.class.getClassLoader()))
            .conditionCount((Integer) in.readValue(Integer.class.getClassLoader()))
            .build();
    }
}
