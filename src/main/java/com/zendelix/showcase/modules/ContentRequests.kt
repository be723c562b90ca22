package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.showcase.content.challenge.ChallengeLeaderboardFragment
import com.zendelix.showcase.content.challenge.ParticipantClickListener
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.BasketSelector
import com.zendelix.showcase.content.verbose.OoiImagesFragment
import com.zendelix.showcase.content.verbose.QuestionsPreviewFragment
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.WeatherForecastFragment
import com.zendelix.showcase.content.verbose.views.OoiDetailedHandler
import com.zendelix.showcase.content.verbose.views.OoiDetailedModule
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MenuUtils
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.GpxDialogFragment
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.purchase.PurchaseViewContract
import com.zendelix.showcase.viewmodel.AvailabilityViewModel
import java.io.File

/**
 * The detail page of one object (tour, POI, hut, ...): loads it by id and type, binds every
 * [OoiDetailedModule] of its layout to it, and performs the [VerboseAction]s that modules, the
 * toolbar menu and sub-pages send. Sub-pages ([openPage]) are children of this page, so they share
 * its [AvailabilityViewModel] and its arguments, and send their actions here.
 */
class ContentRequests : NavigationRequest(), ActionListener, Observer<OoiDetailed?>, AlertDialogFragment.OnButtonClickListener,
    BasketSelector.BasketAddListener, ParticipantClickListener, GpxDialogFragment.ExportCallback {

    enum class Mode { DEFAULT, PREVIEW }

    private lateinit var viewModel: AvailabilityViewModel
    private var toolbar: Toolbar? = null
    private var modules: List<OoiDetailedModule> = emptyList()

    /** The object shown, once loaded. */
    var detailed: OoiDetailed? = null
        private set

    /** Whether the object is on the user's "my map" list; the menu item shows it. */
    var isOnMyMap = false
        private set

    /** Hands out the map once the host has it (download area, track recorder start). */
    fun interface MapProvider {
        fun withMap(listener: ResultListener<MapBoxFragment.MapInteraction>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(AvailabilityViewModel::class.java)
        // The page leaves (and returns) with a transition of its own, an empty one: with none, the image viewer opened
        // from the page's photo (which shares no element) had the fragment library run the platform's default transition
        // over the pages, whose fade-out puts a hidden view's shown child back into it; the elevation profile's hidden
        // page dots (a TabLayout) take no child but their tabs and threw
        exitTransition = TransitionSet()
        // The object goes to the recently viewed list once, when the page is first made (a preview shows a draft).
        val id = requireArguments().getString(ARG_ID)
        if (id != null && savedInstanceState == null && requireArguments().getSerializable(ARG_MODE) != Mode.PREVIEW) {
            RepositoryManager.instance(requireContext()).baskets
                .updateItems(BasketsRepository.BasketId.RECENTLY_VIEWED.localId, BasketsRepository.Utils.BasketOp.ADD, id).async(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ooi_detail, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        setToolbar(toolbar)
        modules = findModules(view.findViewById(R.id.ooi_detail_modules), mutableListOf())
        modules.forEach { it.setListener(this) }
        val billing = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
        modules.filterIsInstance<PurchaseViewContract>().forEach { it.provide(this, billing) }
        // the page shows the profile's chart, its drawer open across the page
        modules.filterIsInstance<OoiElevationProfileView>().forEach { it.setDrawerOpen(true) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val id = args.getString(ARG_ID) ?: return
        val type = args.getSerializable(ARG_TYPE) as OoiType?
        setTitle(args.getString(ARG_TITLE))
        // What the opening snippet knows is shown at once, before the object arrives.
        if (type != null) {
            val imageId = args.getString(ARG_IMAGE_ID)
            modules.filterIsInstance<OoiDetailedHandler>().forEach {
                it.bindOoi(OAGlide.with(this), id, args.getString(ARG_TITLE), type, imageId, null)
            }
        }
        viewModel.loadOoiDetailed(id, type, args.getString(ARG_SHARE_TOKEN)).observe(viewLifecycleOwner, this)
    }

    /** An object that can't be loaded (null) leaves the page as the opening snippet showed it. */
    override fun onChanged(value: OoiDetailed?) {
        value ?: return
        detailed = value
        setTitle(value.title)
        val glide = OAGlide.with(this)
        val formatter = FormatterFactory.create(requireContext())
        modules.forEach { it.bind(oa, glide, formatter, value) }
        // The forecast teaser is given for the object's point; it is added once, not again on a reload.
        if (value.point != null && childFragmentManager.findFragmentById(R.id.ooi_detail_weather) == null) {
            childFragmentManager.beginTransaction().add(R.id.ooi_detail_weather, WeatherForecastFragment.newInstance(value.id, value.type)).commitNow()
        }
        // The community's photos and questions of an object that offers its questions (a challenge offers them as a
        // row, where it allows comments), their create buttons where asking is offered. Added once, as the teaser.
        if (childFragmentManager.findFragmentById(R.id.ooi_detail_questions) == null && value !is Challenge
            && VerboseAction.OPEN_QUESTIONS.isAvailableFor(requireContext(), value)) {
            val create = VerboseAction.NEW_QUESTION.isAvailableFor(requireContext(), value)
            childFragmentManager.beginTransaction()
                .add(R.id.ooi_detail_images, OoiImagesFragment.newInstance(value.id, value.title.orEmpty(), value.type, create))
                .add(R.id.ooi_detail_questions, QuestionsPreviewFragment.newInstance(value.id, value.title.orEmpty(), value.type, create))
                .commitNow()
        }
        // A challenge's leaderboard, with the user's own rank; its "Show all" opens the whole leaderboard here.
        if (value is Challenge && childFragmentManager.findFragmentById(R.id.ooi_detail_leaderboard) == null) {
            val leaderboard = ChallengeLeaderboardFragment().builder().setOoiId(value.id).setShowPreview(true).build()
            leaderboard.setCallback(this)
            childFragmentManager.beginTransaction().add(R.id.ooi_detail_leaderboard, leaderboard).commitNow()
        }
        initMenu(value)
    }

    private fun initMenu(value: OoiDetailed) {
        val menu = toolbar?.menu ?: return
        menu.clear()
        // A preview (e.g. of an edited draft) shows the object without its actions.
        if (requireArguments().getSerializable(ARG_MODE) == Mode.PREVIEW) return
        // A type without a menu (challenge, region, pages) is 0.
        MenuUtils.getMenuResource(requireContext(), value).takeIf { it != 0 }?.let { toolbar?.inflateMenu(it) }
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val action = VerboseAction.fromMenuItemId(item.itemId)
            item.isVisible = action != null && action.isAvailableFor(requireContext(), value)
            if (item.isVisible) MenuUtils.updateMenuItem(requireContext(), item, value)
        }
        toolbar?.setOnMenuItemClickListener { item ->
            VerboseAction.fromMenuItemId(item.itemId)?.let { onAction(it) } != null
        }
    }

    /** Performs an action on the shown object; an action not available for it is ignored. */
    override fun onAction(action: VerboseAction) {
        val shown = detailed ?: return
        if (action.isAvailableFor(requireContext(), shown)) {
            action.perform(this, shown, emptyList<Pair<View, String>>())
        }
    }

    /**
     * The actions that ask first (their dialog's tag names the request) run once confirmed: leaving a challenge, completing
     * a plan, a track's route, and the download's removal or start (with its images as the box says).
     */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        if (which != DialogInterface.BUTTON_POSITIVE) return
        when (dialog.tag) {
            VerboseAction.REQUEST_CHALLENGE_LEAVE.name -> onAction(VerboseAction.CHALLENGE_LEAVE)
            VerboseAction.REQUEST_CONVERT_PLAN_TO_ROUTE.name -> onAction(VerboseAction.CONVERT_PLAN_TO_ROUTE)
            VerboseAction.REQUEST_CONVERT_TRACK_TO_ROUTE.name -> onAction(VerboseAction.CONVERT_TRACK_TO_ROUTE)
            VerboseAction.REQUEST_DOWNLOAD.name -> onAction(when {
                // the content's offline map (and its offline copy) goes too: Offline content lists it no more, the page's
                // offline state follows the maps' delete broadcast
                dialog.dialogTags?.firstOrNull() == "remove_download" -> VerboseAction.REMOVE_DOWNLOAD.also {
                    detailed?.let { RepositoryManager.instance(requireContext()).offlineMaps.deleteByRelatedObjectIds(listOf(it.id)).async(null) }
                }
                dialog.checkboxChecked -> VerboseAction.DOWNLOAD
                else -> VerboseAction.DOWNLOAD_WITHOUT_IMAGES
            })
        }
    }

    /** The exported GPX file goes to the sharing chooser. */
    override fun onExport(dialog: GpxDialogFragment, file: File) =
        IntentFactory.shareFiles(requireContext(), listOf(file), detailed?.title ?: file.name)

    /** A participant tapped on the challenge's leaderboard preview opens their profile, as on the whole leaderboard. */
    override fun onParticipantClick(fragment: ChallengeLeaderboardFragment?, item: ChallengeParticipant, author: Author) =
        NavigationActions.openAuthor(this, author, item.id, fragment?.loadSharedElements(item))

    /** Shows a sub-page of this object above the modules; back returns to the modules. */
    fun openPage(page: Fragment) {
        childFragmentManager.beginTransaction()
            .replace(R.id.ooi_detail_page_container, page)
            .addToBackStack(null)
            .commit()
    }

    override fun onBackPressed(): Boolean {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return super.onBackPressed()
    }

    fun getNavigator(): BaseFragment.NavigationDelegate = navigator()

    fun getMapProvider() = MapProvider { addMapResultListener(it) }

    fun openMap() = showMap()

    /** The map shown over the page shows the object, as the map page shows a selected one: drawn, the camera on it. */
    override fun onMapShown() {
        val shown = detailed ?: return
        addMapResultListener { it?.run { applyState(dataSetState.withDetailed(shown)); zoomTo(shown, true) } }
    }

    fun reload() = viewModel.refresh()

    /** The object changed on the server (e.g. starred): loads it again. */
    fun refresh(changed: OoiDetailed?) = reload()

    fun setOnMyMap(onMyMap: Boolean) {
        isOnMyMap = onMyMap
        detailed?.let { initMenu(it) }
    }

    /** A list (basket) that holds [ids] changed: the menu's bookmark and my-map states follow it. */
    fun onBasketUpdated(source: Fragment?, basket: Basket?, ids: Set<String>) {
        detailed?.takeIf { ids.contains(it.id) }?.let { initMenu(it) }
    }

    /** The bookmark dialog added the object to a list. */
    override fun onBasketAdded(selector: BasketSelector, basket: BasketSnippet, ooiIds: Set<String>) =
        onBasketUpdated(selector, basket as? Basket, ooiIds)

    private fun findModules(view: View?, into: MutableList<OoiDetailedModule>): List<OoiDetailedModule> {
        if (view is OoiDetailedModule) into.add(view)
        if (view is ViewGroup && view !is OoiDetailedModule) {
            for (i in 0 until view.childCount) findModules(view.getChildAt(i), into)
        }
        return into
    }

    companion object {
        const val ARG_ID = "ooi_id"
        const val ARG_TYPE = "ooi_type"
        const val ARG_SHARE_TOKEN = "ooi_share_token"
        private const val ARG_TITLE = "ooi_title"
        private const val ARG_IMAGE_ID = "ooi_image_id"
        private const val ARG_MODE = "ooi_mode"

        @JvmStatic
        @JvmOverloads
        fun forId(id: String, type: OoiType?, mode: Mode = Mode.DEFAULT, shareToken: String? = null): ContentRequests =
            forSnippet(id, null, type, null, shareToken, mode)

        @JvmStatic
        @JvmOverloads
        fun forSnippet(snippet: OoiSnippet, mode: Mode = Mode.DEFAULT): ContentRequests =
            forSnippet(snippet.id, snippet.title, snippet.type, snippet.primaryImage?.id, null, mode)

        @JvmStatic
        fun forSnippet(id: String, title: String?, type: OoiType?, imageId: String?, shareToken: String?, mode: Mode?) =
            ContentRequests().apply {
                arguments = Bundle().apply {
                    putString(ARG_ID, id)
                    putSerializable(ARG_TYPE, type)
                    putString(ARG_TITLE, title)
                    putString(ARG_IMAGE_ID, imageId)
                    putString(ARG_SHARE_TOKEN, shareToken)
                    putSerializable(ARG_MODE, mode ?: Mode.DEFAULT)
                }
            }

        @JvmStatic
        fun fromSuggestion(suggestion: OoiSuggestion) = forId(suggestion.id, null)

        /** The content source (an organization) of an object. */
        @JvmStatic
        fun forSource(source: Source) = forId(source.id, OoiType.ORGANIZATION)

        @JvmStatic
        fun create(source: Source) = forSource(source)

        /** A related region (e.g. a user's home region). */
        @JvmStatic
        fun create(region: IdObject) = forId(region.id, OoiType.REGION)

        @JvmStatic
        fun openContent(id: String, type: OoiType?) = forId(id, type)

        @JvmStatic
        fun ooiDetail(id: String, type: OoiType?) = forId(id, type)

        @JvmStatic
        fun createOoiRequest(id: String, type: OoiType?) = forId(id, type)

        @JvmStatic
        fun createRequest(id: String, type: OoiType?) = forId(id, type)
    }
}
