/*
 * Data carrier that fixes its OtherSnippetData type to BUDDY_BEACON and holds one BuddyBeacon. Its
 * minimal builder has no Jackson annotations and no copy constructor, so instances are made only
 * through builder().
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;

/**
 * Data of a buddy beacon snippet.
 */
public class BuddyBeaconSnippetData extends OtherSnippetData {

    private final BuddyBeacon mBuddyBeacon;

    public BuddyBeacon getBuddyBeacon() {
        return mBuddyBeacon;
    }

    private BuddyBeaconSnippetData(Builder builder) {
        super(Type.BUDDY_BEACON);
        mBuddyBeacon = builder.mBuddyBeacon;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private BuddyBeacon mBuddyBeacon;

        public Builder buddyBeacon(BuddyBeacon value) {
            mBuddyBeacon = value;
            return this;
        }

        public BuddyBeaconSnippetData build() {
            return new BuddyBeaconSnippetData(this);
        }
    }
}
