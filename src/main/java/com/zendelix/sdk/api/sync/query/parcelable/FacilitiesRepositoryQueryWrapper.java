/*
 * Wraps a FacilitiesRepositoryQuery so it can be written to and restored from an Android Parcel.
 * The work is delegated to RepositoryQueryParcels, because the query adds nothing to the shared
 * fields.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class FacilitiesRepositoryQueryWrapper extends BaseParcelableWrapper<FacilitiesRepositoryQuery> {

    public FacilitiesRepositoryQueryWrapper(FacilitiesRepositoryQuery value) {
        super(value);
    }

    private FacilitiesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * The shared writer fixes the byte layout that readParcel expects, so the two hooks must stay
     * in step.
     */
    @Override
    protected void writeParcel(FacilitiesRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * A new facilities builder receives the shared settings from the parcel, and build() returns
     * the restored query.
     */
    @Override
    protected FacilitiesRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(FacilitiesRepositoryQuery.builder(), in).build();
    }

    /**
     * This is the static creator Android requires; createFromParcel hands the parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<FacilitiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<FacilitiesRepositoryQueryWrapper>() {
        @Override
        public FacilitiesRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new FacilitiesRepositoryQueryWrapper(source);
        }

        @Override
        public FacilitiesRepositoryQueryWrapper[] newArray(int size) {
            return new FacilitiesRepositoryQueryWrapper[size];
        }
    };
}
