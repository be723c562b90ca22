/*
 * Gives a GastronomiesRepositoryQuery an Android Parcelable form. writeParcel and readParcel both
 * go through RepositoryQueryParcels, so the wrapper itself holds no serialization logic beyond
 * choosing the builder type.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class GastronomiesRepositoryQueryWrapper extends BaseParcelableWrapper<GastronomiesRepositoryQuery> {

    public GastronomiesRepositoryQueryWrapper(GastronomiesRepositoryQuery value) {
        super(value);
    }

    private GastronomiesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Only the fields common to all repository queries are written, because this query type has
     * none of its own.
     */
    @Override
    protected void writeParcel(GastronomiesRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * Reading into GastronomiesRepositoryQuery.builder() keeps the concrete type, so build()
     * returns a gastronomies query rather than a base query.
     */
    @Override
    protected GastronomiesRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(GastronomiesRepositoryQuery.builder(), in).build();
    }

    /**
     * Android finds this field when unparcelling; a missing or renamed CREATOR would stop the
     * wrapper from being read back.
     */
    public static final Parcelable.Creator<GastronomiesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<GastronomiesRepositoryQueryWrapper>() {
        @Override
        public GastronomiesRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new GastronomiesRepositoryQueryWrapper(source);
        }

        @Override
        public GastronomiesRepositoryQueryWrapper[] newArray(int size) {
            return new GastronomiesRepositoryQueryWrapper[size];
        }
    };
}
