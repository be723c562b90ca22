/*
 * Flattens a Texts object into an Android Parcel as a fixed sequence of 38 nullable strings, and
 * rebuilds it from that sequence through the Texts builder. A wrapper is made either around an
 * existing value, for writing, or from a parcel through CREATOR, for reading. The two overrides
 * hold all of the field logic. The fields carry no tags, so the write order and the read order are
 * the only link between a getter and its builder setter.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Package-private, so only code in this package can wrap a Texts directly.
 */
class TextsWrapper extends BaseParcelableWrapper<Texts> {

    /**
     * The platform looks up this public static CREATOR field when it unmarshals a TextsWrapper.
     * createFromParcel must return a wrapper that consumes exactly the strings that writeParcel
     * produced.
     */
    public static final Parcelable.Creator<TextsWrapper> CREATOR = new Parcelable.Creator<TextsWrapper>() {
        public TextsWrapper createFromParcel(Parcel in) {
            return new TextsWrapper(in);
        }

        // The Parcelable contract requires this method for typed arrays. It returns an array of
        // the requested size whose slots are all null.
        public TextsWrapper[] newArray(int size) {
            return new TextsWrapper[size];
        }
    };

    /**
     * Wraps a value for writing and hands it to the base class unchanged.
     */
    TextsWrapper(Texts value) {
        super(value);
    }

    /**
     * Private, so reading only happens through CREATOR, which passes the parcel positioned at this
     * wrapper's data.
     */
    private TextsWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Texts value, Parcel dest, int flags) {
        // Writes 38 strings, and each may be null because writeString records null and readString
        // returns it as null. The position of each call is its only identity. For example, if tip
        // were dropped here but kept in readParcel, the local tip would receive the
        // additionalInformation text, each later local would take its successor's text, and rules
        // would take whatever follows in the parcel.
        dest.writeString(value.getShort());
        dest.writeString(value.getLong());
        dest.writeString(value.getDirections());
        dest.writeString(value.getPublicTransit());
        dest.writeString(value.getGettingThere());
        dest.writeString(value.getParking());
        dest.writeString(value.getStartingPoint());
        dest.writeString(value.getSafetyGuidelines());
        dest.writeString(value.getEquipment());
        dest.writeString(value.getTip());
        dest.writeString(value.getAdditionalInformation());
        dest.writeString(value.getDestination());
        dest.writeString(value.getGroundDescription());
        dest.writeString(value.getCrestDescription());
        dest.writeString(value.getBusinessHours());
        dest.writeString(value.getNordicText());
        dest.writeString(value.getSkiText());
        dest.writeString(value.getRecommendedMaps());
        dest.writeString(value.getRecommendedLiterature());
        dest.writeString(value.getAboutMe());
        dest.writeString(value.getKeyDesc());
        dest.writeString(value.getSeminarDesc());
        dest.writeString(value.getWinterRoomDesc());
        dest.writeString(value.getFee());
        dest.writeString(value.getWelcomeText());
        dest.writeString(value.getLocationDescription());
        dest.writeString(value.getPricing());
        dest.writeString(value.getTerms());
        dest.writeString(value.getServices());
        dest.writeString(value.getMenuTitle());
        dest.writeString(value.getWeatherDescription());
        dest.writeString(value.getRiskDescription());
        dest.writeString(value.getHeadline());
        dest.writeString(value.getAvalancheDanger());
        dest.writeString(value.getHighlights());
        dest.writeString(value.getSnowpackStructure());
        dest.writeString(value.getTrend());
        dest.writeString(value.getRules());
    }

    @Override
    protected Texts readParcel(Parcel in) {
        // Reads in exactly the order of writeParcel, so a field that is added or removed must
        // change both methods at the same index. The values go into locals first, which keeps the
        // read order spelled out apart from the order of the builder calls below.
        String aShort = in.readString();
        String aLong = in.readString();
        String directions = in.readString();
        String publicTransit = in.readString();
        String gettingThere = in.readString();
        String parking = in.readString();
        String startingPoint = in.readString();
        String safetyGuidelines = in.readString();
        String equipment = in.readString();
        String tip = in.readString();
        String additionalInformation = in.readString();
        String destination = in.readString();
        String groundDescription = in.readString();
        String crestDescription = in.readString();
        String businessHours = in.readString();
        String nordicText = in.readString();
        String skiText = in.readString();
        String recommendedMaps = in.readString();
        String recommendedLiterature = in.readString();
        String aboutMe = in.readString();
        String keyDesc = in.readString();
        String seminarDesc = in.readString();
        String winterRoomDesc = in.readString();
        String fee = in.readString();
        String welcomeText = in.readString();
        String locationDescription = in.readString();
        String pricing = in.readString();
        String terms = in.readString();
        String services = in.readString();
        String menuTitle = in.readString();
        String weatherDescription = in.readString();
        String riskDescription = in.readString();
        String headline = in.readString();
        String avalancheDanger = in.readString();
        String highlights = in.readString();
        String snowpackStructure = in.readString();
        String trend = in.readString();
        String rules = in.readString();
        // getShort and getLong on the write side pair with shortText and longText here, so a
        // search by name for either field has to cover both spellings.
        return Texts.builder()
            .shortText(aShort)
            .longText(aLong)
            .directions(directions)
            .publicTransit(publicTransit)
            .gettingThere(gettingThere)
            .parking(parking)
            .startingPoint(startingPoint)
            .safetyGuidelines(safetyGuidelines)
            .equipment(equipment)
            .tip(tip)
            .additionalInformation(additionalInformation)
            .destination(destination)
            .groundDescription(groundDescription)
            .crestDescription(crestDescription)
            .businessHours(businessHours)
            .nordicText(nordicText)
            .skiText(skiText)
            .recommendedMaps(recommendedMaps)
            .recommendedLiterature(recommendedLiterature)
            .aboutMe(aboutMe)
            .keyDesc(keyDesc)
            .seminarDesc(seminarDesc)
            .winterRoomDesc(winterRoomDesc)
            .fee(fee)
            .welcomeText(welcomeText)
            .locationDescription(locationDescription)
            .pricing(pricing)
            .terms(terms)
            .services(services)
            .menuTitle(menuTitle)
            .weatherDescription(weatherDescription)
            .riskDescription(riskDescription)
            .headline(headline)
            .avalancheDanger(avalancheDanger)
            .highlights(highlights)
            .snowpackStructure(snowpackStructure)
            .trend(trend)
            .rules(rules)
            .build();
    }
}
