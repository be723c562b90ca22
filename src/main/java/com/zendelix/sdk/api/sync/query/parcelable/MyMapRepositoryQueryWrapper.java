/*
 * Makes a MyMapRepositoryQuery parcelable by wrapping it. Serialization is delegated to
 * RepositoryQueryParcels in both directions, because this query type adds no fields of its own.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class MyMapRepositoryQueryWrapper extends BaseParcelableWrapper<MyMapRepositoryQuery> {

    public MyMapRepositoryQueryWrapper(MyMapRepositoryQuery value) {
        super(value);
    }

    private MyMapRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Writes the shared settings only, in the order the shared reader consumes them.
     */
    @Override
    protected void writeParcel(MyMapRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * The shared reader returns the MyMap builder it was given, so build() produces the concrete
     * query directly.
     */
    @Override
    protected MyMapRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(MyMapRepositoryQuery.builder(), in).build();
    }

    /**
     * Android requires this static creator to rebuild the wrapper from a Parcel.
     */
    public static final Parcelable.Creator<MyMapRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<MyMapRepositoryQueryWrapper>() {
        @Override
        public MyMapRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new MyMapRepositoryQueryWrapper(source);
        }

        @Override
        public MyMapRepositoryQueryWrapper[] newArray(int size) {
            return new MyMapRepositoryQueryWrapper[size];
        }
    };
}
