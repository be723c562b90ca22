/*
 * Immutable holder of an ooi's optional free-text entries, filled from JSON through its nested
 * Builder. Jackson creates a Builder with the public no-argument constructor, calls the setter
 * whose @JsonProperty names each key it reads, then build(), which passes the builder to the
 * private constructor that copies every field across. A key the input lacks leaves its field null,
 * so every getter may return null. newBuilder() runs the other way, seeding a Builder from an
 * existing instance so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The texts of an ooi; which keys are set depends on its type.
 */
@JsonDeserialize(builder = Texts.Builder.class)
public class Texts {

    /**
     * All thirty-nine fields are final and set only in the private constructor, so a built Texts
     * never changes; each is one JSON key's string or null.
     */
    private final String mShort;
    private final String mLong;
    private final String mAboutMe;
    private final String mAdditionalInformation;
    private final String mAvalancheDanger;
    private final String mBusinessHours;
    private final String mCrestDescription;
    private final String mDestination;
    private final String mDirections;
    private final String mEquipment;
    private final String mFee;
    private final String mGettingThere;
    private final String mGroundDescription;
    private final String mHeadline;
    private final String mHighlights;
    private final String mKeyDesc;
    private final String mLocationDescription;
    private final String mMenuTitle;
    private final String mNordicText;
    private final String mParking;
    private final String mPricing;
    private final String mPrizes;
    private final String mPublicTransit;
    private final String mRecommendedLiterature;
    private final String mRecommendedMaps;
    private final String mRiskDescription;
    private final String mRules;
    private final String mSafetyGuidelines;
    private final String mSeminarDesc;
    private final String mServices;
    private final String mSkiText;
    private final String mSnowpackStructure;
    private final String mStartingPoint;
    private final String mTerms;
    private final String mTip;
    private final String mTrend;
    private final String mWeatherDescription;
    private final String mWelcomeText;
    /**
     * Texts has no equals, hashCode or toString of its own, so two instances holding the same
     * texts are still unequal under equals.
     */
    private final String mWinterRoomDesc;

    /**
     * Pairs with the builder's shortText; getters hand back the stored reference as is, and since
     * String is immutable no caller can alter a Texts through them.
     */
    public String getShort() {
        return mShort;
    }

    /**
     * Nothing links this to getShort: either may be null while the other is set, and neither falls
     * back on the other.
     */
    public String getLong() {
        return mLong;
    }

    public String getAboutMe() {
        return mAboutMe;
    }

    public String getAdditionalInformation() {
        return mAdditionalInformation;
    }

    public String getAvalancheDanger() {
        return mAvalancheDanger;
    }

    public String getBusinessHours() {
        return mBusinessHours;
    }

    public String getCrestDescription() {
        return mCrestDescription;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getDirections() {
        return mDirections;
    }

    public String getEquipment() {
        return mEquipment;
    }

    public String getFee() {
        return mFee;
    }

    public String getGettingThere() {
        return mGettingThere;
    }

    public String getGroundDescription() {
        return mGroundDescription;
    }

    public String getHeadline() {
        return mHeadline;
    }

    public String getHighlights() {
        return mHighlights;
    }

    public String getKeyDesc() {
        return mKeyDesc;
    }

    public String getLocationDescription() {
        return mLocationDescription;
    }

    public String getMenuTitle() {
        return mMenuTitle;
    }

    public String getNordicText() {
        return mNordicText;
    }

    public String getParking() {
        return mParking;
    }

    public String getPricing() {
        return mPricing;
    }

    public String getPrizes() {
        return mPrizes;
    }

    public String getPublicTransit() {
        return mPublicTransit;
    }

    public String getRecommendedLiterature() {
        return mRecommendedLiterature;
    }

    public String getRecommendedMaps() {
        return mRecommendedMaps;
    }

    public String getRiskDescription() {
        return mRiskDescription;
    }

    public String getRules() {
        return mRules;
    }

    public String getSafetyGuidelines() {
        return mSafetyGuidelines;
    }

    public String getSeminarDesc() {
        return mSeminarDesc;
    }

    public String getServices() {
        return mServices;
    }

    public String getSkiText() {
        return mSkiText;
    }

    public String getSnowpackStructure() {
        return mSnowpackStructure;
    }

    public String getStartingPoint() {
        return mStartingPoint;
    }

    public String getTerms() {
        return mTerms;
    }

    public String getTip() {
        return mTip;
    }

    public String getTrend() {
        return mTrend;
    }

    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    public String getWelcomeText() {
        return mWelcomeText;
    }

    /**
     * Each getter has exactly one builder setter for the same field, so every readable text is
     * also settable from JSON or code, and the other way round.
     */
    public String getWinterRoomDesc() {
        return mWinterRoomDesc;
    }

    /**
     * Copies each builder field into its final counterpart. A text added to the builder but not
     * assigned here would be accepted from JSON and then dropped, leaving its getter always null.
     */
    private Texts(Builder builder) {
        // Plain reference copies: setter calls made on the same builder after build() change only
        // the builder, so a Texts already built keeps its values.
        mShort = builder.mShort;
        mLong = builder.mLong;
        mAboutMe = builder.mAboutMe;
        mAdditionalInformation = builder.mAdditionalInformation;
        mAvalancheDanger = builder.mAvalancheDanger;
        mBusinessHours = builder.mBusinessHours;
        mCrestDescription = builder.mCrestDescription;
        mDestination = builder.mDestination;
        mDirections = builder.mDirections;
        mEquipment = builder.mEquipment;
        mFee = builder.mFee;
        mGettingThere = builder.mGettingThere;
        mGroundDescription = builder.mGroundDescription;
        mHeadline = builder.mHeadline;
        mHighlights = builder.mHighlights;
        mKeyDesc = builder.mKeyDesc;
        mLocationDescription = builder.mLocationDescription;
        mMenuTitle = builder.mMenuTitle;
        mNordicText = builder.mNordicText;
        mParking = builder.mParking;
        mPricing = builder.mPricing;
        mPrizes = builder.mPrizes;
        mPublicTransit = builder.mPublicTransit;
        mRecommendedLiterature = builder.mRecommendedLiterature;
        mRecommendedMaps = builder.mRecommendedMaps;
        mRiskDescription = builder.mRiskDescription;
        mRules = builder.mRules;
        mSafetyGuidelines = builder.mSafetyGuidelines;
        mSeminarDesc = builder.mSeminarDesc;
        mServices = builder.mServices;
        mSkiText = builder.mSkiText;
        mSnowpackStructure = builder.mSnowpackStructure;
        mStartingPoint = builder.mStartingPoint;
        mTerms = builder.mTerms;
        mTip = builder.mTip;
        mTrend = builder.mTrend;
        mWeatherDescription = builder.mWeatherDescription;
        mWelcomeText = builder.mWelcomeText;
        // The order of these assignments carries no meaning, but there must be exactly one per
        // field declared above.
        mWinterRoomDesc = builder.mWinterRoomDesc;
    }

    /**
     * Starts an empty builder; building it at once yields a Texts whose every getter returns null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Seeds a builder with all of this instance's texts, so texts.newBuilder().tip("X").build()
     * gives a copy that differs only in tip while this Texts stays unchanged.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Mutable staging area with no locking; one builder filled from several threads at once needs
     * outside synchronization.
     */
    public static final class Builder {

        /**
         * Fields mirror those of Texts one to one and start null, which is what a built Texts
         * reports for any text never set.
         */
        private String mShort;
        private String mLong;
        private String mAboutMe;
        private String mAdditionalInformation;
        private String mAvalancheDanger;
        private String mBusinessHours;
        private String mCrestDescription;
        private String mDestination;
        private String mDirections;
        private String mEquipment;
        private String mFee;
        private String mGettingThere;
        private String mGroundDescription;
        private String mHeadline;
        private String mHighlights;
        private String mKeyDesc;
        private String mLocationDescription;
        private String mMenuTitle;
        private String mNordicText;
        private String mParking;
        private String mPricing;
        private String mPrizes;
        private String mPublicTransit;
        private String mRecommendedLiterature;
        private String mRecommendedMaps;
        private String mRiskDescription;
        private String mRules;
        private String mSafetyGuidelines;
        private String mSeminarDesc;
        private String mServices;
        private String mSkiText;
        private String mSnowpackStructure;
        private String mStartingPoint;
        private String mTerms;
        private String mTip;
        private String mTrend;
        private String mWeatherDescription;
        private String mWelcomeText;
        /**
         * The builder has no validation step either, and build() never rejects an empty or partly
         * filled builder.
         */
        private String mWinterRoomDesc;

        public Builder() {
        }

        /**
         * Copies all thirty-nine values across; a field left out here would silently become null
         * in every copy made through newBuilder(), even though the source had it.
         */
        public Builder(Texts value) {
            // Reading value's fields means value must not be null; newBuilder() always passes
            // this, so that path cannot hit a null.
            mShort = value.mShort;
            mLong = value.mLong;
            mAboutMe = value.mAboutMe;
            mAdditionalInformation = value.mAdditionalInformation;
            mAvalancheDanger = value.mAvalancheDanger;
            mBusinessHours = value.mBusinessHours;
            mCrestDescription = value.mCrestDescription;
            mDestination = value.mDestination;
            mDirections = value.mDirections;
            mEquipment = value.mEquipment;
            mFee = value.mFee;
            mGettingThere = value.mGettingThere;
            mGroundDescription = value.mGroundDescription;
            mHeadline = value.mHeadline;
            mHighlights = value.mHighlights;
            mKeyDesc = value.mKeyDesc;
            mLocationDescription = value.mLocationDescription;
            mMenuTitle = value.mMenuTitle;
            mNordicText = value.mNordicText;
            mParking = value.mParking;
            mPricing = value.mPricing;
            mPrizes = value.mPrizes;
            mPublicTransit = value.mPublicTransit;
            mRecommendedLiterature = value.mRecommendedLiterature;
            mRecommendedMaps = value.mRecommendedMaps;
            mRiskDescription = value.mRiskDescription;
            mRules = value.mRules;
            mSafetyGuidelines = value.mSafetyGuidelines;
            mSeminarDesc = value.mSeminarDesc;
            mServices = value.mServices;
            mSkiText = value.mSkiText;
            mSnowpackStructure = value.mSnowpackStructure;
            mStartingPoint = value.mStartingPoint;
            mTerms = value.mTerms;
            mTip = value.mTip;
            mTrend = value.mTrend;
            mWeatherDescription = value.mWeatherDescription;
            mWelcomeText = value.mWelcomeText;
            mWinterRoomDesc = value.mWinterRoomDesc;
        }

        @JsonProperty("short")
        public Builder shortText(String value) {
            mShort = value;
            return this;
        }

        /**
         * Same reason as shortText: long is reserved, so longText carries the "long" key.
         */
        @JsonProperty("long")
        public Builder longText(String value) {
            mLong = value;
            return this;
        }

        /**
         * Like every setter here, stores its argument without any check and returns this for
         * chaining; passing null clears a value seeded by newBuilder.
         */
        @JsonProperty("aboutMe")
        public Builder aboutMe(String value) {
            mAboutMe = value;
            return this;
        }

        /**
         * Calling a setter twice keeps only the last value, and setter order does not matter since
         * each writes only its own field.
         */
        @JsonProperty("additionalInformation")
        public Builder additionalInformation(String value) {
            mAdditionalInformation = value;
            return this;
        }

        /**
         * Values are kept exactly as given, with no trimming, escaping or length limit, so
         * whatever markup or whitespace the source sends reaches callers unchanged.
         */
        @JsonProperty("avalancheDanger")
        public Builder avalancheDanger(String value) {
            mAvalancheDanger = value;
            return this;
        }

        @JsonProperty("businessHours")
        public Builder businessHours(String value) {
            mBusinessHours = value;
            return this;
        }

        @JsonProperty("crestDescription")
        public Builder crestDescription(String value) {
            mCrestDescription = value;
            return this;
        }

        @JsonProperty("destination")
        public Builder destination(String value) {
            mDestination = value;
            return this;
        }

        @JsonProperty("directions")
        public Builder directions(String value) {
            mDirections = value;
            return this;
        }

        @JsonProperty("equipment")
        public Builder equipment(String value) {
            mEquipment = value;
            return this;
        }

        @JsonProperty("fee")
        public Builder fee(String value) {
            mFee = value;
            return this;
        }

        @JsonProperty("gettingThere")
        public Builder gettingThere(String value) {
            mGettingThere = value;
            return this;
        }

        @JsonProperty("groundDescription")
        public Builder groundDescription(String value) {
            mGroundDescription = value;
            return this;
        }

        @JsonProperty("headline")
        public Builder headline(String value) {
            mHeadline = value;
            return this;
        }

        @JsonProperty("highlights")
        public Builder highlights(String value) {
            mHighlights = value;
            return this;
        }

        /**
         * Builder method names match their JSON keys exactly, apart from shortText and longText,
         * so a key can be found here by its name.
         */
        @JsonProperty("keyDesc")
        public Builder keyDesc(String value) {
            mKeyDesc = value;
            return this;
        }

        @JsonProperty("locationDescription")
        public Builder locationDescription(String value) {
            mLocationDescription = value;
            return this;
        }

        /**
         * The returned builder is this same object, not a copy, so a chain of calls keeps filling
         * one builder.
         */
        @JsonProperty("menuTitle")
        public Builder menuTitle(String value) {
            mMenuTitle = value;
            return this;
        }

        @JsonProperty("nordicText")
        public Builder nordicText(String value) {
            mNordicText = value;
            return this;
        }

        @JsonProperty("parking")
        public Builder parking(String value) {
            mParking = value;
            return this;
        }

        @JsonProperty("pricing")
        public Builder pricing(String value) {
            mPricing = value;
            return this;
        }

        @JsonProperty("prizes")
        public Builder prizes(String value) {
            mPrizes = value;
            return this;
        }

        @JsonProperty("publicTransit")
        public Builder publicTransit(String value) {
            mPublicTransit = value;
            return this;
        }

        @JsonProperty("recommendedLiterature")
        public Builder recommendedLiterature(String value) {
            mRecommendedLiterature = value;
            return this;
        }

        @JsonProperty("recommendedMaps")
        public Builder recommendedMaps(String value) {
            mRecommendedMaps = value;
            return this;
        }

        @JsonProperty("riskDescription")
        public Builder riskDescription(String value) {
            mRiskDescription = value;
            return this;
        }

        @JsonProperty("rules")
        public Builder rules(String value) {
            mRules = value;
            return this;
        }

        @JsonProperty("safetyGuidelines")
        public Builder safetyGuidelines(String value) {
            mSafetyGuidelines = value;
            return this;
        }

        @JsonProperty("seminarDesc")
        public Builder seminarDesc(String value) {
            mSeminarDesc = value;
            return this;
        }

        @JsonProperty("services")
        public Builder services(String value) {
            mServices = value;
            return this;
        }

        @JsonProperty("skiText")
        public Builder skiText(String value) {
            mSkiText = value;
            return this;
        }

        @JsonProperty("snowpackStructure")
        public Builder snowpackStructure(String value) {
            mSnowpackStructure = value;
            return this;
        }

        @JsonProperty("startingPoint")
        public Builder startingPoint(String value) {
            mStartingPoint = value;
            return this;
        }

        @JsonProperty("terms")
        public Builder terms(String value) {
            mTerms = value;
            return this;
        }

        @JsonProperty("tip")
        public Builder tip(String value) {
            mTip = value;
            return this;
        }

        @JsonProperty("trend")
        public Builder trend(String value) {
            mTrend = value;
            return this;
        }

        @JsonProperty("weatherDescription")
        public Builder weatherDescription(String value) {
            mWeatherDescription = value;
            return this;
        }

        /**
         * An empty string is stored as an empty string, distinct from null; callers that treat a
         * blank text as missing must test for both.
         */
        @JsonProperty("welcomeText")
        public Builder welcomeText(String value) {
            mWelcomeText = value;
            return this;
        }

        /**
         * Adding a new text means a final field, a getter, a constructor assignment, a builder
         * field, a copy-constructor line and an annotated setter like this one.
         */
        @JsonProperty("winterRoomDesc")
        public Builder winterRoomDesc(String value) {
            mWinterRoomDesc = value;
            return this;
        }

        /**
         * Example: input {"short":"A","tip":"B"} makes Jackson call shortText("A") and tip("B"),
         * then build(); getShort() gives "A", getTip() gives "B", and the other thirty-seven
         * getters give null.
         */
        public Texts build() {
            // build() can be called again on the same builder, each call returning a separate
            // Texts made from the builder's state at that moment.
            return new Texts(this);
        }
    }
}
