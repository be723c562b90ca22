/*
 * Shows a list of knowledge page configs as a frameless, full-screen dialog of swipeable pages,
 * and turns each page's callbacks into links, navigation, login or dismissal. newInstance puts the
 * configs in the arguments bundle. onCreate reads them, and onCreateView gives them to a
 * FragmentPagerAdapter. The selected page is tracked in currentPage and saved across recreation.
 * Login actions set a state on the view model instead of dismissing, and the user observer from
 * onActivityCreated closes the dialog once that state is set and a user appears.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.viewmodel.KnowledgeViewModel
import com.zendelix.showcase.viewmodel.KnowledgeViewModel.LoginState.NONE
import com.zendelix.showcase.viewmodel.KnowledgeViewModel.LoginState.REQUESTED
import com.zendelix.showcase.viewmodel.KnowledgeViewModel.LoginState.REQUESTED_WITH_REDIRECT
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.HuaweiSettingsIntents
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.modules.TourPlannerFragment

class KnowledgePageSliderDialog : BaseDialogFragment(), KnowledgePageFragment.Listener {

  /**
   * An optional listener that will be notified about the user's interaction with the slider pages.
   */
  @BaseFragment.ChildListener
  private var listener: KnowledgePageSliderListener? = null

  /**
   * Set in onCreateView. The dots strip stays null unless there are at least two pages.
   */
  private var pager: ViewPager? = null
  private var dotsLayout: TabLayout? = null

  /**
   * Index of the selected page. The page change listener updates it and onSaveInstanceState stores
   * it, so a recreated dialog reopens on the same page.
   */
  private var currentPage: Int = 0

  private var pagerAdapter: KnowledgePagerAdapter? = null
  private lateinit var viewModel: KnowledgeViewModel

  private lateinit var knowledgePageConfigs: List<KnowledgePageFragment.Config>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Set in onCreate so the frameless, transparent full-screen style applies when the dialog is
    // built.
    setStyle(STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)

    // Scoped to this dialog, so the login state set by onAction survives configuration changes.
    viewModel = ViewModelProvider(this).get(KnowledgeViewModel::class.java)

    // A missing arguments bundle or key gives an empty list, so the pager shows zero pages instead
    // of failing.
    val configs: ArrayList<KnowledgePageFragment.Config>? = arguments?.getParcelableArrayList(ARG_CONFIGS)
    knowledgePageConfigs = configs?.toList() ?: emptyList()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // A user alone does nothing here. Only after a login action has set state to REQUESTED or
    // REQUESTED_WITH_REDIRECT does a non-null user close the dialog, and the redirect flag follows
    // that state.
    viewModel.loadUser().observe(this, object : Observer<User?> {
      override fun onChanged(user: User?) {
        handleUser(user)
      }

      fun handleUser(user: User?) {
        when (viewModel.state) {
          NONE -> {
          }
          REQUESTED -> if (user != null) {
            dismissAndOpenCommunity(false)
          }
          REQUESTED_WITH_REDIRECT -> if (user != null) {
            dismissAndOpenCommunity(true)
          }
        }
      }
    })
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    Analytics.trackScreen(null, this)

    val rootView = inflater.inflate(R.layout.fragment_knowledge_page_slider, container, false)
    pager = rootView.findViewById(R.id.knowledge_page_view_pager)

    pagerAdapter = KnowledgePagerAdapter(childFragmentManager, knowledgePageConfigs)
    // Dots appear only for two or more pages, since a single page has nothing to swipe to.
    if (knowledgePageConfigs.size > 1) {
      dotsLayout = rootView.findViewById(R.id.knowledge_page_view_pager_dots)
      dotsLayout?.setupWithViewPager(pager, true)
    }

    pager?.adapter = pagerAdapter

    pager?.offscreenPageLimit = 0
    // The restore runs after the adapter is set, so currentItem has pages to select. Without saved
    // state the pager starts at page 0.
    if (savedInstanceState != null) {
      currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE, 0)
      pager?.currentItem = currentPage
    }

    pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
      override fun onPageSelected(position: Int) {
        currentPage = position
      }

      override fun onPageScrollStateChanged(state: Int) {}
    })

    return rootView
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    outState.putInt(KEY_CURRENT_PAGE, currentPage)
  }

  //region Slider pages
  class KnowledgePagerAdapter(fragmentManager: FragmentManager, private val pages: List<KnowledgePageFragment.Config>) :
    FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
      // Every page but the last gets 0 as the second argument, and the last gets 8. With three
      // pages, positions 0 and 1 get 0 and position 2 gets 8.
      return KnowledgePageFragment.newInstance(pages[position], if (position < pages.size - 1) 0 else 8)
    }

    override fun getCount(): Int {
      return pages.size
    }
  }
  //endregion

  //region Knowledge page callbacks
  override fun onClose(fragment: KnowledgePageFragment) {
    // dismiss commits a fragment transaction, which throws once state has been saved, so the
    // listener and dismiss are skipped then.
    if (isDetached || isStateSaved) {
      return
    }

    listener?.onDismissRequested(this)
    dismiss()
  }

  override fun onNext(fragment: KnowledgePageFragment) {
    // Moves one page forward from the current one.
    pager?.let { it.currentItem = it.currentItem + 1 }
  }

  override fun onAction(fragment: KnowledgePageFragment, action: KnowledgePageFragment.Action) {
    when (action) {
      KnowledgePageFragment.Action.OPEN_LINK -> {
        // Without the extra, the method returns here, which also skips the dismiss after the when
        // block.
        val url: String = fragment.config.extras?.getString(EXTRA_URL) ?: return
        startActivity(IntentFactory.createUrlIntent(requireContext(), url))
      }
      KnowledgePageFragment.Action.OPEN_OOI -> {
        val id: String = fragment.config.extras?.getString(EXTRA_OOI_ID) ?: return
        // A missing or non-OoiType extra gives a null type, and the request is still made.
        val type: OoiType? = fragment.config.extras?.getSerializable(EXTRA_OOI_TYPE) as? OoiType

        mainActivityCallback.navigate(ContentRequests.createOoiRequest(id, type), null)
      }
      KnowledgePageFragment.Action.OPEN_TOUR_PLANNER -> {
        mainActivityCallback.navigate(TourPlannerFragment.factory.createInstance(), null)
      }
      KnowledgePageFragment.Action.LOGIN -> {
        // Login keeps this dialog open. If a user already exists it closes at once. Otherwise the
        // state is set before the community dialog opens, so the user observer can close this
        // dialog after login.
        UserFeatureGate.observeHasUser(this) {
          if (it) {
            dismissAndOpenCommunity(false)
          } else {
            viewModel.state = REQUESTED

            NavigationActions.showDialogCommunity(this, true, null)
          }
        }
      }
      KnowledgePageFragment.Action.LOGIN_WITH_REDIRECT -> {
        UserFeatureGate.observeHasUser(this) {
          if (it) {
            dismissAndOpenCommunity(true)
          } else {
            // Same flow as LOGIN, but a later user also triggers navigation to the community
            // screen.
            viewModel.state = REQUESTED_WITH_REDIRECT

            NavigationActions.showDialogCommunity(this, false, null)
          }
        }
      }
      KnowledgePageFragment.Action.OPEN_PLANS -> {
        MyPageAction.openPlans(mainActivityCallback, requireContext())
      }
      KnowledgePageFragment.Action.OPEN_HUAWEI_SETTINGS -> {
        HuaweiSettingsIntents.createIntent(requireContext())?.let { startActivity(it) }
      }
      KnowledgePageFragment.Action.OPEN_FEATURE -> {
        listener?.onOpenRequested(this)
      }
      KnowledgePageFragment.Action.BECOME_PRO -> {
        NavigationActions.showDialogCommunityCounterDefault(this)
      }
      KnowledgePageFragment.Action.OPEN_LIST -> {
        listener?.onOpenRequested(this)
      }
      KnowledgePageFragment.Action.CLOSE -> {
        dismiss()
      }
    }
    // Every action that reaches this point closes the dialog, except the two login actions, which
    // leave closing to the gate callback or the user observer.
    if (action != KnowledgePageFragment.Action.LOGIN && action != KnowledgePageFragment.Action.LOGIN_WITH_REDIRECT) {
      dismiss()
    }
  }

  override fun onReadMore(fragment: KnowledgePageFragment, ooiId: String) {
    // The dialog closes first, then the knowledge page with the given id is requested through the
    // main activity callback.
    dismiss()
    mainActivityCallback.navigate(ContentRequests.createOoiRequest(ooiId, OoiType.KNOWLEDGE_PAGE), null)
  }
  //endregion

  private fun dismissAndOpenCommunity(redirect: Boolean) {
    // Same saved-state guard as onClose, because this is also reached from asynchronous callbacks.
    if (isDetached || isStateSaved) {
      return
    }

    dismiss()

    // Only the redirect variant navigates to the community screen after dismissing. The plain
    // variant just closes the dialog.
    if (redirect) {
      mainActivityCallback.navigateTo(TAG_FRAGMENT_COMMUNITY)
    }
  }

  /**
   * A kind of lightweight listener interface.
   */
  interface KnowledgePageSliderListener {
    /**
     * Called from onClose just before the dialog dismisses itself.
     */
    fun onDismissRequested(dialog: KnowledgePageSliderDialog)
    /**
     * Called for OPEN_FEATURE and OPEN_LIST, and onAction dismisses the dialog right after.
     */
    fun onOpenRequested(dialog: KnowledgePageSliderDialog)
  }

  companion object {
    private const val KEY_CURRENT_PAGE = "current_page"

    private const val ARG_CONFIGS = "knowledge_page_configs"

    private const val EXTRA_URL = "url"
    private const val EXTRA_OOI_ID = "ooi_id"
    private const val EXTRA_OOI_TYPE = "ooi_type"

    private const val TAG_FRAGMENT_COMMUNITY = "community"

    /**
     * Creates a new instance of the dialog. Pass in a list of [KnowledgePageFragment.Config] to specify which pages to show.
     *
     * @param knowledgePageConfigs The config list, not null.
     * @return The dialog.
     */
    @JvmStatic
    fun newInstance(knowledgePageConfigs: List<KnowledgePageFragment.Config>): KnowledgePageSliderDialog {
      val bundle = Bundle()
      // Bundle stores parcelable lists only as ArrayList, so the given list is copied into one.
      bundle.putParcelableArrayList(ARG_CONFIGS, ArrayList(knowledgePageConfigs))

      val dialog = KnowledgePageSliderDialog()
      dialog.arguments = bundle
      return dialog
    }
  }
}
