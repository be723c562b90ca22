/*
 * Parcels an I18n as its language string only and rebuilds it with the builder from that string.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcelable wrapper for the I18n (text language) of an ooi.
 */
class I18nWrapper extends BaseParcelableWrapper<I18n> {

    public static final Parcelable.Creator<I18nWrapper> CREATOR = new Parcelable.Creator<I18nWrapper>() {
        @Override
        public I18nWrapper createFromParcel(Parcel in) {
            return new I18nWrapper(in);
        }

        @Override
        public I18nWrapper[] newArray(int size) {
            return new I18nWrapper[size];
        }
    };

    I18nWrapper(I18n value) {
        super(value);
    }

    private I18nWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(I18n value, Parcel dest, int flags) {
        // writeString accepts null, and readString then returns null, so an I18n with no language
        // comes back with a null language.
        dest.writeString(value.getLanguage());
    }

    @Override
    protected I18n readParcel(Parcel in) {
        // The rebuilt value holds only what is set here, the language.
        return I18n.builder().language(in.readString()).build();
    }
}
