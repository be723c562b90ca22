/*
 * Closed set of labels read from and written to JSON as the camel-case string in each
 * @JsonProperty. The same string is also kept in mRawValue for code that needs the wire form
 * directly.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Label {
    @JsonProperty("barrierFreeAccessible")
    BARRIER_FREE_ACCESSIBLE("barrierFreeAccessible"),

    @JsonProperty("plan")
    PLAN("plan"),

    @JsonProperty("premium")
    PREMIUM("premium"),

    @JsonProperty("preSaleAvailable")
    PRE_SALE_AVAILABLE("preSaleAvailable"),

    @JsonProperty("pro")
    PRO("pro"),

    @JsonProperty("proPlus")
    PRO_PLUS("proPlus"),

    @JsonProperty("publicTransportFriendly")
    PUBLIC_TRANSPORT_FRIENDLY("publicTransportFriendly"),

    @JsonProperty("registrationRequired")
    REGISTRATION_REQUIRED("registrationRequired"),

    @JsonProperty("top")
    TOP("top"),

    @JsonProperty("verified")
    VERIFIED("verified"),

    @JsonProperty("badgeZendelixAward")
    BADGE_ZENDELIX_AWARD("badgeZendelixAward"),

    @JsonProperty("badgeExplorersChoice")
    BADGE_EXPLORERS_CHOICE("badgeExplorersChoice"),

    @JsonProperty("answer")
    ANSWER("answer"),

    @JsonProperty("question")
    QUESTION("question"),

    @JsonProperty("review")
    REVIEW("review");

    @NonNull
    public final String mRawValue;

    Label(@NonNull String rawValue) {
        mRawValue = rawValue;
    }
}
