/*
 * Parcels the Meta of an ooi as one JSON string and parses it back as Meta; the null case is
 * handled by the base wrapper's marker int, so no string is written then.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

/**
 * Parcelable wrapper for the Meta of an ooi (author, source, timestamps, workflow...), parcelled as its JSON.
 */
class MetaWrapper extends BaseParcelableWrapper<Meta> {

    public static final Parcelable.Creator<MetaWrapper> CREATOR = new Parcelable.Creator<MetaWrapper>() {
        @Override
        public MetaWrapper createFromParcel(Parcel in) {
            return new MetaWrapper(in);
        }

        @Override
        public MetaWrapper[] newArray(int size) {
            return new MetaWrapper[size];
        }
    };

    MetaWrapper(Meta value) {
        super(value);
    }

    private MetaWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Meta value, Parcel dest, int flags) {
        // Throws IllegalArgumentException if the shared mapper cannot serialise the Meta.
        ParcelableUtils.writeJson(value, dest);
    }

    @Override
    protected Meta readParcel(Parcel in) {
        // Consumes the one string written above; an unparsable string raises IllegalStateException
        // naming Meta.
        return ParcelableUtils.readJson(in, Meta.class);
    }
}
