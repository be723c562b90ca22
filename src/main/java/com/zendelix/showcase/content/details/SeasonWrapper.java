/*
 * Lets a Season travel in a Parcel by storing each month's state as its enum ordinal, January
 * through December. The readParcel and writeParcel overrides delegate to readSeason and
 * writeSeason. CREATOR rebuilds instances through the private Parcel constructor. The parcel holds
 * only twelve unlabeled ints, so both methods depend on the same month order and on Season.State
 * keeping its constant order.
 */
package com.zendelix.showcase.content.details;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class SeasonWrapper extends BaseParcelableWrapper {

    /**
     * CREATOR is the static field Android looks up to rebuild a Parcelable; createFromParcel and
     * newArray just forward to the two helper methods below.
     */
    public static final Parcelable.Creator<SeasonWrapper> CREATOR = new Parcelable.Creator<SeasonWrapper>() {
        @Override
        public SeasonWrapper createFromParcel(Parcel source) {
            return createWrapper(source);
        }

        @Override
        public SeasonWrapper[] newArray(int size) {
            return createArray(size);
        }

        public SeasonWrapper createWrapper(Parcel source) {
            return new SeasonWrapper(source);
        }

        public SeasonWrapper[] createArray(int size) {
            return new SeasonWrapper[size];
        }
    };

    @Override
    protected Object readParcel(Parcel source) {
        return readSeason(source);
    }

    @Override
    protected void writeParcel(Object object, Parcel dest, int flags) {
        // The cast assumes the object is a Season; any other type throws ClassCastException here.
        writeSeason((Season) object, dest, flags);
    }

    public SeasonWrapper(Season season) {
        super(season);
    }

    private SeasonWrapper(Parcel parcel) {
        super(parcel);
    }

    protected void writeSeason(Season season, Parcel out, int flags) {
        // Ordinals are written in calendar order and readSeason reads them back in exactly this
        // order. A null month throws NullPointerException on ordinal(). Reordering or inserting
        // Season.State constants shifts the ordinals, so parcels written earlier would decode to
        // different states.
        out.writeInt(season.getJanuary().ordinal());
        out.writeInt(season.getFebruary().ordinal());
        out.writeInt(season.getMarch().ordinal());
        out.writeInt(season.getApril().ordinal());
        out.writeInt(season.getMay().ordinal());
        out.writeInt(season.getJune().ordinal());
        out.writeInt(season.getJuly().ordinal());
        out.writeInt(season.getAugust().ordinal());
        out.writeInt(season.getSeptember().ordinal());
        out.writeInt(season.getOctober().ordinal());
        out.writeInt(season.getNovember().ordinal());
        out.writeInt(season.getDecember().ordinal());
    }

    protected Season readSeason(Parcel in) {
        // Each int is mapped back through values(): ordinal 2 becomes the third State constant. An
        // int outside the range of values() throws ArrayIndexOutOfBoundsException.
        Season.State january = Season.State.values()[in.readInt()];
        Season.State february = Season.State.values()[in.readInt()];
        Season.State march = Season.State.values()[in.readInt()];
        Season.State april = Season.State.values()[in.readInt()];
        Season.State may = Season.State.values()[in.readInt()];
        Season.State june = Season.State.values()[in.readInt()];
        Season.State july = Season.State.values()[in.readInt()];
        Season.State august = Season.State.values()[in.readInt()];
        Season.State september = Season.State.values()[in.readInt()];
        Season.State october = Season.State.values()[in.readInt()];
        Season.State november = Season.State.values()[in.readInt()];
        Season.State december = Season.State.values()[in.readInt()];

        // The months go into the builder in the same order they were read, so each state lands on
        // the month it was written from.
        return Season.builder()
          .january(january)
          .february(february)
          .march(march)
          .april(april)
          .may(may)
          .june(june)
          .july(july)
          .august(august)
          .september(september)
          .october(october)
          .november(november)
          .december(december)
          .build();
    }
}
