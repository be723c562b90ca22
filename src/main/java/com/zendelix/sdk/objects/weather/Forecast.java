/*
 * Groups the parts of one forecast (icon, temperature, precipitation, main values, wind and sun
 * times) into one immutable value read from JSON through the nested Builder. Nothing checks the
 * parts, so any of them may be missing and each getter may return null. To change a part, callers
 * take newBuilder, replace it and build again.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The forecast of a day, a period of a day or the current weather.
 */
@JsonDeserialize(builder = Forecast.Builder.class)
public class Forecast {

    private final Icon mIcon;
    private final Temperature mTemperature;
    private final Precipitation mPrecipitation;
    private final Main mMain;
    private final Wind mWind;
    /**
     * Stays null when the JSON has no "astronomy" key.
     */
    private final Astronomy mAstronomy;

    /**
     * Copies references only, so nested objects are shared with the builder rather than cloned.
     */
    private Forecast(Builder builder) {
        mIcon = builder.mIcon;
        mTemperature = builder.mTemperature;
        mPrecipitation = builder.mPrecipitation;
        mMain = builder.mMain;
        mWind = builder.mWind;
        mAstronomy = builder.mAstronomy;
    }

    @JsonProperty("icon")
    public Icon getIcon() {
        return mIcon;
    }

    @JsonProperty("temperature")
    public Temperature getTemperature() {
        return mTemperature;
    }

    @JsonProperty("precipitation")
    public Precipitation getPrecipitation() {
        return mPrecipitation;
    }

    @JsonProperty("main")
    public Main getMain() {
        return mMain;
    }

    @JsonProperty("wind")
    public Wind getWind() {
        return mWind;
    }

    @JsonProperty("astronomy")
    public Astronomy getAstronomy() {
        return mAstronomy;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Icon mIcon;
        private Temperature mTemperature;
        private Precipitation mPrecipitation;
        private Main mMain;
        private Wind mWind;
        private Astronomy mAstronomy;

        public Builder() {
        }

        /**
         * Copies all six references, so a rebuilt forecast shares its unchanged parts with the
         * original.
         */
        public Builder(Forecast value) {
            mIcon = value.mIcon;
            mTemperature = value.mTemperature;
            mPrecipitation = value.mPrecipitation;
            mMain = value.mMain;
            mWind = value.mWind;
            mAstronomy = value.mAstronomy;
        }

        @JsonProperty("icon")
        public Builder icon(Icon value) {
            mIcon = value;
            return this;
        }

        @JsonProperty("temperature")
        public Builder temperature(Temperature value) {
            mTemperature = value;
            return this;
        }

        @JsonProperty("precipitation")
        public Builder precipitation(Precipitation value) {
            mPrecipitation = value;
            return this;
        }

        @JsonProperty("main")
        public Builder main(Main value) {
            mMain = value;
            return this;
        }

        @JsonProperty("wind")
        public Builder wind(Wind value) {
            mWind = value;
            return this;
        }

        @JsonProperty("astronomy")
        public Builder astronomy(Astronomy value) {
            mAstronomy = value;
            return this;
        }

        /**
         * Builds without checks, so an empty builder yields a forecast with every part null.
         */
        public Forecast build() {
            return new Forecast(this);
        }
    }
}
