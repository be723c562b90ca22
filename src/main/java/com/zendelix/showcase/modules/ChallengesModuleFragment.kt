/*
 * Displays the user's challenges. The list view model emits challenge objects, and each emission
 * is split by the formatter's completion check into id lists that feed snippet galleries. A
 * recommendations gallery is built from a query alongside them. When the fragment is created with
 * the completed flag, a single vertical list of completed challenges is shown instead. A separate
 * sign-up view model triggers a terms dialog and receives the dialog's answer back. Gallery menu
 * taps are routed by the tags the galleries were added under.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.community.UserRecommendationsQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.community.login.EmailLoginFragment
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.viewmodel.ChallengeListViewModel
import com.zendelix.showcase.viewmodel.ChallengeSignupViewModel
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions
import kotlin.jvm.JvmStatic

class ChallengesModuleFragment : NavigationRequest(), Observer<Any?>, SnippetListFragment.ItemClickListener, Snippet.SnippetMenuListener, AlertDialogFragment.OnButtonClickListener {

	private lateinit var viewModel: ChallengeListViewModel
	private lateinit var sharedChallengeSignUpViewModel: ChallengeSignupViewModel
	private lateinit var ooiRepository: FormatterFactory
	/**
	 * Supplies the isCompleted check used to split challenges into open and completed lists.
	 */
	private lateinit var challengesUtils: ChallengeFormatter

	/**
	 * Read from the arguments in onCreate, then used by onChallengesLoaded to choose between the
	 * three galleries and the single completed list.
	 */
	private var showCompletedChallenges: Boolean = false


	companion object {
		@JvmStatic @JvmOverloads
		fun createInstance(showCompletedChallenges: Boolean = false): ChallengesModuleFragment {
			val bundle = Bundle()
			bundle.putInt("module_title_id", R.string.challenges_title_mychallenges)
			bundle.putBoolean("show_completed_challenges", showCompletedChallenges)

			val fragment = ChallengesModuleFragment()
			fragment.arguments = bundle
			return fragment
		}
	}

	/**
	 * The cast is unchecked. The filters later cast each element to Challenge, so an element of
	 * any other type throws ClassCastException there, not here.
	 */
	override fun onChanged(challenges: Any?) {
		onChallengesLoaded(challenges as List<OoiDetailed>?)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// ViewModelProvider(this) scopes both view models to this fragment's own store.
		viewModel = ViewModelProvider(this).get(ChallengeListViewModel::class.java)
		sharedChallengeSignUpViewModel = ViewModelProvider(this).get(ChallengeSignupViewModel::class.java)
		ooiRepository = FormatterFactory.create(requireContext())
		challengesUtils = ChallengeFormatter(requireContext())
		// Missing arguments or a missing key give false, which selects the three-gallery layout.
		showCompletedChallenges = arguments?.getBoolean("show_completed_challenges", false) ?: false
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return LayoutHolder.inflate(R.layout.fragment_my_challenges_module, inflater, container).apply {
			setupToolbar(find<Toolbar>(R.id.toolbar))
			setupContentView(find<LinearLayout>(R.id.challenge_content_container))
		}.root
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Each emission runs onChallengesLoaded; the galleries (or the completed-only list) replace
		// earlier ones in their containers.
		viewModel.getChallenges().observe(lifecycleOwner(), this)
		// A dialog is shown only when terms must be accepted and the state builds a non-null
		// dialog. Its tag is the one onButtonClick checks.
		sharedChallengeSignUpViewModel.challengeState.observe(lifecycleOwner(), Observer { state ->
			if (state?.isAcceptTermsRequired == true) {
				val dialog = state.buildAcceptTermsDialog(requireContext())
				if (dialog != null) {
					showDialog(dialog, "terms_conditions_dialog")
				}
			}
		})


	}


	/**
	 * All three galleries go into one transaction. For example, open challenge A and completed
	 * challenge B give ids [A] to the first gallery and [B] to the completed one. A null list
	 * passes null ids to both, and challenges with a null id are dropped by mapNotNull.
	 */
	private fun showChallengeLists(challenges: List<OoiDetailed>?) {
		val transaction = childFragmentManager.beginTransaction()

		val myFragment = createGalleryFragment(getString(R.string.community_challenges))
		val myIds = challenges?.filter { challenge -> !challengesUtils.isCompleted(challenge as Challenge) }?.mapNotNull { it.id }
		transaction.replace(R.id.my_challenges_container, myFragment.setListBuilder(buildSnippetsFragment(myIds)).build(), "my_challenges_fragment")

		val title = getString(R.string.challenges_recommended_title)
		// The recommendations gallery does not depend on the loaded challenges, but it is rebuilt
		// on every emission.
		val query = UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.CHALLENGES).build()
		val recommendedFragment = createGalleryFragment(title)
		transaction.replace(R.id.recommended_challenges_container, recommendedFragment.setListBuilder(buildRecommendedSnippets(query)).build(), "recommended_challenges_fragment")

		val completedFragment = createGalleryFragment(getString(R.string.challenge_completed))
		val completedIds = challenges?.filter { challenge -> challengesUtils.isCompleted(challenge as Challenge) }?.mapNotNull { it.id }
		transaction.replace(R.id.completed_challenges_container, completedFragment.setListBuilder(buildSnippetsFragment(completedIds)).build(), "completed_challenges_fragment")

		// When canExecuteTransaction returns false, commit is never called and the containers keep
		// their previous content.
		if (canExecuteTransaction(this))
			transaction.commit()
	}


	/**
	 * Uses the same container and tag as the completed gallery. It sets no mode and no item limit,
	 * so every given id is listed.
	 */
	private fun showCompletedChallengesList(challenges: List<String>?) {
		val transaction = childFragmentManager.beginTransaction()
		val fragment = Snippet.builder()
				.setLargeHeaderPadding(true)
				.setListBuilder(SnippetListFragment.newBuilder()
						.setListIds(challenges)
						.setSwipeToRefresh(false)
						.setNestedScrolling(false)
						.setItemsClickableAndLongClickable(true, false)
						.setEnableAds(false)
						.setBackgroundColor(R.color.oa_gray_background)
						.setOrientation(RecyclerView.VERTICAL)
				)
				.build()


		transaction.replace(R.id.completed_challenges_container, fragment, "completed_challenges_fragment")
		if (canExecuteTransaction(this))
			transaction.commit()
	}

	/**
	 * Returns the builder unfinished so each caller can attach its own list builder before build.
	 */
	private fun createGalleryFragment(title: String?): SnippetFragment.SnippetFragmentBuilder = Snippet.builder()
			.setTitle(title)
			.setShowSeeAll(true)
			.setLargeHeaderPadding(true)


	/**
	 * Lists the given ids in mode 1, showing at most three items vertically without
	 * swipe-to-refresh or ads.
	 */
	private fun buildSnippetsFragment(challenges: List<String>?): SnippetListFragment.Builder =
			SnippetListFragment.newBuilder()
					.setListIds(challenges)
					.setMode(1)
					.setSwipeToRefresh(false)
					.setNestedScrolling(false)
					.setItemsClickableAndLongClickable(true, false)
					.setEnableAds(false)
					.setBackgroundColor(R.color.oa_gray_background)
					.setMaxVisibleItems(3)
					.setOrientation(RecyclerView.VERTICAL)

	/**
	 * Matches buildSnippetsFragment except that the items come from the recommendations query
	 * instead of an id list.
	 */
	private fun buildRecommendedSnippets(query: UserRecommendationsQuery): SnippetListFragment.Builder {
		return SnippetListFragment.newBuilder()
				.setRecommendationsQuery(query)
				.setMode(1)
				.setSwipeToRefresh(false)
				.setNestedScrolling(false)
				.setItemsClickableAndLongClickable(true, false)
				.setEnableAds(false)
				.setBackgroundColor(R.color.oa_gray_background)
				.setMaxVisibleItems(3)
				.setOrientation(RecyclerView.VERTICAL)
	}

	fun onChallengesLoaded(challenges: List<OoiDetailed>?) {
		if (!showCompletedChallenges) {
			showChallengeLists(challenges)
		} else {
			// Opened for completed challenges only: a single list of them replaces the three galleries
			val completedIds = challenges?.filter { challenge -> challengesUtils.isCompleted(challenge as Challenge) }?.mapNotNull { it.id }
			showCompletedChallengesList(completedIds)
		}
	}

	/**
	 * Item taps from any gallery go straight to NavigationActions, whichever list they came from.
	 */
	override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
		NavigationActions.openSnippetFromBuilder(fragment, snippet)
	}

	override fun onSnippetMenu(fragment: Snippet) {
		// The gallery is identified by the tag it was added under in showChallengeLists, so these
		// strings must match the ones passed to transaction.replace.
		if (fragment.tag == "recommended_challenges_fragment") {
			// Any other tag, including the completed gallery's, matches neither branch, so nothing
			// happens.
			Analytics.stopSession()
			navigator().navigate(EmailLoginFragment.EmailLoginFactory.create(), null)

		} else if (fragment.tag == "my_challenges_fragment") {
			Analytics.flushEvents()
			// Opens the full list behind the "see all" entry, offering only the LIST navigation
			// item.
			NavigationActions.showSnippetList(this, fragment, arrayOf(MapListModuleFragment.NavigationItem.LIST), 1)
		}
	}

	/**
	 * Only the positive button accepts; the negative or neutral button passes false. Clicks from
	 * dialogs with any other tag are ignored.
	 */
	override fun onButtonClick(fragment: AlertDialogFragment, which: Int) = fragment.run {
		if ("terms_conditions_dialog" == tag) {
			sharedChallengeSignUpViewModel.acceptTerms(which == DialogInterface.BUTTON_POSITIVE)
		}
	}
}
