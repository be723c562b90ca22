/*
 * Serializes a filter query as a type number, its removed parameter names and its query string,
 * and rebuilds the matching concrete filter query from them. The concrete type is found by passing
 * an EstimateFilterTypeAction to the query's apply method. That action records a FilterType in
 * whichever handle overload gets called. readParcel maps the stored number back to a FilterType,
 * and createFilter picks one of 13 builders, filling each from the query string and the removed
 * set.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.filter.ConditionFilterQuery;
import com.zendelix.sdk.api.filter.EventFilterQuery;
import com.zendelix.sdk.api.filter.FacilityFilterQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryAction;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.api.filter.GastronomyFilterQuery;
import com.zendelix.sdk.api.filter.HutFilterQuery;
import com.zendelix.sdk.api.filter.LiteratureFilterQuery;
import com.zendelix.sdk.api.filter.LodgingFilterQuery;
import com.zendelix.sdk.api.filter.OfferFilterQuery;
import com.zendelix.sdk.api.filter.PoiFilterQuery;
import com.zendelix.sdk.api.filter.SkiResortFilterQuery;
import com.zendelix.sdk.api.filter.StoryFilterQuery;
import com.zendelix.sdk.api.filter.TourFilterQuery;
import com.zendelix.sdk.api.filter.WebcamFilterQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * @hide
 */
public class FilterQueryWrapper extends BaseParcelableWrapper<FilterQuery> {

    public static final Parcelable.Creator<FilterQueryWrapper> CREATOR = new Parcelable.Creator<FilterQueryWrapper>() {
        @Override
        public FilterQueryWrapper createFromParcel(Parcel in) {
            return new FilterQueryWrapper(in);
        }

        @Override
        public FilterQueryWrapper[] newArray(int size) {
            return new FilterQueryWrapper[size];
        }
    };

    /**
     * Wraps a filter query for writing. Its removed parameters must be non-null, because
     * writeParcel copies them into a new ArrayList.
     */
    public FilterQueryWrapper(FilterQuery value) {
        super(value);
    }

    private FilterQueryWrapper(Parcel in) {
        super(in);
    }

    /**
     * Stores the {@link FilterType} (or -1 if unknown), the removed parameters and the query string,
     * from which the filter query is rebuilt when reading.
     */
    @Override
    protected void writeParcel(FilterQuery value, Parcel dest, int flags) {
        // A fresh action is made for each write, so a type recorded for one query never carries
        // over to another.
        EstimateFilterTypeAction action = new EstimateFilterTypeAction();
        value.apply(action);
        // -1 cannot collide with a real type, because enum ordinals start at 0. For example, a
        // WebcamFilterQuery records WEBCAM and its ordinal is written. A query whose apply calls
        // no handle leaves mFilterType null, so -1 is written and the reader returns null.
        dest.writeInt((action.mFilterType != null) ? action.mFilterType.ordinal() : -1);
        // Copied into a list for writeStringList; the reader rebuilds a HashSet, so the order is
        // not kept.
        dest.writeStringList(new ArrayList<String>(value.getRemovedParameters()));
        dest.writeString(value.asQueryString());
    }

    @Override
    protected FilterQuery readParcel(Parcel in) {
        int typeInt = in.readInt();
        // Reverses the ordinal mapping, so both ends need the same FilterType constant order. Any
        // number other than -1 that lies outside the enum throws ArrayIndexOutOfBoundsException.
        FilterType type = (typeInt != -1) ? FilterType.values()[typeInt] : null;
        ArrayList<String> removedParametersList = new ArrayList<>();
        // readStringList fills the supplied list in place, which is why an empty list is created
        // just before it.
        in.readStringList(removedParametersList);
        Set<String> removedParameters = new HashSet<>(removedParametersList);
        String queryString = in.readString();

        return createFilter(type, queryString, removedParameters);
    }

    /**
     * Returns null for a null type and for any type without a case. Each of the 13 types the
     * action can record has a case here, so a written type is always rebuilt as its own filter
     * class.
     */
    private FilterQuery createFilter(FilterType type, String queryString, Set<String> removedParameters) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case TOUR:
                // Every branch follows the same pattern: fillFrom restores the parameters from the
                // query string, then the saved removed set is attached before build.
                return TourFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case POI:
                return PoiFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case GASTRONOMY:
                return GastronomyFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case WEBCAM:
                return WebcamFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case FACILITY:
                return FacilityFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case CONDITION:
                return ConditionFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case EVENT:
                return EventFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case LODGING:
                return LodgingFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case OFFER:
                return OfferFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case STORY:
                return StoryFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case SKIRESORT:
                return SkiResortFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case LITERATURE:
                return LiteratureFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            case HUT:
                return HutFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
            default:
                return null;
        }
    }

    /**
     * Visitor that remembers which concrete filter query called back. Each handle overload ignores
     * the query and only sets the matching FilterType.
     */
    private static class EstimateFilterTypeAction implements FilterQueryAction {
        /**
         * Null until a handle runs. If apply were to call several handles, the last assignment
         * would win.
         */
        private FilterType mFilterType;

        @Override
        public void handle(TourFilterQuery query) {
            mFilterType = FilterType.TOUR;
        }

        @Override
        public void handle(PoiFilterQuery query) {
            mFilterType = FilterType.POI;
        }

        @Override
        public void handle(GastronomyFilterQuery query) {
            mFilterType = FilterType.GASTRONOMY;
        }

        @Override
        public void handle(WebcamFilterQuery query) {
            mFilterType = FilterType.WEBCAM;
        }

        @Override
        public void handle(ConditionFilterQuery query) {
            mFilterType = FilterType.CONDITION;
        }

        @Override
        public void handle(EventFilterQuery query) {
            mFilterType = FilterType.EVENT;
        }

        @Override
        public void handle(LodgingFilterQuery query) {
            mFilterType = FilterType.LODGING;
        }

        @Override
        public void handle(OfferFilterQuery query) {
            mFilterType = FilterType.OFFER;
        }

        @Override
        public void handle(StoryFilterQuery query) {
            mFilterType = FilterType.STORY;
        }

        @Override
        public void handle(SkiResortFilterQuery query) {
            mFilterType = FilterType.SKIRESORT;
        }

        @Override
        public void handle(LiteratureFilterQuery query) {
            mFilterType = FilterType.LITERATURE;
        }

        @Override
        public void handle(HutFilterQuery query) {
            mFilterType = FilterType.HUT;
        }

        @Override
        public void handle(FacilityFilterQuery query) {
            // Facility sits last here but between WEBCAM and CONDITION in createFilter. The order
            // of these methods has no effect on the stored value, which depends only on the
            // FilterType ordinal.
            mFilterType = FilterType.FACILITY;
        }
    }
}
