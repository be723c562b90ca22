/*
 * Parcels a ToursRepositoryQuery. The shared fields go first through RepositoryQueryParcels,
 * followed by the required label names and then the forbidden label names as two string lists.
 * readParcel consumes them in exactly that order, and it keeps using the builder returned by the
 * shared reader so the labels land on the same builder before build().
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ToursRepositoryQueryWrapper extends BaseParcelableWrapper<ToursRepositoryQuery> {

    public ToursRepositoryQueryWrapper(ToursRepositoryQuery value) {
        super(value);
    }

    private ToursRepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ToursRepositoryQuery value, Parcel dest, int flags) {
        RepositoryQueryParcels.write(value, dest, flags);
        // Labels travel by enum name. For example, a required set {PLAN} is written as ["PLAN"]
        // and read back with Label.valueOf into havingLabel(PLAN).
        dest.writeStringList(labelNames(value.getRequiredLabels()));
        dest.writeStringList(labelNames(value.getForbiddenLabels()));
    }

    @Override
    protected ToursRepositoryQuery readParcel(Parcel in) {
        ToursRepositoryQuery.Builder builder = RepositoryQueryParcels.read(ToursRepositoryQuery.builder(), in);
        // labelNames never returns null, so each list read here is at least empty and the loop
        // needs no null check. A name with no matching Label constant makes valueOf throw.
        for (String label : in.createStringArrayList()) {
            builder.havingLabel(Label.valueOf(label));
        }
        for (String label : in.createStringArrayList()) {
            builder.notHavingLabel(Label.valueOf(label));
        }
        return builder.build();
    }

    /**
     * Walks the set in its iteration order, which for the query's LinkedHashSet is insertion
     * order, so the labels are restored in the order they were added.
     */
    private static List<String> labelNames(Set<Label> labels) {
        List<String> names = new ArrayList<>();
        for (Label label : labels) {
            names.add(label.name());
        }
        return names;
    }

    /**
     * Android uses this static creator to rebuild tour-query wrappers from a Parcel.
     */
    public static final Parcelable.Creator<ToursRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<ToursRepositoryQueryWrapper>() {
        @Override
        public ToursRepositoryQueryWrapper createFromParcel(Parcel source) {
            return new ToursRepositoryQueryWrapper(source);
        }

        @Override
        public ToursRepositoryQueryWrapper[] newArray(int size) {
            return new ToursRepositoryQueryWrapper[size];
        }
    };
}
