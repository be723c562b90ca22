/*
 * Lets the signed-in user choose which logon organization is active, using a searchable list. Once
 * the view exists, it observes the current user and builds a UserGroupSelectionAdapter from the
 * user's organizations, preselecting the stored active one. Typed, submitted or spoken queries go
 * through the search toolbar into adapter.filter. A selection writes the new id to the sync
 * settings, broadcasts a user-profile update, forces a profile sync and navigates back.
 */
package com.zendelix.showcase.community.mypage.useredit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.UserGroupSelectionAdapter
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.findLogonOrganization
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.SearchToolbar

class UserGroupEditFragment : NavigationRequest(), UserGroupSelectionAdapter.OnUserGroupSelectedListener, SearchToolbar.SearchToolbarListener {

  private var searchToolbar: SearchToolbar? = null
  private var recyclerView: RecyclerView? = null

  private var sectionDecoration: RecyclerView.ItemDecoration? = null
  private var adapter: UserGroupSelectionAdapter? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val viewHolder = LayoutHolder.inflate(R.layout.fragment_edit_user_group_module, inflater, container)

    // Search
    searchToolbar = viewHolder.findView(R.id.search_view) as SearchToolbar?
    searchToolbar?.setListener(this)
    searchToolbar?.setArrowOnly(true)
    searchToolbar?.setHint(resources.getString(R.string.usergroup_search))

    // Recycler view
    recyclerView = viewHolder.findView(com.zendelix.skyline.R.id.recycler_view) as RecyclerView?

    val view = viewHolder.rootView
    // Marks the view ready for the navigation base class before returning it.
    markViewReady(view)

    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // A new adapter and header decoration are built on each user emission, replacing any previous
    // ones.
    CurrentUserViewModel.forFragment(this).observe(viewLifecycleOwner) { user: User? ->
      if (user == null) {
        // Without a user there is nothing to choose from, so the screen closes.
        navigationDelegate.close()
        return@observe
      }
      val manager = RepositoryManager.instance(requireContext())
      val selectedUserGroupId = manager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION)

      // Set up the adapter for the user groups, only if the user has any.
      user.logonOrgs.let {
        if (it.isNotEmpty()) {
          // Falls back to the first organization when no id is stored or the stored id is not
          // among the user's organizations.
          val selectedUserGroup = selectedUserGroupId?.let { user.findLogonOrganization(it) }
                  ?: user.logonOrgs[0]

          adapter = UserGroupSelectionAdapter(OAGlide.with(this), selectedUserGroup, user.logonOrgs)
          adapter?.setListener(this)
          recyclerView?.adapter = adapter

          // Must run after the adapter is assigned, because the decoration is created from the
          // adapter.
          updateSectionDecoration()
        }
      }
    }
  }

  private fun updateSectionDecoration() {
    // Remove existing headers
    sectionDecoration?.let {
      // Removing the old decoration first stops headers from stacking when the user emits again.
      recyclerView?.removeItemDecoration(it)
    }

    // Add headers
    adapter?.let {
      val sectionDecoration = it.createSectionAdapter(requireContext())
      this.sectionDecoration = sectionDecoration
      recyclerView?.addItemDecoration(sectionDecoration)
    }
  }

  /**
   * Search button was triggered
   */
  override fun onSearchSubmitted(query: String) {
    // Submitting and typing both filter the same way, so the list tracks the query as it is typed.
    adapter?.filter(query)
  }

  /**
   * Search query changed
   */
  override fun onSearchTextChanged(query: String) {
    adapter?.filter(query)
  }

  /**
   * Back button was clicked
   */
  override fun onBackClicked() = navigateBack()

  override fun onSearchClosed() {}

  override fun onSearchCleared() {}

  /**
   * Voice search button was clicked
   */
  override fun onVoiceSearchClicked() {
    startVoiceSearch()
  }

  /**
   * Menu item clicks are handled by [NavigationActions.handleMenuItem]
   */
  override fun onMenuItemClicked(menuItem: MenuItem): Boolean {
    return NavigationActions.handleMenuItem(this, menuItem)
  }

  override fun onFocusChanged(hasFocus: Boolean) {}

  //region Speech

  private class SpeechResultRunnable(private val result: String, private val userGroupEditFragment: UserGroupEditFragment) : Runnable {
    override fun run() {
      userGroupEditFragment.searchToolbar?.setQuery(result, true)
    }
  }

  /**
   * Start speech to text recognizer
   */
  private fun startVoiceSearch() {
    val speechToTextIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    speechToTextIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    speechToTextIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
    speechToTextIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

    // Request code 13 is what onActivityResult checks to pick out the recognizer's answer.
    startActivityForResult(speechToTextIntent, 13)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == 13 && resultCode == Activity.RESULT_OK && data != null) {
      val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
      // EXTRA_MAX_RESULTS was 1, so only the first result is read, and it may be missing.
      val firstResult = results?.firstOrNull()

      if (firstResult?.isNotBlank() == true) {
        // Posting defers the setQuery call until after the result callback returns.
        handler.post(SpeechResultRunnable(firstResult, this))
      }
    }
  }

  //endregion

  override fun onUserGroupSelected(userGroup: LogonOrganization) {
    // Update the active cms organization and notify about the changed user profile
    val manager = RepositoryManager.instance(requireContext())
    // Persists the choice under the same setting that onActivityCreated reads to preselect a
    // group.
    manager.set(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION, userGroup.id)
    LocalBroadcastManager.getInstance(requireContext())
      .sendBroadcast(Repository.Broadcast.createUpdateIntentFor(Repository.Type.USER_PROFILE, "*"))

    // The forced sync runs after the broadcast, so listeners get told of the change before fresh
    // profile data arrives.
    manager.requestSync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE)

    navigateBack()
  }

  companion object {

    @JvmStatic
    fun newInstance(): UserGroupEditFragment {
      val bundle = Bundle().apply {
        // Passes the title string resource under the key module_title_id.
        putInt("module_title_id", R.string.usergroup_change)
      }
      return UserGroupEditFragment().apply {
        arguments = bundle
      }
    }
  }

}
