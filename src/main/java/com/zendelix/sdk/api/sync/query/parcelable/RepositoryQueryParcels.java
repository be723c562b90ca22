/*
 * Serializes the settings shared by all repository queries into an Android Parcel and reads them
 * back into a builder, so each per-type wrapper needs only one call in each direction. write and
 * read must handle the fields in the same order: count, start index, sync states, excluded ids,
 * parent id, the backend-id flag, the suggestions flag and the filter query.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;

import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.utils.parcelable.query.FilterQueryWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the fields every repository query has, for the per-type wrappers.
 */
final class RepositoryQueryParcels {

    private RepositoryQueryParcels() {
    }

    static void write(RepositoryQuery query, Parcel dest, int flags) {
        dest.writeInt(query.mCount);
        dest.writeInt(query.mStartIndex);
        // A null state collection is written as a null list. Read gets it back as null and then
        // skips syncStates, so the builder keeps its own value.
        List<String> states = null;
        if (query.mSyncStates != null) {
            states = new ArrayList<>();
            for (SyncObject.State state : query.mSyncStates) {
                states.add(state.name());
            }
        }
        dest.writeStringList(states);
        dest.writeStringList(query.mExcludedIds != null ? new ArrayList<>(query.mExcludedIds) : null);
        dest.writeString(query.mParentId);
        // Booleans are stored as ints, 1 for true and 0 for false; read treats only 1 as true.
        dest.writeInt(query.mUseBackendIds ? 1 : 0);
        dest.writeInt(query.mGenerateSuggestions ? 1 : 0);
        dest.writeParcelable(query.mFilterQuery != null ? new FilterQueryWrapper(query.mFilterQuery) : null, flags);
    }

    /**
     * The self-typed parameter returns the caller's own builder type, so the caller can call
     * build() for the concrete query or keep adding fields first, as the tours wrapper does.
     */
    static <B extends RepositoryQuery.Builder<?, B>> B read(B builder, Parcel in) {
        builder.count(in.readInt()).startIndex(in.readInt());
        List<String> states = in.createStringArrayList();
        if (states != null) {
            List<SyncObject.State> syncStates = new ArrayList<>();
            for (String state : states) {
                // valueOf throws IllegalArgumentException when a name has no matching
                // SyncObject.State constant, so every written name must still exist when the
                // parcel is read.
                syncStates.add(SyncObject.State.valueOf(state));
            }
            builder.syncStates(syncStates);
        }
        List<String> excludedIds = in.createStringArrayList();
        if (excludedIds != null) {
            builder.excludeIds(excludedIds);
        }
        builder.parentId(in.readString()).useBackendIds(in.readInt() == 1).generateSuggestions(in.readInt() == 1);
        // The wrapper's class loader lets the Parcel find FilterQueryWrapper. A null filter
        // written above comes back as null and is passed on as null.
        FilterQueryWrapper filterQuery = in.readParcelable(FilterQueryWrapper.class.getClassLoader());
        return builder.filterQuery(filterQuery != null ? filterQuery.value() : null);
    }
}
