/*
 * Writes a WebcamSnippet to a Parcel as strings, one nested wrapper per sub-object and a typed
 * array of tags, and rebuilds it in the same order. Each sub-object is delegated to its own
 * wrapper, so the layout of those pieces lives in the other wrapper classes and this class only
 * fixes the sequence. The id and localId travel as plain strings taken from the snippet's generic
 * get accessor.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class WebcamSnippetWrapper extends BaseParcelableWrapper<WebcamSnippet> {

    public static final Parcelable.Creator<WebcamSnippetWrapper> CREATOR = new Parcelable.Creator<WebcamSnippetWrapper>() {
        public WebcamSnippetWrapper createFromParcel(Parcel in) {
            return new WebcamSnippetWrapper(in);
        }

        public WebcamSnippetWrapper[] newArray(int size) {
            return new WebcamSnippetWrapper[size];
        }
    };

    WebcamSnippetWrapper(WebcamSnippet value) {
        super(value);
    }

    private WebcamSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(WebcamSnippet value, Parcel dest, int flags) {
        // Both keys are read by name and cast. A value stored under "id" or "localId" that is
        // neither a String nor null throws ClassCastException here.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        // writeParcelable records the wrapper's class name before its data. This is why the reader
        // passes a class loader that can resolve each wrapper class.
        dest.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        dest.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        // The tag list must be non-null. Each Tag is wrapped in a TagWrapper so the whole list can
        // go out as one typed array, whose length is written before the elements. An empty list
        // becomes a zero-length array.
        TagWrapper[] arr = new TagWrapper[value.getProperties().size()];
        for (int i = 0, size = arr.length; i < size; i++) {
            arr[i] = new TagWrapper(value.getProperties().get(i));
        }
        dest.writeTypedArray(arr, flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        dest.writeString(value.getTeaserText());
    }

    @Override
    protected WebcamSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        // createTypedArray reads the length first and rebuilds each element with
        // TagWrapper.CREATOR. The array is then converted back to a List of Tag.
        List<Tag> properties = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = in.readString();
        // localId has no dedicated builder method, so it goes in through set under the same key
        // the writer read it from. The nested wrappers are unwrapped with value().
        return WebcamSnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .category(category.value())
            .point(point.value())
            .primaryImage(primaryImage.value())
            .meta(meta.value())
            .primaryRegion(primaryRegion.value())
            .communityInfo(communityInfo.value())
            .properties(properties)
            .i18n(i18n.value())
            .teaserText(teaserText)
            .build();
    }
}
