/*
 * Drives a user search. search sends a trimmed query to a UserTypeAheadRequester with this view
 * model as the listener. Results come back through onUpdate and are stored in suggestions.
 * publishResults then sends a Suggestions snapshot with its header map to suggestionsLiveData. The
 * composite from getUsers observes that live data and replaces the state with the loaded User
 * objects. loading tracks whether a request is pending, and the followers list is fetched
 * separately.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.buddybeacon.UserSuggestQuery
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.UserTypeAheadRequester
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData

/**
 * ViewModel for the user search
 */
class UserSuggestViewModel(application: Application) : AndroidViewModel(application),
    ContinuousRequester.Listener<List<UserSuggestion>> {

    private val oax = OAX(application)

    private val typeAheadRequester = UserTypeAheadRequester(oax.buddyBeacon())

    private var suggestionsLiveData: BroadcastLiveData<Suggestions>? = null
    private var usersLiveData: BroadcastLiveData<UserSuggestState>? = null
    private var followersLiveData: BroadcastLiveData<List<String>>? = null

    /**
     * The current search string.
     */
    private var lastQuery: String? = null

    /** The SDK user suggestions */
    private val suggestions = mutableListOf<UserSuggestion>()

    /** Whether the search update is in progress */
    val loading = MutableLiveData<Boolean>().apply { value = false }

    /**
     * preparedHeaders maps a list position to a header title.
     */
    class Suggestions(val suggestions: List<UserSuggestion>, val preparedHeaders: Map<Int, String>)

    class UserSuggestState(val users: List<User>, val userSuggest: Suggestions)

    fun getUsers(): LiveData<UserSuggestState> {
        usersLiveData?.let { return it }

        val liveData = CompositeLiveData<UserSuggestState>(getApplication())

        /**
         * suggestionsLiveData is created here if it does not exist yet, so each batch publishResults
         * sets on it is resolved to its users below.
         */
        if (suggestionsLiveData == null) suggestionsLiveData = object : BroadcastLiveData<Suggestions>(getApplication()) {}
        /**
         * publishResults reaches observers only after this live data exists, because it writes
         * through nullable references.
         */
        suggestionsLiveData?.let {
            // Each non-null batch triggers loadUsers for its ids, in suggestion order. A null
            // result becomes an empty user list paired with the same batch.
            liveData.addSource(it) { data ->
                if (data == null) return@addSource

                val ids = data.suggestions.map { s -> s.id }
                liveData.oaxClient.contents().loadUsers(ids)
                    .async(object : ResultListener<List<User>?> {
                        override fun onResult(result: List<User>?) {
                            liveData.value = UserSuggestState(result ?: emptyList(), data)
                        }
                    })
            }
        }

        usersLiveData = liveData
        liveData.register()
        return liveData
    }

    /**
     * Created and registered on the first call, then reused.
     */
    fun getFollowers(): BroadcastLiveData<List<String>> {
        followersLiveData?.let { return it }

        FollowersLiveData(getApplication()).also {
            followersLiveData = it
            it.register()
            return it
        }
    }

    /**
     * Update the suggestions.
     * @param query The search string.
     */
    fun search(query: String) {
        // The query is stored even when it is empty.
        lastQuery = query

        // Only the exact empty string takes this path. A whitespace-only query such as "  " is
        // trimmed to an empty query and still sent to the requester.
        if (query.isEmpty()) {
            reset()
            loading.value = false
            return
        }

        // When the requester does not accept the query, the result is handled like an empty query:
        // the list is cleared and loading becomes false.
        if (!typeAheadRequester.query(UserSuggestQuery.builder().query(query.trim()).build(), this)) {
            reset()
            loading.value = false
            return
        }

        // loading stays true until setSuggestions or onError clears it.
        loading.value = true
    }

    /**
     * Clearing and then publishing gives observers an empty Suggestions and an empty
     * UserSuggestState.
     */
    fun reset() {
        typeAheadRequester.cancel()

        suggestions.clear()

        publishResults()
    }

    override fun onCleared() {
        super.onCleared()
        typeAheadRequester.cancel()
        suggestionsLiveData?.unregister()
        usersLiveData?.unregister()
        followersLiveData?.unregister()
    }

    override fun onUpdate(suggestions: List<UserSuggestion>?) {
        setSuggestions(suggestions)
    }

    /**
     * Receive new suggestions.
     */
    fun setSuggestions(newSuggestions: List<UserSuggestion>?) {
        // loading is cleared even for null input. A null list keeps the previous suggestions and
        // publishes nothing.
        loading.value = false

        newSuggestions ?: return

        suggestions.clear()
        suggestions.addAll(newSuggestions)

        publishResults()
    }

    /**
     * The list is cleared but not published, so observers keep their last value until the next
     * publish.
     */
    override fun onError() {
        loading.value = false

        suggestions.clear()
    }

    /**
     * The fold picks the smallest index. For three suggestions, indices 0..2 give 0, so the map is
     * {0: results}. An empty list leaves Int.MAX_VALUE, and the map has no header.
     */
    private fun buildHeaders(context: Context, suggestions: List<UserSuggestion>): Map<Int, String> {
        // suggestion results
        val resultsPosition = suggestions.indices.fold(Int.MAX_VALUE, { acc, i -> if (i < acc) i else acc })

        return mutableMapOf<Int, String>().apply {
            if (resultsPosition != Int.MAX_VALUE) put(resultsPosition, context.getString(R.string.results))
        }
    }

    private fun publishResults() {
        val useLastQueryHint = (lastQuery?.length ?: 0) >= 1

        // toList copies the list, so a later clear or addAll does not change the published
        // snapshot.
        val allSuggestions = suggestions.toList()

        val headersMap = buildHeaders(getApplication<Application>(), allSuggestions)
        val suggestionsState = Suggestions(allSuggestions, headersMap)
        suggestionsLiveData?.value = suggestionsState
        // Users are reset to empty here. The getUsers source then fills them in once loadUsers
        // answers.
        usersLiveData?.value = UserSuggestState(emptyList(), suggestionsState)
    }

    //region FollowersLiveData
    inner class FollowersLiveData(application: Application) : BroadcastLiveData<List<String>>(application) {

        /**
         * Each buddy is mapped to its id. A null result or null data sets the value to null.
         */
        override fun refresh() {
            oaxClient.buddyBeacon().fetchFollowersList().async(object : ResultListener<CommunityResult<List<Buddy>>?> {
                override fun onResult(result: CommunityResult<List<Buddy>>?) {
                    val data = result?.data?.map { it.id }
                    value = data
                }
            })
        }
    }
    //endregion
}
