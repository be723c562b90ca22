/*
 * Parcels a BoundingBox as its four corner coordinates, south-west then north-east, and rebuilds
 * it from them; the base class handles a null box with a leading marker int.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class BoundingBoxWrapper extends BaseParcelableWrapper<BoundingBox> {

    public BoundingBoxWrapper(BoundingBox value) {
        super(value);
    }

    private BoundingBoxWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(BoundingBox value, Parcel dest, int flags) {
        // The order here, south-west latitude, south-west longitude, north-east latitude,
        // north-east longitude, is the order in which readParcel passes the values to the
        // constructor.
        dest.writeDouble(value.getSouthWest().getLatitude());
        dest.writeDouble(value.getSouthWest().getLongitude());
        dest.writeDouble(value.getNorthEast().getLatitude());
        dest.writeDouble(value.getNorthEast().getLongitude());
    }

    @Override
    protected BoundingBox readParcel(Parcel in) {
        return new BoundingBox(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    /**
     * A public static CREATOR is what Android needs to unparcel this public wrapper from Bundles
     * and Intents.
     */
    public static final Parcelable.Creator<BoundingBoxWrapper> CREATOR = new Parcelable.Creator<BoundingBoxWrapper>() {
        @Override
        public BoundingBoxWrapper createFromParcel(Parcel source) {
            return new BoundingBoxWrapper(source);
        }

        @Override
        public BoundingBoxWrapper[] newArray(int size) {
            return new BoundingBoxWrapper[size];
        }
    };
}
