/*
 * Carries a ChallengeProgress through an Android Parcel as five fixed primitive slots: the
 * completed distance, time, track count, elevation gain and percentage. The wrapper is built
 * either around a value or around a parcel, writeParcel and readParcel override the base class
 * hooks for each direction, and CREATOR lets Android rebuild it. The read side must follow the
 * write order exactly, with the track count as the only int slot.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.ChallengeProgress;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ChallengeProgressWrapper extends BaseParcelableWrapper<ChallengeProgress> {

    /**
     * Android finds this static field by name when unparcelling; createFromParcel hands the parcel
     * to the private constructor.
     */
    public static final Parcelable.Creator<ChallengeProgressWrapper> CREATOR = new Parcelable.Creator<ChallengeProgressWrapper>() {
        @Override
        public ChallengeProgressWrapper createFromParcel(Parcel in) {
            return new ChallengeProgressWrapper(in);
        }

        @Override
        public ChallengeProgressWrapper[] newArray(int size) {
            return new ChallengeProgressWrapper[size];
        }
    };

    ChallengeProgressWrapper(ChallengeProgress value) {
        super(value);
    }

    private ChallengeProgressWrapper(Parcel in) {
        super(in);
    }

    // Missing values are written as -1 and read back as null
    @Override
    protected void writeParcel(ChallengeProgress value, Parcel out, int flags) {
        out.writeDouble(value.getDistanceCompleted() != null ? value.getDistanceCompleted() : -1.0);
        out.writeDouble(value.getTimeCompleted() != null ? value.getTimeCompleted() : -1.0);
        out.writeInt(value.getTrackCountCompleted() != null ? value.getTrackCountCompleted() : -1);
        out.writeDouble(value.getElevationGainCompleted() != null ? value.getElevationGainCompleted() : -1.0);
        out.writeDouble(value.getPercentageCompleted() != null ? value.getPercentageCompleted() : -1.0);
    }

    @Override
    protected ChallengeProgress readParcel(Parcel in) {
        final double distance = in.readDouble();
        final double time = in.readDouble();
        final int trackCount = in.readInt();
        final double elevationGain = in.readDouble();
        final double percentageCompleted = in.readDouble();

        // A slot read as negative becomes null. For example, a null percentage goes out as -1.0
        // and comes back as null, while 0.0 percent is kept because 0 >= 0.
        return ChallengeProgress.builder()
            .distanceCompleted(distance >= 0 ? distance : null)
            .timeCompleted(time >= 0 ? time : null)
            .trackCountCompleted(trackCount >= 0 ? trackCount : null)
            .elevationGainCompleted(elevationGain >= 0 ? elevationGain : null)
            .percentageCompleted(percentageCompleted >= 0 ? percentageCompleted : null)
            .build();
    }

}
