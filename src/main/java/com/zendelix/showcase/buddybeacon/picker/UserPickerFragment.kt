/*
 * Shows a people picker: a search toolbar opened at once, a suggestion list backed by
 * SuggestionAdapter, and a done button that reports the selected ids to the registered
 * SelectionListener and closes. Typed or spoken queries go to the view model. Its users data
 * replaces the rows and header decoration, its followers data becomes the adapter filter, and its
 * loading flag toggles the toolbar progress. The view model is made in onCreate and the views and
 * adapter in onCreateView. The observers are attached only in onActivityCreated, once both exist.
 */
package com.zendelix.showcase.buddybeacon.picker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.viewmodel.UserSuggestViewModel as UserPickerViewModel
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.framework.views.StandardButton

class UserPickerFragment : NavigationRequest(),
    SearchToolbar.SearchToolbarListener {

    private lateinit var searchView: SearchToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var doneBtn: StandardButton

    private var decoration: RecyclerView.ItemDecoration? = null
    private var adapter: SuggestionAdapter? = null

    private lateinit var viewModel: UserPickerViewModel
    private var listener: SelectionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so results survive a configuration change.
        viewModel = ViewModelProvider(this).get(UserPickerViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Analytics.trackScreen(null, this)
        val layout = LayoutHolder.create(R.layout.fragment_user_picker, inflater, container)
        searchView = layout.find(R.id.search_view) as SearchToolbar
        searchView.setListener(this)
        searchView.setArrowOnly(true)
        searchView.openSearch()
        doneBtn = layout.find(R.id.done_button) as StandardButton
        doneBtn.setOnClickListener {
            // With no listener set, the selection is dropped but the screen still closes.
            listener?.onUsersSelected(adapter?.copySelectedIds())
            navigationDelegate.close()
        }
        recyclerView = layout.find(R.id.suggestion_list) as RecyclerView
        adapter = SuggestionAdapter(this)
        recyclerView.adapter = adapter
        val root = layout.rootView
        setupView(root)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel.getUsers().observe(lifecycleOwner(), object : Observer<UserPickerViewModel.UserSuggestState?> {
            override fun onChanged(state: UserPickerViewModel.UserSuggestState?) {
                when (state) {
                    // A null state empties rows and headers but keeps the ids already ticked.
                    null -> adapter?.clearSuggestions()
                    else -> adapter?.setSuggestions(
                        state.userSuggest.suggestions,
                        state.userSuggest.preparedHeaders
                    )
                }
                // Runs after every update, including the null case, so headers always match the
                // current map.
                replaceDecoration()
            }
        })
        viewModel.getFollowers().observe(lifecycleOwner(), object : Observer<List<String>?> {
            override fun onChanged(followers: List<String>?) {
                // Ids in this list become unselectable in the adapter.
                adapter?.setFilter(followers)
            }
        })
        viewModel.loading.observe(lifecycleOwner(), object : Observer<Boolean> {
            override fun onChanged(loading: Boolean) {
                searchView.setProgressVisible(loading)
            }
        })
    }

    /**
     * The old decoration is removed first so headers are not drawn twice. createHeaderDecoration
     * always returns an instance, so a new one is always added.
     */
    private fun replaceDecoration() {
        decoration?.let(recyclerView::removeItemDecoration);
        adapter?.createHeaderDecoration(requireContext())?.let { newDecoration ->
            decoration = newDecoration
            recyclerView.addItemDecoration(newDecoration)
        }
    }

    fun setListener(listener: SelectionListener) {
        this.listener = listener
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean = false

    override fun onBackClicked() {
        navigationDelegate.close()
    }

    override fun onSearchOpened() {
        // not interested
    }

    /**
     * The fragment closes only while resumed, so a cancel reported while it is not in the
     * foreground leaves it open.
     */
    override fun onSearchCancelled() {
        if (isResumed) {
            navigationDelegate.close()
        }
    }

    override fun onQueryChanged(query: String?) {
        // not interested
    }

    override fun onSearchSubmitted(query: String?) {
        // A null query is ignored. Results come back through the getUsers observer, not from this
        // call.
        query?.let { viewModel.search(query) }
    }

    override fun onFilterChanged(isActive: Boolean) {
        // not interested
    }

    override fun onVoiceSearchClicked() {
        startSpeechRecognition()
    }

    private fun startSpeechRecognition() {
        // Asks the platform recognizer for free-form speech and at most one result, with a
        // localized prompt.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            .putExtra(
                RecognizerIntent.EXTRA_PROMPT,
                requireContext().resources.getString(R.string.talk_now)
            )
            .putExtra(
                RecognizerIntent.EXTRA_MAX_RESULTS, 1
            )
        // The request code lets onActivityResult tell this result apart from others.
        startActivityForResult(intent, REQUEST_SPEECH_RECOGNITION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SPEECH_RECOGNITION
            && resultCode == Activity.RESULT_OK
            && data != null
        ) {
            // Only the first transcript is used. A missing or blank one is discarded below.
            val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            if (result != null && !result.isBlank()) {
                // Posting defers setQuery to a later pass of the main thread instead of running it
                // inside the result callback.
                searchView.post { searchView.setQuery(result, true) }
            }
        }
    }

    /**
     * As a fun interface it can be passed as a lambda.
     */
    fun interface SelectionListener {
        fun onUsersSelected(selectedIds: List<String>?)
    }

    companion object {
        private const val REQUEST_SPEECH_RECOGNITION = 20

        @JvmStatic
        fun newInstance(): UserPickerFragment = UserPickerFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.buddybeacon_people_picker_heading)
            }
        }
    }

}
