/*
 * Parcels a ConditionsRepositoryQuery by wrapping it. The write and read hooks both use
 * RepositoryQueryParcels, so the fields land and are read back in the same fixed order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class ConditionsRepositoryQueryWrapper extends BaseParcelableWrapper<ConditionsRepositoryQuery> {

    public ConditionsRepositoryQueryWrapper(ConditionsRepositoryQuery value) {
        super(value);
    }

    private ConditionsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Conditions queries have no type-specific state, so the shared writer covers the whole value.
     */
    @Override
    protected void writeParcel(ConditionsRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * Starts from ConditionsRepositoryQuery.builder(), lets the shared reader apply the stored
     * settings, then builds.
     */
    @Override
    protected ConditionsRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(ConditionsRepositoryQuery.builder(), in).build();
    }

    /**
     * Used by Android to recreate the wrapper from a Parcel or to allocate arrays of it; the array
     * slots start null.
     */
    public static final Parcelable.Creator<ConditionsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ConditionsRepositoryQueryWrapper>() {
        @Override
        public ConditionsRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new ConditionsRepositoryQueryWrapper(source);
        }

        @Override
        public ConditionsRepositoryQueryWrapper[] newArray(int size) {
            return new ConditionsRepositoryQueryWrapper[size];
        }
    };
}
