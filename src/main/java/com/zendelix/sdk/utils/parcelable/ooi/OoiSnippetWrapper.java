/*
 * Public wrapper that parcels an OoiSnippet as JSON and reads it back through the shared mapper,
 * so a caller can put snippets into Bundles and Intents and get them back with value(); arrays of
 * it can be turned into lists with ParcelableUtils.asList.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

/**
 * Parcelable wrapper for any ooi snippet, parcelled as its JSON; its "type" picks the snippet class when read back.
 */
public class OoiSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    public static final Parcelable.Creator<OoiSnippetWrapper> CREATOR = new Parcelable.Creator<OoiSnippetWrapper>() {
        @Override
        public OoiSnippetWrapper createFromParcel(Parcel in) {
            return new OoiSnippetWrapper(in);
        }

        @Override
        public OoiSnippetWrapper[] newArray(int size) {
            return new OoiSnippetWrapper[size];
        }
    };

    public OoiSnippetWrapper(OoiSnippet value) {
        super(value);
    }

    private OoiSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OoiSnippet value, Parcel dest, int flags) {
        ParcelableUtils.writeJson(value, dest);
    }

    @Override
    protected OoiSnippet readParcel(Parcel in) {
        // Reading targets OoiSnippet.class; a JSON string the mapper cannot parse ends in
        // IllegalStateException.
        return ParcelableUtils.readJson(in, OoiSnippet.class);
    }
}
