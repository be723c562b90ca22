/*
 * Sends in-app purchase validations to the server inside a session and reduces the server's answer
 * to a Boolean. RequestFactoryX.createSessionBasedRequest hands the current Session to a creator,
 * whose Boolean request it wraps into a CommunityResult. The three test variants return a fixed
 * true, false or null after a five-second wait and never contact the server. A fourth test variant
 * returns a ready NOT_LOGGED_IN result. Caching is switched off for this API.
 */
package com.zendelix.sdk.api.iap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.InAppPurchasesModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.Subscription;
import com.zendelix.sdk.utils.UriBuilder;

import okhttp3.Request;

@SuppressWarnings("unused")
public class InAppPurchasesApi
    extends BaseApiX
    implements InAppPurchasesModule
{
    public InAppPurchasesApi(OAX oax, Configuration configuration)
    {
        super(oax, configuration);
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> validatePurchase(final String skuId, String orderId, String purchaseToken, String purchaseId, final boolean isSubscription)
    {
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<Boolean>()
        {
            @Override
            public BaseRequest<Boolean> request(Session session)
            {
                // Builds the POST with the session token, parses the body as
                // Response<ValidatePurchaseAnswer, ValidatePurchaseAnswer> and takes its single
                // result, using the DONT_CACHE options from getDefaultCachingOptions.
                final BaseRequest<ValidatePurchaseAnswer> validatePurchaseAnswerRequest = RequestFactory.createSingleResultRequest(
                    createBaseRequest(
                        createValidatePurchaseRequest(skuId, orderId, purchaseToken, purchaseId, isSubscription, session.getToken()),
                        new TypeReference<Response<ValidatePurchaseAnswer, ValidatePurchaseAnswer>>()
                        {
                        },
                        getDefaultCachingOptions()));

                return new TransformRequest<ValidatePurchaseAnswer, Boolean>(validatePurchaseAnswerRequest)
                {
                    @Override
                    public Boolean to(ValidatePurchaseAnswer validatePurchaseAnswer)
                    {
                        // Counts as valid only with exactly one content entry and an empty error
                        // list. Two contents give false, and so does one content with one error.
                        return validatePurchaseAnswer.getContents().size() == 1 && validatePurchaseAnswer.getErrors().isEmpty();
                    }
                };
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseTrue(final String skuId, String orderId, String purchaseToken, String purchaseId, final boolean isSubscription)
    {
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<Boolean>()
        {
            @Override
            public BaseRequest<Boolean> request(Session session)
            {
                // Makes no server call and ignores every purchase argument. Only the session
                // wrapping is shared with validatePurchase, so callers can see how a delayed true
                // is handled.
                return getOAX().util().block(new Block<Boolean>()
                {
                    @Override
                    public Boolean get()
                    {
                        try {
                            // Waits 5,000 ms. If the wait is interrupted, the stack trace is
                            // printed and the fixed value is still returned.
                            Thread.sleep(5_000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseFalse(final String skuId, String orderId, String purchaseToken, String purchaseId, final boolean isSubscription)
    {
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<Boolean>()
        {
            @Override
            public BaseRequest<Boolean> request(Session session)
            {
                return getOAX().util().block(new Block<Boolean>()
                {
                    @Override
                    public Boolean get()
                    {
                        try {
                            Thread.sleep(5_000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Same delayed shape as the true variant, but it yields false.
                        return false;
                    }
                });
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNull(final String skuId, String orderId, String purchaseToken, String purchaseId, final boolean isSubscription)
    {
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<Boolean>()
        {
            @Override
            public BaseRequest<Boolean> request(Session session)
            {
                return getOAX().util().block(new Block<Boolean>()
                {
                    @Override
                    public Boolean get()
                    {
                        try {
                            Thread.sleep(5_000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Yields a null Boolean after the delay, so callers can exercise a result
                        // that holds no value.
                        return null;
                    }
                });
            }
        });
    }

    public BaseRequest<CommunityResult<Boolean>> testValidatePurchaseNotLoggedIn() {
        // Skips the session lookup and the delay completely. It returns an already finished result
        // whose value is null and whose error is NOT_LOGGED_IN.
        return new ResultRequest<>(new CommunityResult<>(null, CommunityResult.Error.NOT_LOGGED_IN));
    }

    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        // With the DONT_CACHE policy, validation answers are neither served from nor stored in the
        // cache.
        return CachingOptions.builder()
            .policy(CachingOptions.Policy.DONT_CACHE)
            .build();
    }

    /**
     * The path is the base URI plus purchase/{purchaseId}/subscribe for subscriptions, or
     * purchase/{purchaseId}/buy otherwise. For example, purchaseId "42" with isSubscription false
     * ends in purchase/42/buy. The caller's orderId is sent as transactionId.
     */
    private Request createValidatePurchaseRequest(final String productId, String transactionId, String purchaseToken, String purchaseId, boolean isSubscription, final String token)
    {
        final UriBuilder uriBuilder = getBaseUriBuilder()
            .appendPath("purchase").appendPath(purchaseId);

        if (isSubscription) {
            uriBuilder.appendPath("subscribe");
        } else {
            uriBuilder.appendPath("buy");
        }

        // The JSON body always names the Google Play billing platform and always sets isSandbox to
        // false. The product id, transaction id and purchase token come straight from the
        // arguments.
        final ObjectNode postBody = ObjectMappers.getSharedMapper().createObjectNode()
            .put("platform", Subscription.Platform.GOOGLE_PLAY_BILLING.mRawValue)
            .put("productId", productId)
            .put("transactionId", transactionId)
            .put("purchaseToken", purchaseToken)
            .put("isSandbox", false);

        // The session token reaches the server only through the headers built by createHeaders,
        // not through the body.
        return createHttpPost(uriBuilder, RequestFactoryX.createHeaders(token), postBody);
    }
}
