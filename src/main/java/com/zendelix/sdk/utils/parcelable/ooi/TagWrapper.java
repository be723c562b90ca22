/*
 * Carries a Tag across an Android Parcel by writing it as JSON through ParcelableUtils and reading
 * it back as a Tag. The public constructor wraps a value to be written. CREATOR rebuilds a wrapper
 * through the private Parcel constructor, which hands the parcel to the base class.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

/**
 * Parcelable wrapper for a Tag, parcelled as its JSON (an IdObject keeps further properties).
 */
class TagWrapper extends BaseParcelableWrapper<Tag> {

    /**
     * Android finds this field by its exact name CREATOR to unparcel TagWrapper instances.
     */
    public static final Parcelable.Creator<TagWrapper> CREATOR = new Parcelable.Creator<TagWrapper>() {
        @Override
        public TagWrapper createFromParcel(Parcel in) {
            return new TagWrapper(in);
        }

        @Override
        public TagWrapper[] newArray(int size) {
            return new TagWrapper[size];
        }
    };

    TagWrapper(Tag value) {
        super(value);
    }

    private TagWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Tag value, Parcel dest, int flags) {
        ParcelableUtils.writeJson(value, dest);
    }

    @Override
    protected Tag readParcel(Parcel in) {
        // Must read exactly the JSON that writeParcel wrote, or the parcel's read position goes
        // wrong.
        return ParcelableUtils.readJson(in, Tag.class);
    }
}
