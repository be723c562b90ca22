/*
 * Carries the full record of a literature entry: the LiteratureSnippet fields plus images, texts,
 * coordinates, a winter flag, price, shop link, ISBN, labels and a list of IdObject entries.
 * Instances come only from the nested Builder. That builder is either fresh from builder(), which
 * is also how Jackson reads JSON through the @JsonProperty setters, or seeded by newBuilder() from
 * an existing object to build a changed copy. apply routes the object to an OoiDetailedAction, and
 * asSnippet drops back to the snippet form.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Verbose model object for literature (books and maps).
 */
@JsonDeserialize(builder = Literature.Builder.class)
public class Literature extends LiteratureSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final PriceInfo mPriceInfo;
    private final String mShopUrl;
    private final String mIsbn;
    private final Set<Label> mLabels;
    private final List<IdObject> mOois;

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    public String getShopUrl() {
        return mShopUrl;
    }

    public String getIsbn() {
        return mIsbn;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public List<IdObject> getOois() {
        return mOois;
    }

    /**
     * Returns false rather than throwing when mLabels is null; otherwise it defers to the set's
     * contains, so a set holding only label L gives true for L and false for any label not equal
     * to it.
     */
    public boolean hasLabel(Label label) {
        return mLabels != null && mLabels.contains(label);
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Here this has the static type Literature, so Java picks handle(Literature) at compile
        // time and the action runs its literature branch with no cast or instanceof.
        action.handle(this);
    }

    @Override
    public LiteratureSnippet asSnippet() {
        // Seeds the snippet builder from this object; the fields declared in this class belong to
        // Literature, not to LiteratureSnippet.
        return new LiteratureSnippet.Builder(this).build();
    }

    private Literature(Builder builder) {
        // super(builder) must run first and fills the snippet fields; after it, mTexts, mPriceInfo
        // and the strings are shared by reference, while each collection passes through
        // CollectionUtils.safeCopy.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        mPriceInfo = builder.mPriceInfo;
        mShopUrl = builder.mShopUrl;
        mIsbn = builder.mIsbn;
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mOois = CollectionUtils.safeCopy(builder.mOois);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        // For example obj.newBuilder().isbn(value).build() gives a second Literature with the new
        // ISBN and the other fields taken from obj, whose own final mIsbn keeps the old value.
        return new Builder(this);
    }

    public static final class Builder extends LiteratureBaseBuilder<Builder, Literature> implements OoiDetailedBuilder<Builder, Literature> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        /**
         * A primitive, so a builder that never receives isWinter builds an object whose isWinter()
         * is false.
         */
        private boolean mIsWinter;
        private PriceInfo mPriceInfo;
        private String mShopUrl;
        private String mIsbn;
        private Set<Label> mLabels;
        private List<IdObject> mOois;

        public Builder() {
            // Jackson creates the builder through this no-argument constructor, so each object
            // read from JSON starts with the literature type; only mImages is created here, so
            // addImage and removeImage work on a fresh builder while the other collections stay
            // null until set.
            type(OoiType.LITERATURE);
            mImages = new ArrayList<>();
        }

        public Builder(Literature other) {
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mPriceInfo = other.mPriceInfo;
            mShopUrl = other.mShopUrl;
            mIsbn = other.mIsbn;
            mLabels = CollectionUtils.safeCopy(other.mLabels);
            mOois = CollectionUtils.safeCopy(other.mOois);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            mImages = value;
            return this;
        }

        @Override
        @JsonProperty("texts")
        public Builder texts(Texts value) {
            mTexts = value;
            return this;
        }

        @Override
        @JsonProperty("coordinates")
        public Builder coordinates(List<CoordinatesItem> value) {
            mCoordinates = value;
            return this;
        }

        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean value) {
            mIsWinter = value;
            return this;
        }

        @JsonProperty("priceInfo")
        public Builder priceInfo(PriceInfo value) {
            mPriceInfo = value;
            return this;
        }

        @JsonProperty("shopUrl")
        public Builder shopUrl(String value) {
            mShopUrl = value;
            return this;
        }

        @JsonProperty("isbn")
        public Builder isbn(String value) {
            mIsbn = value;
            return this;
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> value) {
            mLabels = value;
            return this;
        }

        @JsonProperty("oois")
        public Builder oois(List<IdObject> value) {
            mOois = value;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace) {
            // OoiUtils.addImage returns nothing, so its effect lands on the list mImages refers
            // to, which build later hands to the Literature constructor.
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Literature build() {
            return new Literature(this);
        }
    }
}
