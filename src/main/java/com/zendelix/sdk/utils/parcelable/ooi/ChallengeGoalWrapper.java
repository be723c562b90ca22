/*
 * Carries a ChallengeGoal through an Android Parcel by flattening its five optional numbers into
 * fixed primitive slots. The wrapper is built either around a value or around a parcel.
 * writeParcel and readParcel override the base class hooks, and CREATOR lets Android rebuild the
 * wrapper. Both methods must keep the same order and types, four doubles with one int in third
 * place, or every later value is read from the wrong bytes.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ChallengeGoal;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ChallengeGoalWrapper extends BaseParcelableWrapper<ChallengeGoal> {

    public static final Parcelable.Creator<ChallengeGoalWrapper> CREATOR = new Parcelable.Creator<ChallengeGoalWrapper>() {
        @Override
        public ChallengeGoalWrapper createFromParcel(Parcel in) {
            return new ChallengeGoalWrapper(in);
        }

        @Override
        public ChallengeGoalWrapper[] newArray(int size) {
            return new ChallengeGoalWrapper[size];
        }
    };

    ChallengeGoalWrapper(ChallengeGoal value) {
        super(value);
    }

    private ChallengeGoalWrapper(Parcel in) {
        super(in);
    }

    // Missing values are written as -1 and read back as null
    @Override
    protected void writeParcel(ChallengeGoal value, Parcel out, int flags) {
        out.writeDouble(value.getDistance() != null ? value.getDistance() : -1.0);
        out.writeDouble(value.getTime() != null ? value.getTime() : -1.0);
        // Track count is the only int slot, so readParcel must use readInt at this same position.
        out.writeInt(value.getTrackCount() != null ? value.getTrackCount() : -1);
        out.writeDouble(value.getElevationGain() != null ? value.getElevationGain() : -1.0);
        out.writeDouble(value.getPoiCollector() != null ? value.getPoiCollector() : -1.0);
    }

    @Override
    protected ChallengeGoal readParcel(Parcel in) {
        final double distance = in.readDouble();
        final double time = in.readDouble();
        final int trackCount = in.readInt();
        final double elevationGain = in.readDouble();
        final double poiCollector = in.readDouble();

        // Only values at or above zero are kept. For example, a null time is written as -1.0, read
        // back as -1.0, fails the >= 0 test and becomes null, while a stored 0.0 stays 0.0.
        return ChallengeGoal.builder()
            .distance(distance >= 0 ? distance : null)
            .time(time >= 0 ? time : null)
            .trackCount(trackCount >= 0 ? trackCount : null)
            .elevationGain(elevationGain >= 0 ? elevationGain : null)
            .poiCollector(poiCollector >= 0 ? poiCollector : null)
            .build();
    }

}
