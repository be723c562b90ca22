/*
 * Wraps a PoisRepositoryQuery so it can be placed in an Android Parcel. Both hooks hand the work
 * to RepositoryQueryParcels, which covers all the state this query type has.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class PoisRepositoryQueryWrapper extends BaseParcelableWrapper<PoisRepositoryQuery> {

    public PoisRepositoryQueryWrapper(PoisRepositoryQuery value) {
        super(value);
    }

    private PoisRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Shared fields only; any POI-specific field added later would need writing here and reading
     * in readParcel at the same position.
     */
    @Override
    protected void writeParcel(PoisRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * A new POI builder is filled by the shared reader, then built.
     */
    @Override
    protected PoisRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(PoisRepositoryQuery.builder(), in).build();
    }

    /**
     * This is the static creator Android uses to unparcel the wrapper.
     */
    public static final Parcelable.Creator<PoisRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PoisRepositoryQueryWrapper>() {
        @Override
        public PoisRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new PoisRepositoryQueryWrapper(source);
        }

        @Override
        public PoisRepositoryQueryWrapper[] newArray(int size) {
            return new PoisRepositoryQueryWrapper[size];
        }
    };
}
