/*
 * Wraps a StarredBasketsRepositoryQuery for Android parcelling. Both the write and read hooks rely
 * entirely on RepositoryQueryParcels, because starred-basket queries carry only the shared
 * settings; this wrapper only chooses the concrete builder used on the way back in.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class StarredBasketsRepositoryQueryWrapper extends BaseParcelableWrapper<StarredBasketsRepositoryQuery> {

    public StarredBasketsRepositoryQueryWrapper(StarredBasketsRepositoryQuery value) {
        super(value);
    }

    private StarredBasketsRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Writes the count, paging, sync-state, id, flag and filter fields through the shared helper,
     * and nothing else.
     */
    @Override
    protected void writeParcel(StarredBasketsRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * The shared reader fills the starred-baskets builder in the writer's order and returns it
     * with its concrete type, so build() gives the right query class.
     */
    @Override
    protected StarredBasketsRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(StarredBasketsRepositoryQuery.builder(), in).build();
    }

    /**
     * This is the static creator Android requires; createFromParcel routes the parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<StarredBasketsRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<StarredBasketsRepositoryQueryWrapper>() {
        @Override
        public StarredBasketsRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new StarredBasketsRepositoryQueryWrapper(source);
        }

        @Override
        public StarredBasketsRepositoryQueryWrapper[] newArray(int size) {
            return new StarredBasketsRepositoryQueryWrapper[size];
        }
    };
}
