/*
 * Runs a challenge signup as a small state machine published through challengeState. loadChallenge
 * sets BUSY and fetches the challenge; handleChallenge then either signs up at once or publishes
 * ACCEPT_TERMS_REQUIRED together with the challenge. The UI shows the dialog from
 * buildAcceptTermsDialog and reports the user's answer through acceptTerms, which either signs up
 * or resets to IDLE. A finished signup always returns to IDLE; only a successful one also shows a
 * toast, requests a challenge sync and records an analytics event.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.display.StringFormatter
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.dialog.AlertDialogFragment

/**
 * A view model for handling challenge signups, including accepting terms.
 */
class ChallengeSignupViewModel(
    application: Application
) : AndroidViewModel(application) {

    class ChallengeState(
        val state: Status,
        val challenge: Challenge? = null
    ) {

        enum class Status {

            /** Do nothing. */
            IDLE,

            /** Currently loading challenge or signing up. */
            BUSY,

            /** The state that must be handled to continue, see [buildAcceptTermsDialog]. */
            ACCEPT_TERMS_REQUIRED
        }

        /**
         * True only when the status asks for terms and a challenge is attached, so a terms status
         * without a challenge yields no dialog.
         */
        val isAcceptTermsRequired: Boolean
            get() = state == Status.ACCEPT_TERMS_REQUIRED && challenge != null

        /**
         * Build a dialog to show in response to [isAcceptTermsRequired].
         */
        fun buildAcceptTermsDialog(context: Context): AlertDialogFragment? {
            if (isAcceptTermsRequired) {
                // Missing terms text gives an empty message, so the dialog is still built.
                val message = challenge?.texts?.terms ?: ""

                return AlertDialogFragment.newBuilder()
                    .setMessage(StringFormatter.format(message).toString())
                    .setPositiveButton(context.getString(R.string.challenge_acceptTermsSignUp))
                    .setNegativeButton(context.getString(R.string.cancel))
                    .build()
            }

            return null
        }
    }

    private val client = OAX(application)

    private val _state = MutableLiveData(ChallengeState(ChallengeState.Status.IDLE))

    val challengeState: LiveData<ChallengeState>
        get() = _state

    /**
     * Load the challenge [id] and sign up, unless its terms have to be accepted first.
     */
    fun loadChallenge(id: String) {
        _state.value = ChallengeState(ChallengeState.Status.BUSY)

        client.contents().loadChallenge(id)
            .async(ResultListener { handleChallenge(it) })
    }

    /**
     * If [accepted] is `true` sign up using terms, else discard an active request.
     */
    fun acceptTerms(accepted: Boolean) {
        val state = this.challengeState.value

        // Signs up only from the terms state with a challenge attached; a decline, or a true
        // answer in any other state, resets to IDLE.
        if (accepted && state != null && state.state == ChallengeState.Status.ACCEPT_TERMS_REQUIRED && state.challenge != null) {
            signUp(state.challenge)
        } else {
            _state.value = ChallengeState(ChallengeState.Status.IDLE)
        }
    }

    private fun handleChallenge(challenge: Challenge?) {
        // A failed or empty load returns to IDLE without any message.
        if (challenge == null) {
            _state.value = ChallengeState(ChallengeState.Status.IDLE)
        } else if (!challenge.acceptTermsRequired()) {
            signUp(challenge)
        } else {
            _state.value = ChallengeState(ChallengeState.Status.ACCEPT_TERMS_REQUIRED, challenge)
        }
    }

    private fun signUp(challenge: Challenge) {
        val repositoryManager = RepositoryManager.instance(getApplication())

        // When signup returns null no listener is attached and the state is left as it was.
        repositoryManager.challenges
            .signup(challenge)
            ?.async(ResultListener {
                // Both false and null count as failure.
                if (it != true) {
                    _state.value = ChallengeState(ChallengeState.Status.IDLE)
                    return@ResultListener
                }
                Toast.makeText(getApplication(), R.string.challenges_signup_success, Toast.LENGTH_LONG).show()
                RepositoryManager.instance(getApplication()).requestSync(Repository.Type.CHALLENGES)
                _state.value = ChallengeState(ChallengeState.Status.IDLE)
                Analytics.trackFilter(challenge.id, challenge.title)
            })
    }

    override fun onCleared() {
        super.onCleared()
        client.cancel()
    }
}
