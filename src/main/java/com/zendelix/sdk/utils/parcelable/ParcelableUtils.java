package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the Parcelable wrappers.
 */
public final class ParcelableUtils {

    private ParcelableUtils() {
    }

    /**
     * The values of the wrappers, in their order; null for a null array.
     */
    public static <T> List<T> asList(BaseParcelableWrapper<T>[] wrappers) {
        if (wrappers == null) {
            return null;
        }
        List<T> values = new ArrayList<>(wrappers.length);
        for (BaseParcelableWrapper<T> wrapper : wrappers) {
            values.add(wrapper != null ? wrapper.value() : null);
        }
        return values;
    }

    /**
     * Writes an SDK object as its JSON, for objects that keep properties without a field of their
     * own (an {@link com.zendelix.sdk.objects.IdObject} and its subclasses).
     */
    public static void writeJson(Object value, Parcel dest) {
        try {
            dest.writeString(ObjectMappers.getSharedMapper().writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot parcel " + value.getClass().getName(), e);
        }
    }

    /**
     * Reads an object written by {@link #writeJson}.
     */
    public static <T> T readJson(Parcel in, Class<T> type) {
        try {
            return ObjectMappers.getSharedMapper().readValue(in.readString(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot read " + type.getName() + " from a parcel", e);
        }
    }
}
