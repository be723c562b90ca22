/*
 * Makes a TasksRepositoryQuery parcelable by wrapping it. Writing and reading delegate to
 * RepositoryQueryParcels, and the fields round-trip through a fresh tasks builder.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class TasksRepositoryQueryWrapper extends BaseParcelableWrapper<TasksRepositoryQuery> {

    public TasksRepositoryQueryWrapper(TasksRepositoryQuery value) {
        super(value);
    }

    private TasksRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Task queries add no state, so the shared writer alone defines this parcel's layout.
     */
    @Override
    protected void writeParcel(TasksRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
    }

    /**
     * Fills TasksRepositoryQuery.builder() from the parcel through the shared reader, then builds.
     */
    @Override
    protected TasksRepositoryQuery readParcel(Parcel in) {
        return RepositoryQueryParcels.read(TasksRepositoryQuery.builder(), in).build();
    }

    /**
     * Android reads this CREATOR to recreate the wrapper from a Parcel or to allocate arrays of
     * it.
     */
    public static final Parcelable.Creator<TasksRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TasksRepositoryQueryWrapper>() {
        @Override
        public TasksRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new TasksRepositoryQueryWrapper(source);
        }

        @Override
        public TasksRepositoryQueryWrapper[] newArray(int size) {
            return new TasksRepositoryQueryWrapper[size];
        }
    };
}
