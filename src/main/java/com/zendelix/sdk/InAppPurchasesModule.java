package com.zendelix.sdk;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.objects.community.CommunityResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation of in-app purchases with the server for the logged-in user.
 */
public interface InAppPurchasesModule extends BaseModule {

    /**
     * The server's answer to a purchase validation: the validated purchase in {@code contents}.
     */
    class ValidatePurchaseAnswer extends BaseAnswer {

        private final List<JsonNode> mContents;

        @JsonCreator
        public ValidatePurchaseAnswer(@Nullable @JsonProperty("contents") List<JsonNode> contents,
                @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors) {
            super(errors);

            mContents = contents != null ? contents : new ArrayList<>();
        }

        public List<JsonNode> getContents() {
            return mContents;
        }
    }

    /**
     * True if the server accepts the purchase, false if it refuses it.
     */
    BaseRequest<CommunityResult<Boolean>> validatePurchase(String skuId, String orderId, String purchaseToken, String purchaseId, boolean isSubscription);

    /**
     * Test answers after 5 seconds, without the server.
     */
    BaseRequest<CommunityResult<Boolean>> testValidatePurchaseTrue(String skuId, String orderId, String purchaseToken, String purchaseId, boolean isSubscription);

    BaseRequest<CommunityResult<Boolean>> testValidatePurchaseFalse(String skuId, String orderId, String purchaseToken, String purchaseId, boolean isSubscription);

    BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNull(String skuId, String orderId, String purchaseToken, String purchaseId, boolean isSubscription);
}
