/*
 * Ooi snippet for baskets: a teaser text, a background colour string and a list of IdObject
 * references to the listed items. BasketBaseBuilder holds the three values and returns self() from
 * each setter. The final Builder supplies self() and build(), and an empty builder starts with the
 * type BASKET. The items list passes through CollectionUtils.safeCopy both when the snippet is
 * built and when a builder is seeded from a snippet; the two strings are carried over as is.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Snippet model object for lists (baskets) of oois; items are references to the listed oois.
 */
@JsonDeserialize(builder = BasketSnippet.Builder.class)
public class BasketSnippet extends Ooi {

    private final String mTeaserText;
    private final List<IdObject> mItems;
    private final String mBackgroundColor;

    public String getTeaserText() {
        return mTeaserText;
    }

    public List<IdObject> getItems() {
        return mItems;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    protected BasketSnippet(BasketBaseBuilder<?, ? extends BasketSnippet> builder) {
        super(builder);
        mTeaserText = builder.mTeaserText;
        mItems = CollectionUtils.safeCopy(builder.mItems);
        mBackgroundColor = builder.mBackgroundColor;
    }

    public static BasketBaseBuilder<?, ? extends BasketSnippet> builder() {
        return new Builder();
    }

    @Override
    public BasketBaseBuilder<?, ? extends BasketSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BasketBaseBuilder<Builder, BasketSnippet> {

        public Builder() {
        }

        public Builder(BasketSnippet snippet) {
            super(snippet);
        }

        @Override
        public BasketSnippet build() {
            return new BasketSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public abstract static class BasketBaseBuilder<T extends BasketBaseBuilder<T, V>, V extends BasketSnippet> extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private List<IdObject> mItems;
        private String mBackgroundColor;

        protected BasketBaseBuilder() {
            type(OoiType.BASKET);
        }

        protected BasketBaseBuilder(BasketSnippet snippet) {
            super(snippet);
            mTeaserText = snippet.mTeaserText;
            mItems = CollectionUtils.safeCopy(snippet.mItems);
            mBackgroundColor = snippet.mBackgroundColor;
        }

        @JsonProperty("teaserText")
        public T teaserText(String value) {
            mTeaserText = value;
            return self();
        }

        @JsonProperty("items")
        public T items(List<IdObject> value) {
            // Stores the list reference as passed. safeCopy runs only in build(), so changes the
            // caller makes to this list before build() show up in the snippet.
            mItems = value;
            return self();
        }

        @JsonProperty("backgroundColor")
        public T backgroundColor(String value) {
            mBackgroundColor = value;
            return self();
        }

        /**
         * Returns the builder's current list as held, so code can read it while still building. On
         * an empty builder it is null until items() is called.
         */
        public List<IdObject> getItems() {
            return mItems;
        }
    }
}
