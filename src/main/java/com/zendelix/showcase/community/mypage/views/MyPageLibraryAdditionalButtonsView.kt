/*
 * Builds a list of library buttons, each showing an entry count and turning taps into MyPageAction
 * events for the current MyPageActionListener. The constructor adds a header and the buttons that
 * do not depend on the user; each stores its count request as a Runnable tag through readCount,
 * which also runs it at once. Every showContent call with a user re-runs those tagged requests,
 * and a call that finds no user-dependent buttons yet appends facility and download buttons where
 * flags and the user allow. A null user strips those appended buttons again, using buttonCount to
 * know how many trailing children are theirs. The nested listeners all route their results into
 * setCountText.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.children
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.content.SectionListLayout
import com.zendelix.showcase.framework.membership.findContentPermission
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.user.UserFeatureGate

/**
 * A view that contains various buttons for different types of content that can be of interest
 * in a personal library.
 */
class MyPageLibraryAdditionalButtonsView(context: Context, attrs: AttributeSet?) :
    SectionListLayout(context, attrs), MyPageView {

    /**
     * Read when a button is tapped, not when it is built, so clicks reach the listener set most
     * recently and do nothing while it is null.
     */
    private var listener: MyPageActionListener? = null
    /**
     * Number of user-dependent buttons appended by showContent; they sit after every child added
     * by setupButtons, so removing this many children from the end removes exactly them. It stays
     * 0 when neither condition holds, which makes the next showContent with a user check the
     * conditions again.
     */
    private var buttonCount = 0

    init {
        setupButtons()
    }

    override fun showContent(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // The let lambda yields Unit, not null, so the run branch below is taken only when user
        // itself is null.
        user?.let {
            // The page shows its content anew after a sync: each button's count is read again
            children.forEach { button -> (button.tag as? Runnable)?.run() }
            // A nonzero count means the user-dependent buttons already exist; adding them again
            // would duplicate them.
            if (buttonCount > 0) {
                // No need to re-setup buttons
                return@let
            }

            // Locations need both the feature flag and the user's CREATE_OF permission on facility
            // content.
            val showLocations = resources.getBoolean(R.bool.dms__enabled) &&
                it.findContentPermission(OoiType.FACILITY).contains(Permission.CREATE_OF)

            if (showLocations) {
                addStyledButtonForResource(
                    R.string.my_facility, R.drawable.ic_guidepost_24dp
                ).apply {
                    setOnClickListener {
                        listener?.onAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
                    }

                    // This button is added after construction but gets its tag the same way, so
                    // later showContent calls re-read the facility count as well.
                    readCount(this) { RepositoryManager.instance(context).facilities.countRequest
                        .async(FacilitiesCountListener(this, this@MyPageLibraryAdditionalButtonsView)) }
                }
                buttonCount++
            }

            // Downloads need the offline flag plus any one of: pro account upgrades enabled,
            // offline storage for this user, or the destination app flag.
            val showOfflineFeatures = resources.getBoolean(R.bool.offline__enabled) &&
                (PurchaseSettings.areProAccountUpgradesEnabled(context)
                        || UserFeatureGate.hasOfflineStorage(it)
                        || resources.getBoolean(R.bool.destination_app__enabled))

            if (showOfflineFeatures) {
                addStyledButtonForResource(
                    R.string.my_downloads, R.drawable.ic_download_24dp
                ).apply {
                    setOnClickListener {
                        listener?.onAction(MyPageAction.OPEN_DOWNLOADS)
                    }

                    // This count is set once from OfflineMapsLiveData and no Runnable tag is
                    // stored, so the re-read loop at the top of showContent does not refresh it.
                    setCountText(this, OfflineMapsLiveData.countOfflineMaps(context))
                }
                buttonCount++
            }
        } ?: run {
            // Removes from the end because the user-dependent buttons were appended last; the
            // childCount check stops the loop if children run out first, and the reset below
            // covers that case. With buttonCount 2, the downloads button goes first, then the
            // facility button.
            while (buttonCount > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                buttonCount--
            }
            buttonCount = 0
        }
    }

    override fun setActionListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    private fun setupButtons() {
        val repositoryManager = RepositoryManager.instance(context)

        visibility = View.VISIBLE

        addHeaderForResource(R.string.community_myContents, false, true)

        addStyledButtonForResource(
            R.string.community_myTracks, R.drawable.ic_menu_record_selected_24dp
        ).apply {
            setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_TRACKS)
            }

            // The lambda becomes the Runnable that readCount keeps in the button's tag, so this
            // same request is sent again on each showContent with a user.
            readCount(this) { repositoryManager.tracks
                .countRequest
                .async(TracksCountListener(this, this@MyPageLibraryAdditionalButtonsView, repositoryManager)) }
        }

        addStyledButtonForResource(
            R.string.myPlans, R.drawable.ic_tourplanner_24dp
        ).apply {
            setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_PLANS)
            }

            // Plans and routes split the tours by the PLAN label: this query keeps tours having
            // it, and the routes query keeps tours not having it.
            readCount(this) { repositoryManager.tours
                .loadTourCount(ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build(), null)
                .async(PlansCountListener(this, this@MyPageLibraryAdditionalButtonsView, repositoryManager)) }
        }

        addStyledButtonForResource(
            R.string.myTours, R.drawable.ic_tour_uni_24dp
        ).apply {
            setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_ROUTES)
            }

            readCount(this) { repositoryManager.tours
                .loadTourCount(ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build(), null)
                .async(RoutesCountListener(this, this@MyPageLibraryAdditionalButtonsView, repositoryManager)) }
        }

        // The lists button is added only when the community flag is off.
        if (!context.resources.getBoolean(R.bool.community__enabled)) {
            addStyledButtonForResource(
                R.string.ownLists, R.drawable.ic_list_24dp
            ).apply {
                setOnClickListener {
                    listener?.onAction(MyPageAction.OPEN_BASKETS)
                }

                readCount(this) { repositoryManager.baskets
                    .countRequest
                    .async(BasketsCountListener(this, this@MyPageLibraryAdditionalButtonsView, repositoryManager)) }
            }
        }

        addStyledButtonForResource(
            R.string.community_myPois, R.drawable.ic_marker_alt_24dp
        ).apply {
            setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_POIS)
            }

            readCount(this) { repositoryManager.pois
                .countRequest
                .async(PoisCountListener(this, this@MyPageLibraryAdditionalButtonsView, repositoryManager)) }
        }

        addStyledButtonForResource(
            R.string.community_myImages, R.drawable.ic_image_24dp
        ).apply {
            setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_IMAGES)
            }

            readCount(this) { repositoryManager.images
                .countRequest
                .async(ImagesCountListener(this, this@MyPageLibraryAdditionalButtonsView, repositoryManager)) }
        }

        addStyledButtonForResource(
            R.string.currentConditions, R.drawable.ic_current_condition_24dp
        ).apply {
            setOnClickListener {
                listener?.onAction(MyPageAction.OPEN_CONDITIONS)
            }

            readCount(this) { repositoryManager.conditions
                .countRequest
                .async(ConditionsCountListener(this, this@MyPageLibraryAdditionalButtonsView, repositoryManager)) }
        }
    }

    /** Reads the count of [button] now, and again each time the page shows its content ([showContent]). */
    private fun readCount(button: SelectionButton, request: Runnable) {
        // showContent finds the request only through this tag, so any other tag previously set on
        // the button is replaced.
        button.tag = request
        request.run()
    }

    private fun setCountText(countView: SelectionButton, count: Int?) {
        // A null count shows as "0" in both the sub text and the content description; a count of 5
        // gives sub text "5" and a description built from the entry_quantity plurals for 5.
        val countString = count?.toString() ?: "0"
        countView.subText = countString
        countView.contentDescription = FormattedText.createQuantity(countView.context, R.plurals.entry_quantity, count ?: 0).text
    }

    /**
     * Each count listener keeps the button it updates and the outer view, whose private
     * setCountText it calls to show the result on that button.
     */
    private class TracksCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView,
        private val repositoryManager: RepositoryManager
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            parent.setCountText(countView, result)
        }
    }

    private class PlansCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView,
        private val repositoryManager: RepositoryManager
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            parent.setCountText(countView, result)
        }
    }

    private class RoutesCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView,
        private val repositoryManager: RepositoryManager
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            parent.setCountText(countView, result)
        }
    }

    private class BasketsCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView,
        private val repositoryManager: RepositoryManager
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        // One basket is left out of the shown count
        private fun showCount(result: Int?) {
            // Worked case: a result of 4 shows 3, and a null result shows 0.
            parent.setCountText(countView, if (result != null) result - 1 else 0)
        }
    }

    private class PoisCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView,
        private val repositoryManager: RepositoryManager
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            parent.setCountText(countView, result)
        }
    }

    private class ImagesCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView,
        private val repositoryManager: RepositoryManager
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            parent.setCountText(countView, result)
        }
    }

    private class ConditionsCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView,
        private val repositoryManager: RepositoryManager
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            parent.setCountText(countView, result)
        }
    }

    private class FacilitiesCountListener(
        private val countView: SelectionButton,
        private val parent: MyPageLibraryAdditionalButtonsView
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            parent.setCountText(countView, result)
        }
    }
}
