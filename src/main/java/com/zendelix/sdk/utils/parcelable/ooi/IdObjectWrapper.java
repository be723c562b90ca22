/*
 * Parcels an IdObject as JSON through ParcelableUtils, reading it back as the base IdObject class;
 * the base wrapper writes the null marker before the string.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

/**
 * Parcelable wrapper for an IdObject (an image reference, ...), parcelled as its JSON so that its further properties are kept.
 */
class IdObjectWrapper extends BaseParcelableWrapper<IdObject> {

    public static final Parcelable.Creator<IdObjectWrapper> CREATOR = new Parcelable.Creator<IdObjectWrapper>() {
        @Override
        public IdObjectWrapper createFromParcel(Parcel in) {
            return new IdObjectWrapper(in);
        }

        @Override
        public IdObjectWrapper[] newArray(int size) {
            return new IdObjectWrapper[size];
        }
    };

    IdObjectWrapper(IdObject value) {
        super(value);
    }

    private IdObjectWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(IdObject value, Parcel dest, int flags) {
        // Serialising through the shared mapper keeps whatever properties it writes for the
        // object; a mapper failure throws IllegalArgumentException.
        ParcelableUtils.writeJson(value, dest);
    }

    @Override
    protected IdObject readParcel(Parcel in) {
        // The declared class passed here is IdObject, so the mapper builds that type from the
        // string.
        return ParcelableUtils.readJson(in, IdObject.class);
    }
}
