/*
 * Holds the detailed form of an event on top of its snippet fields: images, texts, coordinates, a
 * winter flag, next dates, registration info and a web profile. All fields are final and are set
 * only through the nested Builder. Jackson fills that builder through its JSON-named setters
 * before it calls build(), and code gets a blank builder from builder() or one seeded from an
 * existing event from newBuilder(). The private constructor lets the snippet base read its part
 * first and then reads the verbose part. asSnippet() returns to the snippet type, and apply()
 * passes the event to an action.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.RegistrationInfo;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Verbose model object for events.
 */
@JsonDeserialize(builder = Event.Builder.class)
public class Event extends EventSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;
    private final List<NextDate> mNextDates;
    private final RegistrationInfo mRegistrationInfo;
    private final WebProfile mWebProfile;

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

    /**
     * The explicit name makes the serialized key isWinter; without it, Jackson would derive winter
     * from the is-prefixed getter.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    public List<NextDate> getNextDates() {
        return mNextDates;
    }

    public RegistrationInfo getRegistrationInfo() {
        return mRegistrationInfo;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // Passing this with the static type Event makes overload resolution pick the handle
        // variant most specific to events.
        action.handle(this);
    }

    @Override
    public EventSnippet asSnippet() {
        // The result is built by the snippet builder from this event, and it is declared as the
        // snippet type, so the verbose getters are out of reach through it.
        return new EventSnippet.Builder(this).build();
    }

    private Event(Builder builder) {
        // The snippet base must be initialised from the builder before the verbose fields are
        // read.
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
        // The three lists go through CollectionUtils.safeCopy, while texts, registration info and
        // web profile are assigned by reference and so are shared with the builder.
        mNextDates = CollectionUtils.safeCopy(builder.mNextDates);
        mRegistrationInfo = builder.mRegistrationInfo;
        mWebProfile = builder.mWebProfile;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends EventBaseBuilder<Builder, Event> implements OoiDetailedBuilder<Builder, Event> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;
        private List<NextDate> mNextDates;
        private RegistrationInfo mRegistrationInfo;
        private WebProfile mWebProfile;

        public Builder() {
            // Only images get a starting list; next dates, coordinates and the other references
            // stay null, and the winter flag stays false, until they are set.
            type(OoiType.EVENT);
            mImages = new ArrayList<>();
        }

        public Builder(Event other) {
            // Seeds every field from an existing event, which lets newBuilder() change a few
            // values and build a new event while the original's final fields stay as they were.
            super(other);
            mImages = CollectionUtils.safeCopy(other.mImages);
            mTexts = other.mTexts;
            mCoordinates = CollectionUtils.safeCopy(other.mCoordinates);
            mIsWinter = other.mIsWinter;
            mNextDates = CollectionUtils.safeCopy(other.mNextDates);
            mRegistrationInfo = other.mRegistrationInfo;
            mWebProfile = other.mWebProfile;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        @JsonProperty("images")
        public Builder images(List<Image> value) {
            // Replacing the list discards images added earlier through addImage, and later add or
            // remove calls act on the list passed here.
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

        /**
         * This uses the same key as the getter, so a serialized event reads back into the same
         * flag.
         */
        @Override
        @JsonProperty("isWinter")
        public Builder isWinter(boolean value) {
            mIsWinter = value;
            return this;
        }

        @JsonProperty("nextDates")
        public Builder nextDates(List<NextDate> value) {
            // The list reference is taken as given; there is no add or remove helper for dates the
            // way there is for images.
            mNextDates = value;
            return this;
        }

        @JsonProperty("registrationInfo")
        public Builder registrationInfo(RegistrationInfo value) {
            mRegistrationInfo = value;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile value) {
            mWebProfile = value;
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Delegates with replace set to true.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean replace) {
            OoiUtils.addImage(mImages, image, replace);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        @Override
        public Event build() {
            // Each call makes a new event from the builder's current state without resetting it.
            return new Event(this);
        }
    }
}
