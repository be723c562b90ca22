/*
 * Parcels a GastronomySnippet. Plain fields go straight into the parcel, nested objects go through
 * their own wrappers, and the list of Tag properties travels as a typed array of TagWrapper.
 * readParcel must mirror writeParcel slot for slot, after which the values are handed to
 * GastronomySnippet.builder(). The id and localId are read through the snippet's generic get
 * lookup and restored with id() and set("localId").
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class GastronomySnippetWrapper extends BaseParcelableWrapper<GastronomySnippet> {

    public static final Parcelable.Creator<GastronomySnippetWrapper> CREATOR = new Parcelable.Creator<GastronomySnippetWrapper>() {
        @Override
        public GastronomySnippetWrapper createFromParcel(Parcel in) {
            return new GastronomySnippetWrapper(in);
        }

        @Override
        public GastronomySnippetWrapper[] newArray(int size) {
            return new GastronomySnippetWrapper[size];
        }
    };

    GastronomySnippetWrapper(GastronomySnippet value) {
        super(value);
    }

    private GastronomySnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(GastronomySnippet value, Parcel out, int flags) {
        // Both casts expect string values under these keys; any other stored type throws
        // ClassCastException.
        final String id = (String) value.get("id");
        final String localId = (String) value.get("localId");

        out.writeString(id);
        out.writeString(localId);
        out.writeString(value.getTitle());
        out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        out.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        out.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        // Notification distance sits between the community info and the properties in the parcel,
        // so readParcel reads it at that point even though the builder sets it last.
        out.writeDouble(value.getNotificationDistance());

        // Each Tag is wrapped so it can be written as a parcelable. With no properties the array
        // has length 0, and an empty array is read back.
        TagWrapper[] propertyWrappers = new TagWrapper[value.getProperties().size()];
        for (int i = 0; i < propertyWrappers.length; i++) {
            propertyWrappers[i] = new TagWrapper(value.getProperties().get(i));
        }
        // writeTypedArray stores the length and each element's data but not its class name, which
        // is why readParcel rebuilds the elements through TagWrapper.CREATOR instead of a class
        // loader.
        out.writeTypedArray(propertyWrappers, flags);

        out.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        out.writeString(value.getTeaserText());
        // Open times are the last slot; a field added anywhere in this method needs a matching
        // read at the same position in readParcel.
        out.writeParcelable(new OpenTimesWrapper(value.getOpenTimes()), flags);
    }

    @Override
    protected GastronomySnippet readParcel(Parcel in) {
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        final CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
        final ApiLocationWrapper apiLocationWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        final IdObjectWrapper idObjectWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        final MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
        final RelatedRegionWrapper relatedRegionWrapper = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        final CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        final double notificationDistance = in.readDouble();

        // Must sit right after the notification distance to line up with the typed array written
        // in writeParcel.
        TagWrapper[] propertyWrappers = in.createTypedArray(TagWrapper.CREATOR);
        // Converts the wrapper array back into the List<Tag> that the builder's properties call
        // takes.
        List<Tag> properties = ParcelableUtils.asList(propertyWrappers);

        final I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
        final String teaserText = in.readString();
        final OpenTimesWrapper openTimesWrapper = in.readParcelable(OpenTimesWrapper.class.getClassLoader());

        // The builder's call order is free; only the read order above has to match the write
        // order.
        return GastronomySnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .category(categoryWrapper.value())
            .point(apiLocationWrapper.value())
            .primaryImage(idObjectWrapper.value())
            .meta(metaWrapper.value())
            .primaryRegion(relatedRegionWrapper.value())
            .communityInfo(communityInfoWrapper.value())
            .properties(properties)
            .i18n(i18nWrapper.value())
            .teaserText(teaserText)
            .openTimes(openTimesWrapper.value())
            .notificationDistance(notificationDistance)
            .build();
    }

}
