/*
 * Wraps a BuddyBeaconRepositoryQuery so it can cross Android process or component boundaries in a
 * Parcel. Writing and reading both delegate to RepositoryQueryParcels, because this query type has
 * only the shared fields.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class BuddyBeaconRepositoryQueryWrapper extends BaseParcelableWrapper<BuddyBeaconRepositoryQuery> {

    public BuddyBeaconRepositoryQueryWrapper(BuddyBeaconRepositoryQuery value) {
        super(value);
    }

    private BuddyBeaconRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Only the shared fields are written, so readParcel must read nothing more than the shared
     * reader consumes.
     */
    @Override
    protected void writeParcel(BuddyBeaconRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * A fresh builder from BuddyBeaconRepositoryQuery.builder() is filled by the shared reader,
     * and build() produces the concrete query.
     */
    @Override
    protected BuddyBeaconRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(BuddyBeaconRepositoryQuery.builder(), in).build();
    }

    /**
     * This is the entry point Android uses to unparcel the wrapper; newArray supplies typed arrays
     * whose slots start null.
     */
    public static final Parcelable.Creator<BuddyBeaconRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<BuddyBeaconRepositoryQueryWrapper>() {
        @Override
        public BuddyBeaconRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new BuddyBeaconRepositoryQueryWrapper(source);
        }

        @Override
        public BuddyBeaconRepositoryQueryWrapper[] newArray(int size) {
            return new BuddyBeaconRepositoryQueryWrapper[size];
        }
    };
}
