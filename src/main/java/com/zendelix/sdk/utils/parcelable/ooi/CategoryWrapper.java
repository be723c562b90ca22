/*
 * Passes a Category through a Parcel as a JSON string made by the shared object mapper, and reads
 * it back as a Category; the base class adds the null marker around it.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

/**
 * Parcelable wrapper for a Category, parcelled as its JSON (an IdObject keeps further properties).
 */
class CategoryWrapper extends BaseParcelableWrapper<Category> {

    public static final Parcelable.Creator<CategoryWrapper> CREATOR = new Parcelable.Creator<CategoryWrapper>() {
        @Override
        public CategoryWrapper createFromParcel(Parcel in) {
            return new CategoryWrapper(in);
        }

        @Override
        public CategoryWrapper[] newArray(int size) {
            return new CategoryWrapper[size];
        }
    };

    CategoryWrapper(Category value) {
        super(value);
    }

    private CategoryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Category value, Parcel dest, int flags) {
        // A Category the mapper cannot serialise throws IllegalArgumentException here rather than
        // writing a partial parcel.
        ParcelableUtils.writeJson(value, dest);
    }

    @Override
    protected Category readParcel(Parcel in) {
        // Must read exactly the one string writeParcel wrote; a parse failure becomes
        // IllegalStateException.
        return ParcelableUtils.readJson(in, Category.class);
    }
}
