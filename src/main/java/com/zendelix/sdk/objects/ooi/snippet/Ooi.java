/*
 * Holds the fields that every ooi snippet type shares, together with the self-typed builder that
 * fills them. A concrete builder collects values through chained setters, and each setter returns
 * the concrete builder via self(). Its build() passes the builder to a subclass constructor, which
 * chains up to the Ooi constructor that reads the builder's fields once into final fields.
 * newBuilder() goes the other way: it seeds a builder from an existing ooi, so a changed copy can
 * be built without touching the original's fields. The @JsonProperty setters let Jackson fill the
 * same builder from JSON.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * Abstract base of every ooi snippet (and, through the snippets, of every verbose ooi). It holds
 * the fields all content types share; the subclasses add their own and pick the JSON "type".
 */
public abstract class Ooi extends IdObject implements OoiSnippet {

    /**
     * Set by the no-argument constructor of each type's base builder. It can be replaced through
     * type(...) or the JSON "type" property, and isValid treats null as invalid.
     */
    private final OoiType mType;
    private final String mTitle;
    private final Category mCategory;
    private final ApiLocation mPoint;
    private final IdObject mPrimaryImage;
    private final RelatedRegion mPrimaryRegion;
    private final CommunityInfo mCommunityInfo;
    private final I18n mI18n;
    private final Meta mMeta;

    @Override
    public OoiType getType() {
        return mType;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Category getCategory() {
        return mCategory;
    }

    @Override
    public ApiLocation getPoint() {
        return mPoint;
    }

    @Override
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    @Override
    public RelatedRegion getPrimaryRegion() {
        return mPrimaryRegion;
    }

    @Override
    public CommunityInfo getCommunityInfo() {
        return mCommunityInfo;
    }

    @Override
    public I18n getI18n() {
        return mI18n;
    }

    @Override
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * An ooi needs an id and a known type; the transport drops objects that fail this check.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        // Both the id from IdObject and the type must be non-null. For example, a builder that
        // never got an id yields false, and so does an explicit type(null).
        return getId() != null && mType != null;
    }

    /**
     * Returns a builder holding the values of this ooi, of the concrete type's builder class.
     */
    @Override
    public abstract OoiBaseBuilder<?, ? extends Ooi> newBuilder();

    /**
     * IdObject takes its part first, then each shared field is copied from the builder. The
     * builder's private fields are reachable here because the builder is nested in this class.
     * Later changes to the builder do not reach this object's fields.
     */
    protected Ooi(OoiBaseBuilder<?, ?> builder) {
        super(builder);
        mType = builder.mType;
        mTitle = builder.mTitle;
        mCategory = builder.mCategory;
        mPoint = builder.mPoint;
        mPrimaryImage = builder.mPrimaryImage;
        mPrimaryRegion = builder.mPrimaryRegion;
        mCommunityInfo = builder.mCommunityInfo;
        mI18n = builder.mI18n;
        mMeta = builder.mMeta;
    }

    /**
     * Self-typed builder of the shared fields: T is the concrete builder, V the object it builds.
     */
    public abstract static class OoiBaseBuilder<T extends OoiBaseBuilder<T, V>, V extends Ooi>
            extends IdObject.BaseBuilder<T, V> implements OoiSnippetBuilder<T, V> {

        /**
         * Mutable mirrors of the ooi's fields. They stay null until set, and the Ooi constructor
         * copies them as they stand when build() runs.
         */
        private OoiType mType;
        private String mTitle;
        private Category mCategory;
        private ApiLocation mPoint;
        private IdObject mPrimaryImage;
        private RelatedRegion mPrimaryRegion;
        private CommunityInfo mCommunityInfo;
        private I18n mI18n;
        private Meta mMeta;

        protected OoiBaseBuilder() {
        }

        /**
         * Seeds a builder from an existing ooi, including its type, so newBuilder() plus a few
         * setters and build() yields a modified copy. Field references are shared, not
         * deep-copied.
         */
        protected OoiBaseBuilder(Ooi ooi) {
            super(ooi);
            mType = ooi.mType;
            mTitle = ooi.mTitle;
            mCategory = ooi.mCategory;
            mPoint = ooi.mPoint;
            mPrimaryImage = ooi.mPrimaryImage;
            mPrimaryRegion = ooi.mPrimaryRegion;
            mCommunityInfo = ooi.mCommunityInfo;
            mI18n = ooi.mI18n;
            mMeta = ooi.mMeta;
        }

        /**
         * Like every setter here, it stores the value and returns self(), the concrete builder, so
         * calls chain without casts. Null is accepted and stored as is.
         */
        @Override
        @JsonProperty("type")
        public T type(OoiType value) {
            mType = value;
            return self();
        }

        @Override
        @JsonProperty("title")
        public T title(String value) {
            mTitle = value;
            return self();
        }

        @Override
        @JsonProperty("category")
        public T category(Category value) {
            mCategory = value;
            return self();
        }

        @Override
        @JsonProperty("point")
        public T point(ApiLocation value) {
            mPoint = value;
            return self();
        }

        @Override
        @JsonProperty("primaryImage")
        public T primaryImage(IdObject value) {
            mPrimaryImage = value;
            return self();
        }

        @Override
        @JsonProperty("primaryRegion")
        public T primaryRegion(RelatedRegion value) {
            mPrimaryRegion = value;
            return self();
        }

        @Override
        @JsonProperty("communityInfo")
        public T communityInfo(CommunityInfo value) {
            mCommunityInfo = value;
            return self();
        }

        @Override
        @JsonProperty("i18n")
        public T i18n(I18n value) {
            mI18n = value;
            return self();
        }

        @Override
        @JsonProperty("meta")
        public T meta(Meta value) {
            mMeta = value;
            return self();
        }
    }
}
