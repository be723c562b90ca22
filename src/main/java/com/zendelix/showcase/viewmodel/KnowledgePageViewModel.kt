/*
 * Combines a knowledge page snippet looked up by name with the shared user profile into one live
 * data of pairs. A private live data fetches the snippet through the platform client, and a
 * composite source merges it with the profile. The composite emits only after the profile has
 * delivered at least once. loadKnowledgePage reuses the composite while the name is unchanged, and
 * refresh re-runs the snippet lookup, whose result then flows through the composite.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData

class KnowledgePageViewModel(application: android.app.Application) :
  AndroidViewModel(application) {

  private val userState: UserProfileLiveData =
    UserProfileLiveData.getInstance(getApplication())
  private var snippetSource: KnowledgePageLiveData? = null
  private var result: CompositeLiveData<Pair<KnowledgePageSnippet?, User?>>? = null
  /**
   * Set on the first profile emission and never cleared; snippet results that arrive earlier are
   * dropped, and the profile handler later emits the pair with the latest snippet.
   */
  private var userReady = false

  fun loadKnowledgePage(
    name: String
  ): LiveData<Pair<KnowledgePageSnippet?, User?>> {
    // Don't reload if nothing has changed
    if (result != null && snippetSource != null && snippetSource!!.name == name) {
      return result!!
    }
    // Unregister old
    result?.unregister()
    // Load new data
    snippetSource = KnowledgePageLiveData(getApplication(), name)
    result = CompositeLiveData<Pair<KnowledgePageSnippet?, User?>>(getApplication()).apply {
      addSource(snippetSource!!) {
        if (userReady) {
          value = Pair<KnowledgePageSnippet?, User?>(it, userState.value)
        }
      }
      addSource(userState) {
        userReady = true
        // Profile changes that arrive before any snippet has loaded emit nothing; the snippet
        // handler covers that case once the lookup returns.
        if (snippetSource?.value != null) {
          value = Pair<KnowledgePageSnippet?, User?>(snippetSource!!.value, it)
        }
      }
      register()
    }

    return result!!
  }

  override fun onCleared() {
    super.onCleared()
    // Both the snippet source and the combined data are unregistered here.
    snippetSource?.unregister()
    result?.unregister()
  }

  fun refresh() {
    snippetSource?.refresh()
  }

  private class KnowledgePageLiveData(
    application: Application,
    val name: String
  ) : BroadcastLiveData<KnowledgePageSnippet>(application) {

    /**
     * Uses the client's default caching, while forceRefresh requests CachingOptions.Policy.UPDATE
     * instead; both post the result, possibly null, as the new value.
     */
    override fun refresh() {
      oaxClient.platformData().lookupKnowledgePageSnippet(name).async(object : ResultListener<KnowledgePageSnippet?>{
        override fun onResult(result:KnowledgePageSnippet?){
          value = result
        }
      })
    }

    override fun forceRefresh() {
      oaxClient.platformData().lookupKnowledgePageSnippet(
        name,
        CachingOptions.builder()
          .policy(CachingOptions.Policy.UPDATE)
          .build()
      ).async(object : ResultListener<KnowledgePageSnippet?>{
        override fun onResult(result:KnowledgePageSnippet?){
          value = result
        }
      })
    }
  }
}
