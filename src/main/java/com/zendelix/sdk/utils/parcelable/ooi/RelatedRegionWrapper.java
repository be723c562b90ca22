/*
 * Parcels a RelatedRegion as JSON from the shared object mapper and parses it back into a
 * RelatedRegion; the base wrapper writes a marker int first, so a null region needs no string.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

/**
 * Parcelable wrapper for a RelatedRegion, parcelled as its JSON (an IdObject keeps further properties).
 */
class RelatedRegionWrapper extends BaseParcelableWrapper<RelatedRegion> {

    public static final Parcelable.Creator<RelatedRegionWrapper> CREATOR = new Parcelable.Creator<RelatedRegionWrapper>() {
        @Override
        public RelatedRegionWrapper createFromParcel(Parcel in) {
            return new RelatedRegionWrapper(in);
        }

        @Override
        public RelatedRegionWrapper[] newArray(int size) {
            return new RelatedRegionWrapper[size];
        }
    };

    RelatedRegionWrapper(RelatedRegion value) {
        super(value);
    }

    private RelatedRegionWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(RelatedRegion value, Parcel dest, int flags) {
        // A serialisation failure surfaces as IllegalArgumentException naming the value's class.
        ParcelableUtils.writeJson(value, dest);
    }

    @Override
    protected RelatedRegion readParcel(Parcel in) {
        // Reads the single string written above; a parse failure surfaces as IllegalStateException
        // naming RelatedRegion.
        return ParcelableUtils.readJson(in, RelatedRegion.class);
    }
}
