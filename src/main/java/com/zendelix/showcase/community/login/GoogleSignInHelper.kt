package com.zendelix.showcase.community.login

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.utils.GoogleServicesHelper
import com.zendelix.showcase.framework.Logger

/**
 * Helper for Google Login.
 */
object GoogleSignInHelper {

    /**
     * Open the Google login and return the result in [Fragment.onActivityResult].<br/>
     *
     * @return a pair consisting of a SingleSignOnProvider and the idToken or null if the account was not already used to sign
     * in and a new login was invoked.
     */
    @JvmStatic
    fun signInWithGoogle(fragment: Fragment, clear: Boolean = true): Pair<SingleSignOnProvider, String>? {

        // With clear false, a cached id token is returned right away and no UI opens. If there is
        // no account or no token, the code falls through to an interactive login.
        if (!clear) {
            // reuse the id token of a previously signed in account
            val account = GoogleSignIn.getLastSignedInAccount(fragment.requireContext())
            account?.idToken?.let { idToken ->
                return Pair(SingleSignOnProvider.GOOGLE, idToken)
            }
        }

        // An id token is requested for the web client id so the token can be passed on with the
        // provider.
        // Without a web client id for the API server no id token can be asked for: no sign-in.
        val webClientId = GoogleServicesHelper.webClientId(fragment.requireContext()) ?: return null
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(webClientId)
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        val googleSignInClient = GoogleSignIn.getClient(fragment.requireActivity(), gso)

        // signOut upfront
        if (clear) {
            // Signing out first forces the account chooser to appear. The sign-in starts only
            // after the sign-out completes, whether it succeeded or failed.
            googleSignInClient.signOut()
                .addOnCompleteListener(OnCompleteListener<Void?> {
                    // Request code 7432 must match the check in handleSignInResult, or the result
                    // is ignored.
                    fragment.startActivityForResult(
                        googleSignInClient.signInIntent,
                        7432
                    )
                })
        } else {
            fragment.startActivityForResult(
                googleSignInClient.signInIntent,
                7432
            )
        }

        // Null means the result will arrive later through onActivityResult and should be passed to
        // handleSignInResult.
        return null
    }

    @JvmStatic
    fun handleSignInResult(
        context: Context,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Pair<SingleSignOnProvider, String>? {
        // Result returned from launching the Intent from GoogleSignInHelper.signInWithGoogle(...);
        if (requestCode == 7432) {
            // With null data, the task fails and getResult throws ApiException, which is caught
            // below.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)

                // return the id token of the account
                account?.idToken?.let { idToken ->
                    return Pair(SingleSignOnProvider.GOOGLE, idToken)
                }
            } catch (e: ApiException) {
                // The ApiException status code indicates the detailed failure reason.
                Logger.error(GoogleSignInHelper::class.java.name, "handleSignInResult:failed code=" + e.statusCode)
            }
        }
        // Null covers a different request code, a failure or cancellation, and an account without
        // an id token.
        return null
    }
}
