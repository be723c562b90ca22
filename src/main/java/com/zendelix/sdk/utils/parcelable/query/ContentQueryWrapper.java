/*
 * Serializes a community content query as its OoiType, the type of its owner, an owner id, the
 * removed parameter names and its query string. It then rebuilds a query of the matching concrete
 * class. The reader switches on the content type to pick one of 13 builders, restores the
 * parameters from the query string, and attaches the removed set and the id. For tours,
 * conditions, baskets and comments, the owner type decides whether the id becomes an organization
 * id or a user id; the other types always take it as an organization id. A type outside the switch
 * comes back as null.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.AuthorsContentQuery;
import com.zendelix.sdk.api.community.BasketsContentQuery;
import com.zendelix.sdk.api.community.CommentsContentQuery;
import com.zendelix.sdk.api.community.ConditionsContentQuery;
import com.zendelix.sdk.api.community.ContentQuery;
import com.zendelix.sdk.api.community.EventsContentQuery;
import com.zendelix.sdk.api.community.HutsContentQuery;
import com.zendelix.sdk.api.community.LiteratureContentQuery;
import com.zendelix.sdk.api.community.LodgingsContentQuery;
import com.zendelix.sdk.api.community.OffersContentQuery;
import com.zendelix.sdk.api.community.PoisContentQuery;
import com.zendelix.sdk.api.community.SkiResortsContentQuery;
import com.zendelix.sdk.api.community.StoriesContentQuery;
import com.zendelix.sdk.api.community.ToursContentQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * @hide
 */
public class ContentQueryWrapper extends BaseParcelableWrapper<ContentQuery> {

    /**
     * Public like the wrapper itself; the platform reads CREATOR when it unmarshals a
     * ContentQueryWrapper.
     */
    public static final Parcelable.Creator<ContentQueryWrapper> CREATOR = new Parcelable.Creator<ContentQueryWrapper>() {
        @Override
        public ContentQueryWrapper createFromParcel(Parcel in) {
            return new ContentQueryWrapper(in);
        }

        @Override
        public ContentQueryWrapper[] newArray(int size) {
            return new ContentQueryWrapper[size];
        }
    };

    /**
     * Wraps a query for writing. The type and the owner type must both be non-null, because
     * writeParcel takes their ordinals.
     */
    public ContentQueryWrapper(ContentQuery value) {
        super(value);
    }

    private ContentQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ContentQuery value, Parcel dest, int flags) {
        // Enums are stored by ordinal, so writer and reader must share the same OoiType constant
        // order. Inserting a constant before an existing one would shift the mapping: a stored 2
        // would then read as whatever constant now sits third.
        dest.writeInt(value.getType().ordinal());
        dest.writeInt(value.getOwnerType().ordinal());
        dest.writeString(value.getId());
        // The removed parameters are copied into a list because the parcel writes string lists,
        // not sets. Their order is not kept, and the reader turns them back into a HashSet.
        dest.writeStringList(new ArrayList<String>(value.getRemovedParameters()));
        dest.writeString(value.asQueryString());
    }

    @Override
    protected ContentQuery readParcel(Parcel in) {
        // values()[n] throws ArrayIndexOutOfBoundsException for a number outside the enum, so the
        // parcel must hold data written by writeParcel.
        OoiType type = OoiType.values()[in.readInt()];
        OoiType ownerType = OoiType.values()[in.readInt()];
        String id = in.readString();
        // readStringList fills a list the caller supplies, so an empty one is created first. No
        // duplicates can appear, because the written list came from a set.
        ArrayList<String> removedParametersList = new ArrayList<>();
        in.readStringList(removedParametersList);
        Set<String> removedParameters = new HashSet<>(removedParametersList);
        String queryString = in.readString();

        // Each branch calls fillFrom with the saved query string first, then attaches the removed
        // set and the owner id before build.
        switch (type) {
            case TOUR:
                ToursContentQuery.Builder toursBuilder = ToursContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters);
                // Example: a TOUR query owned by an ORGANIZATION gets organizationId(id). With any
                // other owner type, such as USER, the same id goes to userId instead.
                if (ownerType == OoiType.ORGANIZATION) {
                    toursBuilder.organizationId(id);
                } else {
                    toursBuilder.userId(id);
                }
                return toursBuilder.build();
            case POI:
                // POI and the other single-owner types ignore ownerType and always set
                // organizationId.
                return PoisContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case CONDITION:
                ConditionsContentQuery.Builder conditionsBuilder = ConditionsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters);
                if (ownerType == OoiType.ORGANIZATION) {
                    conditionsBuilder.organizationId(id);
                } else {
                    conditionsBuilder.userId(id);
                }
                return conditionsBuilder.build();
            case EVENT:
                return EventsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case LODGING:
                return LodgingsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case OFFER:
                return OffersContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case STORY:
                return StoriesContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case SKIRESORT:
                return SkiResortsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case LITERATURE:
                return LiteratureContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case BASKET:
                BasketsContentQuery.Builder basketsBuilder = BasketsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters);
                if (ownerType == OoiType.ORGANIZATION) {
                    basketsBuilder.organizationId(id);
                } else {
                    basketsBuilder.userId(id);
                }
                return basketsBuilder.build();
            case HUT:
                return HutsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            case COMMENT:
                CommentsContentQuery.Builder commentsBuilder = CommentsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters);
                if (ownerType == OoiType.ORGANIZATION) {
                    commentsBuilder.organizationId(id);
                } else {
                    commentsBuilder.userId(id);
                }
                return commentsBuilder.build();
            // A USER content type builds an authors query, which is again keyed by organization
            // id.
            case USER:
                return AuthorsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(removedParameters)
                        .organizationId(id)
                        .build();
            // Any OoiType without a case yields null rather than an exception, so whoever reads
            // the wrapped value must allow for null.
            default:
                return null;
        }
    }
}
