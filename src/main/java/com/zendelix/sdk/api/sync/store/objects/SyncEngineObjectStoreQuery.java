/*
 * Describes one filtered, ordered and optionally projected read of the stored objects, and is only
 * made through its Builder. Callers set the conditions they want on a Builder, build() hands that
 * Builder to the private constructor, which copies each field over, and the store reads the values
 * back through the getters. newBuilder() goes the other way, to derive a changed query from an
 * existing one. Filter maps and sets are passed by reference at every step and never copied, so
 * the query, its Builder and any derived Builder share them.
 */
package com.zendelix.sdk.api.sync.store.objects;

import androidx.core.util.Pair;

import java.util.Map;
import java.util.Set;

/**
 * A query over the stored objects of one repository. Property names are paths into the stored
 * document, whose top level holds localId, backendId, parentId, state and json (the object), for
 * example "json.category.id". A count of 0 means no limit.
 */
public class SyncEngineObjectStoreQuery {

    private final boolean mAllowDeletedObjects;
    private final int mStartIndex;
    /**
     * The Builder starts this at 0, so a query that never calls count() has no limit; the start
     * index likewise defaults to 0.
     */
    private final int mCount;
    /**
     * Null when the Builder never set it; the descending and lowercase flags both default to
     * false, so setting only the property leaves both flags off.
     */
    private final String mOrderingProperty;
    private final boolean mOrderingDescending;
    private final boolean mOrderingLowercase;
    /**
     * These filter maps and sets stay null for any condition the Builder was not given, so readers
     * meet null, not an empty collection, for every condition that was never set.
     */
    private final Map<String, String> mEqualStringProperties;
    private final Map<String, Set<String>> mAnyOfStringProperties;
    private final Map<String, Set<String>> mNoneOfStringProperties;
    /**
     * Each property maps to an androidx Pair of a string and a set of strings, read through the
     * pair's first and second fields.
     */
    private final Map<String, Pair<String, Set<String>>> mContainedInStringProperties;
    private final Map<String, Pair<String, Set<String>>> mNotContainedInStringProperties;
    private final Map<String, String> mRegexProperties;
    private final Set<String> mFalseBooleanProperties;
    private final Map<String, Double> mGreaterThanDoubleProperties;
    /**
     * Names the property paths to return in each result row, split by whether the value is read as
     * text or as a number, to match getString and getDouble on the result type.
     */
    private final Set<String> mSelectedStringProperties;
    private final Set<String> mSelectedDoubleProperties;

    /**
     * Copies every Builder field one by one; a field added to the Builder but not copied here
     * would keep its default in the built query.
     */
    private SyncEngineObjectStoreQuery(Builder builder) {
        mAllowDeletedObjects = builder.mAllowDeletedObjects;
        mStartIndex = builder.mStartIndex;
        mCount = builder.mCount;
        mOrderingProperty = builder.mOrderingProperty;
        mOrderingDescending = builder.mOrderingDescending;
        mOrderingLowercase = builder.mOrderingLowercase;
        mEqualStringProperties = builder.mEqualStringProperties;
        mAnyOfStringProperties = builder.mAnyOfStringProperties;
        mNoneOfStringProperties = builder.mNoneOfStringProperties;
        mContainedInStringProperties = builder.mContainedInStringProperties;
        mNotContainedInStringProperties = builder.mNotContainedInStringProperties;
        mRegexProperties = builder.mRegexProperties;
        mFalseBooleanProperties = builder.mFalseBooleanProperties;
        mGreaterThanDoubleProperties = builder.mGreaterThanDoubleProperties;
        mSelectedStringProperties = builder.mSelectedStringProperties;
        mSelectedDoubleProperties = builder.mSelectedDoubleProperties;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Rebuilds a Builder from this query's fields so that one setting can change; for example
     * query.newBuilder().count(20).build() keeps every filter and the ordering and carries count
     * 20. This list must stay in step with the constructor's.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.mAllowDeletedObjects = mAllowDeletedObjects;
        builder.mStartIndex = mStartIndex;
        builder.mCount = mCount;
        builder.mOrderingProperty = mOrderingProperty;
        builder.mOrderingDescending = mOrderingDescending;
        builder.mOrderingLowercase = mOrderingLowercase;
        // Map and set fields are handed over as the same references, so putting into a map taken
        // from the new Builder also changes the original query's filter.
        builder.mEqualStringProperties = mEqualStringProperties;
        builder.mAnyOfStringProperties = mAnyOfStringProperties;
        builder.mNoneOfStringProperties = mNoneOfStringProperties;
        builder.mContainedInStringProperties = mContainedInStringProperties;
        builder.mNotContainedInStringProperties = mNotContainedInStringProperties;
        builder.mRegexProperties = mRegexProperties;
        builder.mFalseBooleanProperties = mFalseBooleanProperties;
        builder.mGreaterThanDoubleProperties = mGreaterThanDoubleProperties;
        builder.mSelectedStringProperties = mSelectedStringProperties;
        builder.mSelectedDoubleProperties = mSelectedDoubleProperties;
        return builder;
    }

    public boolean isAllowDeletedObjects() {
        return mAllowDeletedObjects;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getCount() {
        return mCount;
    }

    public String getOrderingProperty() {
        return mOrderingProperty;
    }

    public boolean isOrderingDescending() {
        return mOrderingDescending;
    }

    public boolean isOrderingLowercase() {
        return mOrderingLowercase;
    }

    public Map<String, String> getEqualStringProperties() {
        return mEqualStringProperties;
    }

    public Map<String, Set<String>> getAnyOfStringProperties() {
        return mAnyOfStringProperties;
    }

    public Map<String, Set<String>> getNoneOfStringProperties() {
        return mNoneOfStringProperties;
    }

    public Map<String, Pair<String, Set<String>>> getContainedInStringProperties() {
        return mContainedInStringProperties;
    }

    public Map<String, Pair<String, Set<String>>> getNotContainedInStringProperties() {
        return mNotContainedInStringProperties;
    }

    public Map<String, String> getRegexProperties() {
        return mRegexProperties;
    }

    public Set<String> getFalseBooleanProperties() {
        return mFalseBooleanProperties;
    }

    public Map<String, Double> getGreaterThanDoubleProperties() {
        return mGreaterThanDoubleProperties;
    }

    public Set<String> getSelectedStringProperties() {
        return mSelectedStringProperties;
    }

    public Set<String> getSelectedDoubleProperties() {
        return mSelectedDoubleProperties;
    }

    /**
     * Mutable collector of query settings: each setter stores its argument unchanged and returns
     * this for chaining, and a later call of the same setter replaces the earlier value.
     */
    public static final class Builder {

        /**
         * Defaults: deleted objects off, start 0, count 0 and both ordering flags false;
         * everything else starts null.
         */
        private boolean mAllowDeletedObjects = false;
        private int mStartIndex = 0;
        private int mCount = 0;
        private String mOrderingProperty;
        private boolean mOrderingDescending = false;
        private boolean mOrderingLowercase = false;
        private Map<String, String> mEqualStringProperties;
        private Map<String, Set<String>> mAnyOfStringProperties;
        private Map<String, Set<String>> mNoneOfStringProperties;
        private Map<String, Pair<String, Set<String>>> mContainedInStringProperties;
        private Map<String, Pair<String, Set<String>>> mNotContainedInStringProperties;
        private Map<String, String> mRegexProperties;
        private Set<String> mFalseBooleanProperties;
        private Map<String, Double> mGreaterThanDoubleProperties;
        private Set<String> mSelectedStringProperties;
        private Set<String> mSelectedDoubleProperties;

        public Builder allowDeletedObjects(boolean value) {
            mAllowDeletedObjects = value;
            return this;
        }

        public Builder startIndex(int value) {
            mStartIndex = value;
            return this;
        }

        public Builder count(int value) {
            mCount = value;
            return this;
        }

        public Builder orderingProperty(String value) {
            mOrderingProperty = value;
            return this;
        }

        public Builder orderingDescending(boolean value) {
            mOrderingDescending = value;
            return this;
        }

        public Builder orderingLowercase(boolean value) {
            mOrderingLowercase = value;
            return this;
        }

        /**
         * Keeps the caller's map itself, so changing that map after build() changes the built
         * query too.
         */
        public Builder equalStringProperties(Map<String, String> value) {
            mEqualStringProperties = value;
            return this;
        }

        public Builder anyOfStringProperties(Map<String, Set<String>> value) {
            mAnyOfStringProperties = value;
            return this;
        }

        public Builder noneOfStringProperties(Map<String, Set<String>> value) {
            mNoneOfStringProperties = value;
            return this;
        }

        public Builder containedInStringProperties(Map<String, Pair<String, Set<String>>> value) {
            mContainedInStringProperties = value;
            return this;
        }

        public Builder notContainedInStringProperties(Map<String, Pair<String, Set<String>>> value) {
            mNotContainedInStringProperties = value;
            return this;
        }

        public Builder regexProperties(Map<String, String> value) {
            mRegexProperties = value;
            return this;
        }

        public Builder falseBooleanProperties(Set<String> value) {
            mFalseBooleanProperties = value;
            return this;
        }

        public Builder greaterThanDoubleProperties(Map<String, Double> value) {
            mGreaterThanDoubleProperties = value;
            return this;
        }

        public Builder selectedStringProperties(Set<String> value) {
            mSelectedStringProperties = value;
            return this;
        }

        public Builder selectedDoubleProperties(Set<String> value) {
            mSelectedDoubleProperties = value;
            return this;
        }

        /**
         * The only getter on the Builder; it hands back the stored map itself, so a caller can
         * inspect or add to the any-of conditions before build().
         */
        public Map<String, Set<String>> getAnyOfStringProperties() {
            return mAnyOfStringProperties;
        }

        /**
         * Can be called more than once; each built query gets the Builder's current values but
         * shares its maps and sets with every other query built from the same Builder.
         */
        public SyncEngineObjectStoreQuery build() {
            return new SyncEngineObjectStoreQuery(this);
        }
    }
}
