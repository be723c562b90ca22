/*
 * Lets a CommentsRepositoryQuery travel inside an Android Parcel. Both directions go through
 * RepositoryQueryParcels, so the layout matches every other wrapper that has only the shared
 * fields.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class CommentsRepositoryQueryWrapper extends BaseParcelableWrapper<CommentsRepositoryQuery> {

    public CommentsRepositoryQueryWrapper(CommentsRepositoryQuery value) {
        super(value);
    }

    private CommentsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Writes the shared query fields and nothing more; adding a comments-specific field here would
     * need a matching read in readParcel, in the same position.
     */
    @Override
    protected void writeParcel(CommentsRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * Rebuilds the query by letting the shared reader fill a new comments builder and then calling
     * build().
     */
    @Override
    protected CommentsRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(CommentsRepositoryQuery.builder(), in).build();
    }

    /**
     * Android resolves this CREATOR by name when it unparcels the wrapper.
     */
    public static final Parcelable.Creator<CommentsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<CommentsRepositoryQueryWrapper>() {
        @Override
        public CommentsRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new CommentsRepositoryQueryWrapper(source);
        }

        @Override
        public CommentsRepositoryQueryWrapper[] newArray(int size) {
            return new CommentsRepositoryQueryWrapper[size];
        }
    };
}
