/*
 * Wraps a TracksRepositoryQuery for transport in an Android Parcel. RepositoryQueryParcels does
 * the writing and reading, because track queries have no fields beyond the shared ones.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class TracksRepositoryQueryWrapper extends BaseParcelableWrapper<TracksRepositoryQuery> {

    public TracksRepositoryQueryWrapper(TracksRepositoryQuery value) {
        super(value);
    }

    private TracksRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Writes only the shared fields, whose order readParcel must mirror.
     */
    @Override
    protected void writeParcel(TracksRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * A fresh tracks builder is filled from the parcel and built into the concrete query.
     */
    @Override
    protected TracksRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(TracksRepositoryQuery.builder(), in).build();
    }

    /**
     * This is the static creator Android requires to unparcel the wrapper; newArray returns typed
     * arrays whose slots start null.
     */
    public static final Parcelable.Creator<TracksRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TracksRepositoryQueryWrapper>() {
        @Override
        public TracksRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new TracksRepositoryQueryWrapper(source);
        }

        @Override
        public TracksRepositoryQueryWrapper[] newArray(int size) {
            return new TracksRepositoryQueryWrapper[size];
        }
    };
}
