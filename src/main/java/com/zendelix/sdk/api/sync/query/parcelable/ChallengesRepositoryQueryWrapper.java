/*
 * Wraps a ChallengesRepositoryQuery for Android parcelling. The wrapper's write and read hooks
 * delegate to RepositoryQueryParcels, which handles the count, paging, sync-state, id, flag and
 * filter fields in a fixed order.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class ChallengesRepositoryQueryWrapper extends BaseParcelableWrapper<ChallengesRepositoryQuery> {

    public ChallengesRepositoryQueryWrapper(ChallengesRepositoryQuery value) {
        super(value);
    }

    private ChallengesRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * The value is written with the same flags Android passes in; the flags are forwarded to the
     * nested filter parcelable.
     */
    @Override
    protected void writeParcel(ChallengesRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * The shared reader returns the challenges builder typed as such, so build() yields a
     * ChallengesRepositoryQuery with no cast.
     */
    @Override
    protected ChallengesRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(ChallengesRepositoryQuery.builder(), in).build();
    }

    /**
     * This is the static creator Android requires for every Parcelable class; it routes parcels to
     * the private constructor.
     */
    public static final Parcelable.Creator<ChallengesRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ChallengesRepositoryQueryWrapper>() {
        @Override
        public ChallengesRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new ChallengesRepositoryQueryWrapper(source);
        }

        @Override
        public ChallengesRepositoryQueryWrapper[] newArray(int size) {
            return new ChallengesRepositoryQueryWrapper[size];
        }
    };
}
