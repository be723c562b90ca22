/*
 * Parcels an OpenTimes as its text and open flag and rebuilds it with the builder, reading both in
 * the write order.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for the OpenTimes of an ooi.
 */
class OpenTimesWrapper extends BaseParcelableWrapper<OpenTimes> {

    public static final Parcelable.Creator<OpenTimesWrapper> CREATOR = new Parcelable.Creator<OpenTimesWrapper>() {
        @Override
        public OpenTimesWrapper createFromParcel(Parcel in) {
            return new OpenTimesWrapper(in);
        }

        @Override
        public OpenTimesWrapper[] newArray(int size) {
            return new OpenTimesWrapper[size];
        }
    };

    OpenTimesWrapper(OpenTimes value) {
        super(value);
    }

    private OpenTimesWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OpenTimes value, Parcel dest, int flags) {
        // A null text is written and read back as null by writeString and readString.
        dest.writeString(value.getText());
        // The flag is stored as an int, 1 for open and 0 otherwise, and any non-zero int reads
        // back as open.
        dest.writeInt(value.isOpen() ? 1 : 0);
    }

    @Override
    protected OpenTimes readParcel(Parcel in) {
        return OpenTimes.builder().text(in.readString()).isOpen(in.readInt() != 0).build();
    }
}
