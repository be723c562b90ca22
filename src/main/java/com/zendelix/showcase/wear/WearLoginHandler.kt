/*
 * Answers a login request from the wear device by running the SDK's automatic login and replying
 * with a WearInitPayload. The reply is always sent. It carries authentication data only when the
 * login result has a session.
 */
package com.zendelix.showcase.wear

import android.content.Context

import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.WearInitPayload

/**
 * Event handler for login events
 */
class WearLoginHandler {

    companion object {

        @JvmStatic
        fun handleLoginRequest(requestPackage: DataPackage, requestHandler: RequestHandler, context: Context) {
            autoLoginAndRespond(requestPackage, requestHandler, context)
        }

        private fun autoLoginAndRespond(
            requestPackage: DataPackage,
            requestHandler: RequestHandler,
            context: Context
        ) {
            // The login runs asynchronously. The response is sent from the result listener, not
            // from this method.
            val oax = OAX(context)
            oax.communityX()
                .user()
                .autoLogin()
                .async(object : ResultListener<LoginResult> {
                    override fun onResult(result: LoginResult?) {
                        sendAuthPayload(result)
                    }

                    private fun sendAuthPayload(result: LoginResult?) {
                        val initPayload = WearInitPayload()
                        // A null result, or a result without a session, leaves authPayload unset
                        // instead of failing the request.
                        if (result?.session != null) {
                            val session: Session = result.session!!
                            val authPayload = WearInitPayload.AuthenticationPayload()
                            // Copies the session's token, identity and login timing fields one to
                            // one.
                            authPayload.token = session.token
                            authPayload.username = session.username
                            authPayload.userId = session.userId
                            authPayload.accountId = session.accountId
                            authPayload.logonOrgId = session.logonOrgId
                            authPayload.lastLogin = session.lastLogin
                            authPayload.tokenExpiresAt = session.tokenExpiresAt

                            initPayload.authPayload = authPayload
                        }
                        requestHandler.sendResponse(requestPackage, initPayload)
                    }
                })
        }
    }
}
