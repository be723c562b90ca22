/*
 * Lets a PurchasesRepositoryQuery be written to and restored from an Android Parcel. writeParcel
 * and readParcel both use RepositoryQueryParcels, so the parcel layout is the same shared layout
 * that every non-tour wrapper uses.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class PurchasesRepositoryQueryWrapper extends BaseParcelableWrapper<PurchasesRepositoryQuery> {

    public PurchasesRepositoryQueryWrapper(PurchasesRepositoryQuery value) {
        super(value);
    }

    private PurchasesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * The flags argument is passed through unchanged to the shared writer, which forwards it to
     * the nested filter parcelable.
     */
    @Override
    protected void writeParcel(PurchasesRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * Restores the query by filling PurchasesRepositoryQuery.builder() from the parcel and calling
     * build().
     */
    @Override
    protected PurchasesRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(PurchasesRepositoryQuery.builder(), in).build();
    }

    /**
     * Android reads this static field to recreate the wrapper; newArray gives typed arrays whose
     * slots start null.
     */
    public static final Parcelable.Creator<PurchasesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<PurchasesRepositoryQueryWrapper>() {
        @Override
        public PurchasesRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new PurchasesRepositoryQueryWrapper(source);
        }

        @Override
        public PurchasesRepositoryQueryWrapper[] newArray(int size) {
            return new PurchasesRepositoryQueryWrapper[size];
        }
    };
}
