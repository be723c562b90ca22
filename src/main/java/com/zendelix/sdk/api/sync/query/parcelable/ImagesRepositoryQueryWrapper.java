/*
 * Wraps an ImagesRepositoryQuery for transport in an Android Parcel. The shared
 * RepositoryQueryParcels helper writes and reads every field, because image queries add none.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class ImagesRepositoryQueryWrapper extends BaseParcelableWrapper<ImagesRepositoryQuery> {

    public ImagesRepositoryQueryWrapper(ImagesRepositoryQuery value) {
        super(value);
    }

    private ImagesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Delegates to the shared writer, whose field order readParcel depends on.
     */
    @Override
    protected void writeParcel(ImagesRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * A fresh images builder is filled from the parcel in the writer's order, then built.
     */
    @Override
    protected ImagesRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(ImagesRepositoryQuery.builder(), in).build();
    }

    /**
     * The static creator through which Android recreates the wrapper or allocates an array of it;
     * the array slots start null.
     */
    public static final Parcelable.Creator<ImagesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ImagesRepositoryQueryWrapper>() {
        @Override
        public ImagesRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new ImagesRepositoryQueryWrapper(source);
        }

        @Override
        public ImagesRepositoryQueryWrapper[] newArray(int size) {
            return new ImagesRepositoryQueryWrapper[size];
        }
    };
}
