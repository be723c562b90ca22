/*
 * Makes a BasketsRepositoryQuery parcelable on Android by wrapping it. writeParcel sends the
 * shared query fields through RepositoryQueryParcels, and readParcel rebuilds a query with the
 * same settings from a fresh builder, reading the fields in the same order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class BasketsRepositoryQueryWrapper extends BaseParcelableWrapper<BasketsRepositoryQuery> {

    public BasketsRepositoryQueryWrapper(BasketsRepositoryQuery value) {
        super(value);
    }

    private BasketsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(BasketsRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * Baskets queries carry no extra fields, so the shared reader followed by build() restores the
     * whole query.
     */
    @Override
    protected BasketsRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(BasketsRepositoryQuery.builder(), in).build();
    }

    /**
     * Android looks up this static CREATOR field to recreate wrappers from a Parcel.
     * createFromParcel goes through the private Parcel constructor.
     */
    public static final Parcelable.Creator<BasketsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<BasketsRepositoryQueryWrapper>() {
        @Override
        public BasketsRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new BasketsRepositoryQueryWrapper(source);
        }

        @Override
        public BasketsRepositoryQueryWrapper[] newArray(int size) {
            return new BasketsRepositoryQueryWrapper[size];
        }
    };
}
