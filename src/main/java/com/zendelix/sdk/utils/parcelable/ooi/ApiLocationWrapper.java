/*
 * Carries an ApiLocation across a Parcel as three doubles, and CREATOR rebuilds it through the
 * base constructor, which reads the null marker first.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for an ApiLocation; an unknown altitude stays NaN.
 */
class ApiLocationWrapper extends BaseParcelableWrapper<ApiLocation> {

    /**
     * Android looks up this public static field by name to unparcel; each entry goes through the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<ApiLocationWrapper> CREATOR = new Parcelable.Creator<ApiLocationWrapper>() {
        @Override
        public ApiLocationWrapper createFromParcel(Parcel in) {
            return new ApiLocationWrapper(in);
        }

        @Override
        public ApiLocationWrapper[] newArray(int size) {
            return new ApiLocationWrapper[size];
        }
    };

    ApiLocationWrapper(ApiLocation value) {
        super(value);
    }

    private ApiLocationWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ApiLocation value, Parcel dest, int flags) {
        dest.writeDouble(value.getLatitude());
        dest.writeDouble(value.getLongitude());
        dest.writeDouble(value.getAltitude());
    }

    @Override
    protected ApiLocation readParcel(Parcel in) {
        // Arguments are evaluated left to right, so the three reads take latitude, longitude and
        // altitude in the order writeParcel wrote them; a NaN altitude is read back unchanged.
        return new ApiLocation(in.readDouble(), in.readDouble(), in.readDouble());
    }
}
