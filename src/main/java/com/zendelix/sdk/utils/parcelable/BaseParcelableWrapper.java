package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the Parcelable wrappers that pass SDK objects (which are not Parcelable) through Bundles
 * and Intents. A subclass writes and reads the fields of its value; a null value is written as a
 * marker only, so nested wrappers may hold null.
 *
 * @param <T> the wrapped type
 */
public abstract class BaseParcelableWrapper<T> implements Parcelable {

    private final T mValue;

    protected BaseParcelableWrapper(T value) {
        mValue = value;
    }

    protected BaseParcelableWrapper(Parcel in) {
        mValue = in.readInt() != 0 ? readParcel(in) : null;
    }

    /**
     * The wrapped value, or null.
     */
    public T value() {
        return mValue;
    }

    protected abstract void writeParcel(T value, Parcel dest, int flags);

    protected abstract T readParcel(Parcel in);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValue != null ? 1 : 0);
        if (mValue != null) {
            writeParcel(mValue, dest, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
