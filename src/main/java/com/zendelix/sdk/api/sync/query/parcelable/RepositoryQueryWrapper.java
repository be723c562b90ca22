/*
 * Makes any RepositoryQuery Parcelable by writing a type tag followed by the parcelable wrapper
 * for its concrete query class, and reverses this on read. writeParcel stores the ordinal of the
 * query's Repository.Type, then lets the query dispatch to a RepositoryQueryAction whose overload
 * writes the matching wrapper. readParcel reads the ordinal back, maps it to a Repository.Type and
 * uses a switch to read and unwrap the wrapper class for that type. The two methods must stay in
 * step: the int comes first, and the type each query reports must match the wrapper its overload
 * writes.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQueryAction;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class RepositoryQueryWrapper extends BaseParcelableWrapper<RepositoryQuery> {

    public RepositoryQueryWrapper(RepositoryQuery repositoryQuery) {
        super(repositoryQuery);
    }

    /**
     * Used only by CREATOR to rebuild a wrapper from a parcel.
     */
    private RepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Writes the Repository.Type ordinal first and the concrete wrapper second, and readParcel
     * depends on this order. An ordinal stays valid only while Repository.Type keeps its
     * declaration order, because reading indexes values() by it: a parcel written when TOURS was
     * ordinal 0 is read back as whatever constant is ordinal 0 at read time.
     */
    @Override
    protected void writeParcel(RepositoryQuery value, Parcel dest, int mode) {
        // Remember the repository type for later
        dest.writeInt(value.getType().ordinal());

        // The query picks the overload, so no instanceof chain is needed. Whichever overload apply
        // invokes must write the wrapper that readParcel expects for the type written above;
        // otherwise the cast there fails.
        value.apply(new RepositoryQueryAction() {

            @Override
            public void handle(ToursRepositoryQuery query) {
                // Every overload follows the same pattern. writeParcelable records the wrapper's
                // class name with its contents, which readParcelable later uses to recreate it.
                dest.writeParcelable(new ToursRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(TracksRepositoryQuery query) {
                dest.writeParcelable(new TracksRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(BasketsRepositoryQuery query) {
                dest.writeParcelable(new BasketsRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(CommentsRepositoryQuery query) {
                dest.writeParcelable(new CommentsRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(ConditionsRepositoryQuery query) {
                dest.writeParcelable(new ConditionsRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(PoisRepositoryQuery query) {
                dest.writeParcelable(new PoisRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(GastronomiesRepositoryQuery query) {
                dest.writeParcelable(new GastronomiesRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(FacilitiesRepositoryQuery query) {
                dest.writeParcelable(new FacilitiesRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(TasksRepositoryQuery query) {
                dest.writeParcelable(new TasksRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(PurchasesRepositoryQuery query) {
                dest.writeParcelable(new PurchasesRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(MyMapRepositoryQuery query) {
                dest.writeParcelable(new MyMapRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(StarredBasketsRepositoryQuery query) {
                dest.writeParcelable(new StarredBasketsRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(ImagesRepositoryQuery query) {
                dest.writeParcelable(new ImagesRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(BuddyBeaconRepositoryQuery query) {
                dest.writeParcelable(new BuddyBeaconRepositoryQueryWrapper(query), mode);
            }

            @Override
            public void handle(ChallengesRepositoryQuery query) {
                dest.writeParcelable(new ChallengesRepositoryQueryWrapper(query), mode);
            }

        });
    }

    /**
     * An ordinal out of range for values() throws ArrayIndexOutOfBoundsException, and a type with
     * no case below yields null.
     */
    @Override
    protected RepositoryQuery readParcel(Parcel in) {
        // Read repository type
        Repository.Type repositoryType = Repository.Type.values()[in.readInt()];

        // Switch and cast to the query type we wrote out before
        switch (repositoryType) {
            // Each case passes its wrapper's class loader so readParcelable can load the wrapper
            // class named in the parcel, then unwraps it with value(). The cast assumes the parcel
            // holds the wrapper for this type, and the case order does not need to match the
            // overload order.
            case TOURS:
                return ((ToursRepositoryQueryWrapper)
                        in.readParcelable(ToursRepositoryQueryWrapper.class.getClassLoader())).value();
            case TRACKS:
                return ((TracksRepositoryQueryWrapper)
                        in.readParcelable(TracksRepositoryQueryWrapper.class.getClassLoader())).value();
            case CONDITIONS:
                return ((ConditionsRepositoryQueryWrapper)
                        in.readParcelable(ConditionsRepositoryQueryWrapper.class.getClassLoader())).value();
            case POIS:
                return ((PoisRepositoryQueryWrapper)
                        in.readParcelable(PoisRepositoryQueryWrapper.class.getClassLoader())).value();
            case GASTRONOMIES:
                return ((GastronomiesRepositoryQueryWrapper)
                        in.readParcelable(GastronomiesRepositoryQueryWrapper.class.getClassLoader())).value();
            case BASKETS:
                return ((BasketsRepositoryQueryWrapper)
                        in.readParcelable(BasketsRepositoryQueryWrapper.class.getClassLoader())).value();
            case COMMENTS:
                return ((CommentsRepositoryQueryWrapper)
                        in.readParcelable(CommentsRepositoryQueryWrapper.class.getClassLoader())).value();
            case FACILITIES:
                return ((FacilitiesRepositoryQueryWrapper)
                        in.readParcelable(FacilitiesRepositoryQueryWrapper.class.getClassLoader())).value();
            case PURCHASES:
                return ((PurchasesRepositoryQueryWrapper)
                        in.readParcelable(PurchasesRepositoryQueryWrapper.class.getClassLoader())).value();
            case MY_MAP:
                return ((MyMapRepositoryQueryWrapper)
                        in.readParcelable(MyMapRepositoryQueryWrapper.class.getClassLoader())).value();
            case STARRED_BASKETS:
                return ((StarredBasketsRepositoryQueryWrapper)
                        in.readParcelable(StarredBasketsRepositoryQueryWrapper.class.getClassLoader())).value();
            case TASKS:
                return ((TasksRepositoryQueryWrapper)
                        in.readParcelable(TasksRepositoryQueryWrapper.class.getClassLoader())).value();
            case IMAGES:
                return ((ImagesRepositoryQueryWrapper)
                        in.readParcelable(ImagesRepositoryQueryWrapper.class.getClassLoader())).value();
            case BUDDY_BEACON:
                return ((BuddyBeaconRepositoryQueryWrapper)
                        in.readParcelable(BuddyBeaconRepositoryQueryWrapper.class.getClassLoader())).value();
            case CHALLENGES:
                return ((ChallengesRepositoryQueryWrapper)
                        in.readParcelable(ChallengesRepositoryQueryWrapper.class.getClassLoader())).value();
        }

        // Reached when the type read has no case above, so the caller receives a null query.
        return null;
    }

    /**
     * Android uses this to recreate the wrapper on the receiving side; createFromParcel passes the
     * parcel to the private constructor.
     */
    public static final Parcelable.Creator<RepositoryQueryWrapper> CREATOR = new Parcelable.Creator<RepositoryQueryWrapper>() {
        @Override
        public RepositoryQueryWrapper createFromParcel(Parcel source) {
            return new RepositoryQueryWrapper(source);
        }

        @Override
        public RepositoryQueryWrapper[] newArray(int size) {
            // Only allocates an array of nulls of the requested size, as Parcelable.Creator
            // requires.
            return new RepositoryQueryWrapper[size];
        }
    };

}
