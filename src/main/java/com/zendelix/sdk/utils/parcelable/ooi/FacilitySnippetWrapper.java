/*
 * Parcels a FacilitySnippet by writing its plain fields directly and wrapping each nested object
 * in its own parcelable wrapper. writeParcel emits fourteen entries in a fixed order, and
 * readParcel must read them back in exactly that order and with the same types before handing them
 * to FacilitySnippet.builder(). The id and localId are taken through the snippet's generic get
 * lookup and restored through id() and set("localId").
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class FacilitySnippetWrapper extends BaseParcelableWrapper<FacilitySnippet> {

    public static final Parcelable.Creator<FacilitySnippetWrapper> CREATOR = new Parcelable.Creator<FacilitySnippetWrapper>() {
        @Override
        public FacilitySnippetWrapper createFromParcel(Parcel in) {
            return new FacilitySnippetWrapper(in);
        }

        @Override
        public FacilitySnippetWrapper[] newArray(int size) {
            return new FacilitySnippetWrapper[size];
        }
    };

    FacilitySnippetWrapper(FacilitySnippet value) {
        super(value);
    }

    private FacilitySnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(FacilitySnippet value, Parcel out, int flags) {
        // The casts expect the stored id and localId to be strings; a value of any other type
        // throws ClassCastException here.
        final String id = (String) value.get("id");
        final String localId = (String) value.get("localId");

        out.writeString(id);
        out.writeString(localId);
        out.writeString(value.getTitle());
        // Each nested value is written as a wrapper object, so the parcel also records the
        // wrapper's class name, which readParcel resolves with a class loader.
        out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        out.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        out.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        out.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        out.writeString(value.getDayOfInspection());
        out.writeString(value.getLocationNumber());
        // The flag is stored as one byte, 1 for true and 0 for false, and readParcel treats any
        // non-zero byte as true.
        out.writeByte((byte) (value.hasOpenTasks() ? 1 : 0));
        out.writeDouble(value.getNotificationDistance());
    }

    @Override
    protected FacilitySnippet readParcel(Parcel in) {
        final String id = in.readString();
        final String localId = in.readString();
        final String title = in.readString();
        // Passing the wrapper class's own loader lets readParcelable find the class named in the
        // parcel; the wrapped value is taken out later with value().
        final CategoryWrapper categoryWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
        final ApiLocationWrapper apiLocationWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        final IdObjectWrapper idObjectWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        final MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
        final RelatedRegionWrapper relatedRegionWrapper = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        final CommunityInfoWrapper communityInfoWrapper = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        final I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
        final String dayOfInspection = in.readString();
        final String locationNumber = in.readString();
        final boolean hasOpenTasks = in.readByte() != 0;
        final double notificationDistance = in.readDouble();

        // Builder call order is free, unlike the read order above, which must mirror writeParcel
        // slot for slot.
        return FacilitySnippet.builder()
            .id(id)
            .set("localId", localId)
            .title(title)
            .category(categoryWrapper.value())
            .point(apiLocationWrapper.value())
            .primaryImage(idObjectWrapper.value())
            .meta(metaWrapper.value())
            .primaryRegion(relatedRegionWrapper.value())
            .communityInfo(communityInfoWrapper.value())
            .i18n(i18nWrapper.value())
            .dayOfInspection(dayOfInspection)
            .locationNumber(locationNumber)
            .hasOpenTasks(hasOpenTasks)
            .notificationDistance(notificationDistance)
            .build();
    }

}
