/*
 * Describes a location as snippet data tagged Type.LOCATION: its address, whether it is the user's
 * own position, and a list of coordinate items. The only way to create it is builder() followed by
 * setters and build(), because the constructor is private. build() copies the address and flag as
 * given and passes the coordinate list through CollectionUtils.safeCopy.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.Address;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Data of a location snippet: its address, whether it is the own position of the user, and its coordinates.
 */
public class LocationSnippetData extends OtherSnippetData {

    private final Address mAddress;
    /**
     * This is a primitive, so it stays false unless isOwnPosition(true) is called on the builder.
     */
    private final boolean mIsOwnPosition;
    private final List<CoordinatesItem> mCoordinateItems;

    public Address getAddress() {
        return mAddress;
    }

    /**
     * Without this annotation, Jackson would derive the property name ownPosition from the
     * is-prefix. The annotation keeps the name isOwnPosition.
     */
    @JsonProperty("isOwnPosition")
    public boolean isOwnPosition() {
        return mIsOwnPosition;
    }

    public List<CoordinatesItem> getCoordinateItems() {
        return mCoordinateItems;
    }

    private LocationSnippetData(Builder builder) {
        super(Type.LOCATION);
        mAddress = builder.mAddress;
        mIsOwnPosition = builder.mIsOwnPosition;
        // The list is taken through CollectionUtils.safeCopy, while the address is kept by
        // reference.
        mCoordinateItems = CollectionUtils.safeCopy(builder.mCoordinateItems);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Address mAddress;
        private boolean mIsOwnPosition;
        private List<CoordinatesItem> mCoordinateItems;

        public Builder address(Address value) {
            mAddress = value;
            return this;
        }

        public Builder isOwnPosition(boolean value) {
            mIsOwnPosition = value;
            return this;
        }

        public Builder coordinateItems(List<CoordinatesItem> value) {
            // Keeps the caller's reference. It is passed through CollectionUtils.safeCopy only
            // when build() runs.
            mCoordinateItems = value;
            return this;
        }

        public LocationSnippetData build() {
            return new LocationSnippetData(this);
        }
    }
}
