/*
 * Describes a region search as GET parameters: a result count and a bounding box, both written
 * through the Builder into the parameter store inherited from GetQuery and read back from it. The
 * box is stored as four numbers in the order south-west longitude, south-west latitude, north-east
 * longitude, north-east latitude, each rounded to three decimals. getBoundingBox rebuilds the box
 * from that order. newBuilder starts a builder from an existing query so parameters can be changed
 * and rebuilt.
 */
package com.zendelix.sdk.api.search;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RegionsQuery
        extends GetQuery {

    private RegionsQuery(Builder builder) {
        super(builder);
    }

    public int getCount() {
        return getIntValue(ParameterName.COUNT.mRawValue);
    }

    public BoundingBox getBoundingBox() {
        // An entry that fails to parse is turned into null instead of stopping the whole read.
        List<Double> values = getTypedValues(ParameterName.BOUNDING_BOX.mRawValue, value -> {
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return null;
        });

        // Because the stored order is lng, lat, lng, lat, index 1 then index 0 gives the
        // south-west latitude and longitude for the ApiLocation constructor, which takes latitude
        // first. Any count other than four returns null.
        if (values != null && values.size() == 4) {
            ApiLocation southWest = new ApiLocation(values.get(1), values.get(0));
            ApiLocation northEast = new ApiLocation(values.get(3), values.get(2));

            return BoundingBox.builder()
                    .southWest(southWest)
                    .northEast(northEast)
                    .build();
        }

        return null;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder
            extends GetQueryBuilder<Builder, RegionsQuery> {

        public Builder() {
        }

        public Builder(RegionsQuery query) {
            super(query);
        }

        public Builder count(int count) {
            set(ParameterName.COUNT.mRawValue, count);
            return this;
        }

        public Builder boundingBox(BoundingBox boundingBox) {
            // A null box, or one whose isValid() is false, clears the parameter instead of keeping
            // an earlier value.
            if (boundingBox != null && boundingBox.isValid()) {
                set(ParameterName.BOUNDING_BOX.mRawValue,
                        Arrays.asList(
                                boundingBox.getSouthWest().getLongitude(),
                                boundingBox.getSouthWest().getLatitude(),
                                boundingBox.getNorthEast().getLongitude(),
                                boundingBox.getNorthEast().getLatitude()
                        ),
                        source -> {
                            // The double is rounded half up to three decimals from its exact
                            // binary value. For example, 11.57561 is sent as "11.576".
                            BigDecimal bigDecimal = new BigDecimal(source);
                            return Double.toString(bigDecimal.setScale(3, RoundingMode.HALF_UP).doubleValue());
                        }
                );
            } else {
                set(ParameterName.BOUNDING_BOX.mRawValue, (Collection) null, null);
            }

            return this;
        }

        public Builder boundingBox(ApiLocation southWest, ApiLocation northEast) {
            return boundingBox(new BoundingBox(southWest, northEast));
        }

        public Builder boundingBox(double lat, double lng, double latTo, double lngTo) {
            // The arguments are latitude first, the reverse of the stored longitude-first order.
            return boundingBox(new ApiLocation(lat, lng), new ApiLocation(latTo, lngTo));
        }

        @Override
        public RegionsQuery build() {
            return new RegionsQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    public enum ParameterName {
        COUNT("count"),
        BOUNDING_BOX("bbox");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }
}
