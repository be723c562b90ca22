/*
 * Shows a user's counts in a three-column quick-facts strip, filled in one of two ways. bind fills
 * all columns at once from the user's published stats and routes clicks to the
 * UserProfileListener. showContent fills them from asynchronous repository counts and routes
 * clicks to the MyPageActionListener. For each result, updateColumn picks a loading state, a
 * number or a dash from the SyncStatus. Both paths hide the view for a null user and show it
 * otherwise, and the click lambdas read the listener fields only when tapped.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.community.userprofile.UserProfileAction
import com.zendelix.showcase.community.userprofile.UserProfileBinder
import com.zendelix.showcase.community.userprofile.UserProfileListener
import com.zendelix.showcase.framework.views.ThreeColumnQuickFacts
import java.util.Locale

class UserProfileQuickFactsView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs),
    MyPageView,
    UserProfileBinder {
    /**
     * Assigned in initialize, which the init block runs, so every later method can use it without
     * a null check.
     */
    private lateinit var quickFactsView: ThreeColumnQuickFacts

    /**
     * Receives clicks from the columns set up by bind.
     */
    private var listener: UserProfileListener? = null
    /**
     * Receives clicks from the columns set up by showContent; it is nullable because
     * setActionListener accepts null.
     */
    private var mypageListener: MyPageActionListener? = null

    init {
        initialize(context)
    }

    private fun initialize(context: Context) {
        this.quickFactsView = ThreeColumnQuickFacts(context)
        quickFactsView.setDividersVisible(false)

        addView(quickFactsView)

        // The view stays hidden until bind or showContent receives a non-null user.
        visibility = GONE

        // Only when the system font scale is above 1, for example 1.3, the content container's
        // height is set to 77dp converted to pixels. At the default scale of 1 the layout keeps
        // its own height.
        val fontScale = resources.configuration.fontScale
        val containerParams = findViewById<ConstraintLayout>(R.id.content_container).layoutParams
        if (fontScale > 1) {
            // The let block is skipped when the container has no layout params yet.
            containerParams?.let { container ->
                container.height = DisplayUtils.dpToPxInt(context, 77f)
            }
        }
    }

    override fun bind(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        if (user != null) {
            // Missing stats count as zero, so a user without stats shows "0" in each of the first
            // two columns.
            val tours: Int = user.stats?.publishedToursCount ?: 0
            val lists: Int = user.stats?.publishedListsCount ?: 0
            val regions = user.regions.size

            // Counts go through String.format with the default locale so the digits follow the
            // device locale.
            quickFactsView.setCountAndTextColumn(
                ThreeColumnQuickFacts.Column.FIRST,
                String.format(Locale.getDefault(), "%d", tours),
                resources.getString(R.string.tours),
                if (tours > 0) OnClickListener {
                    listener?.onAction(UserProfileAction.OPEN_TOURS)
                } else null
            )

            quickFactsView.setCountAndTextColumn(
                ThreeColumnQuickFacts.Column.SECOND,
                String.format(Locale.getDefault(), "%d", lists),
                resources.getString(R.string.lists),
                if (lists > 0) OnClickListener {
                    listener?.onAction(UserProfileAction.OPEN_BASKETS)
                } else null
            )

            quickFactsView.setCountAndTextColumn(
                ThreeColumnQuickFacts.Column.THIRD,
                String.format(Locale.getDefault(), "%d", regions),
                resources.getString(R.string.regions),
                if (UserProfileAction.OPEN_FAVORITE_REGIONS.isAvailable(context, user)) OnClickListener {
                    listener?.onAction(UserProfileAction.OPEN_FAVORITE_REGIONS)
                } else null
            )

            visibility = VISIBLE
        } else {
            visibility = GONE
        }
    }

    override fun showContent(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        if (user == null) {
            visibility = GONE
            return
        }

        // Each run block gives its column and click listener their own scope, so each async
        // callback captures the matching pair.
        run {
            val column = ThreeColumnQuickFacts.Column.FIRST
            val clickListener = OnClickListener {
                mypageListener?.onAction(MyPageAction.OPEN_TRACKS)
            }

            // The loading placeholder is set only when the column is still empty. On later calls
            // the previous value stays visible until the new count arrives.
            if (quickFactsView.getColumnType(column) == ThreeColumnQuickFacts.ContentType2.EMPTY) {
                quickFactsView.setLoadingColumn(
                    column,
                    resources.getString(R.string.community_myTracks),
                    clickListener
                )
            }

            // The count is delivered later through the callback, which passes the syncStatus
            // captured at this call to updateColumn; a null count becomes 0.
            RepositoryManager.instance(context)
                .tracks
                .getCountRequest()
                .async(object : ResultListener<Int?> {
                    override fun onResult(integer: Int?) {
                        this@UserProfileQuickFactsView.updateColumn(
                            column,
                            listOf(Repository.Type.TRACKS),
                            syncStatus,
                            integer ?: 0,
                            R.string.community_myTracks,
                            clickListener
                        )
                    }
                })
        }

        run {
            val column = ThreeColumnQuickFacts.Column.SECOND
            val clickListener = OnClickListener {
                mypageListener?.onAction(MyPageAction.OPEN_PLANS)
            }

            if (quickFactsView.getColumnType(column) == ThreeColumnQuickFacts.ContentType2.EMPTY) {
                quickFactsView.setLoadingColumn(
                    column,
                    resources.getString(R.string.myPlans),
                    clickListener
                )
            }

            // The second column counts tours carrying the PLAN label, and the third column counts
            // tours without it, so the two never count the same tour.
            RepositoryManager.instance(context)
                .tours
                .loadTourCount(
                    ToursRepositoryQuery.builder()
                        .havingLabel(Label.PLAN)
                        .build(),
                    null
                )
                .async(object : ResultListener<Int?> {
                    override fun onResult(integer: Int?) {
                        this@UserProfileQuickFactsView.updateColumn(
                            column,
                            listOf(Repository.Type.TOURS),
                            syncStatus,
                            integer ?: 0,
                            R.string.myPlans,
                            clickListener
                        )
                    }
                })
        }

        run {
            val column = ThreeColumnQuickFacts.Column.THIRD
            val clickListener = View.OnClickListener {
                mypageListener?.onAction(MyPageAction.OPEN_ROUTES)
            }

            if (quickFactsView.getColumnType(column) == ThreeColumnQuickFacts.ContentType2.EMPTY) {
                quickFactsView.setLoadingColumn(
                    column,
                    resources.getString(R.string.tours),
                    clickListener
                )
            }

            RepositoryManager.instance(context)
                .tours
                .loadTourCount(
                    ToursRepositoryQuery.builder()
                        .notHavingLabel(Label.PLAN)
                        .build(),
                    null
                )
                .async(object : ResultListener<Int?> {
                    override fun onResult(integer: Int?) {
                        // When the repository returns null, the user's published tour count is
                        // used, then 0. For example, a null result with publishedToursCount 5
                        // shows 5.
                        val tourCount = integer ?: user.stats?.publishedToursCount ?: 0
                        // Only this column drops its click handler at zero. The tracks and plans
                        // columns stay clickable even when they show 0.
                        this@UserProfileQuickFactsView.updateColumn(
                            column,
                            listOf(Repository.Type.TOURS),
                            syncStatus,
                            tourCount,
                            R.string.tours,
                            if (tourCount > 0) clickListener else null
                        )
                    }
                })
        }

        // The view is made visible right away, before any callback has delivered a count, so the
        // columns first show their earlier or loading content.
        visibility = VISIBLE
    }

    override fun setListener(listener: UserProfileListener) {
        this.listener = listener
    }

    override fun setActionListener(actionListener: MyPageActionListener?) {
        this.mypageListener = actionListener
    }

    private fun updateColumn(
        column: ThreeColumnQuickFacts.Column,
        types: List<Repository.Type>,
        status: SyncStatus,
        count: Int,
        @StringRes labelRes: Int,
        listener: View.OnClickListener?
    ) {
        // A repository counts as queried if any listed type is in the queried set, and done only
        // if all types are in the done set. A null set makes either check false.
        val queried = types.any { type -> status.queriedRepositories?.contains(type) == true }
        val done = types.all { type -> status.doneRepositories?.contains(type) == true }

        // The column shows loading only while a sync runs without error and still has one of these
        // repositories pending. A column already in the loading state is not set again.
        if (status.isRunning && status.syncError == null && queried && !done) {
            if (quickFactsView.getColumnType(column) != ThreeColumnQuickFacts.ContentType2.LOADING_STATE) {
                quickFactsView.setLoadingColumn(column, resources.getString(labelRes), listener)
            }
        } else {
            // If the column already shows this count, nothing is redrawn, so repeated callbacks
            // with the same number do nothing.
            if (quickFactsView.getColumnCount(column) != count) {
                var text: String = String.format(Locale.getDefault(), "%d", count)
                // Show a dash instead of the count when the sync failed and no reliable data is available
                if ((status.syncError != null && queried && !done) || status.syncError === SyncError.NETWORK_ERROR) {
                    // With a network error, the dash appears only if no sync has ever completed;
                    // otherwise the number is kept. For example, a count of 3 after an earlier
                    // complete sync still shows "3". Any other error shows the dash only while the
                    // repository is queried and not done, and no error shows the number.
                    if (status.syncError === SyncError.NETWORK_ERROR && status.lastCompleteSyncTimestamp == null) {
                        text = resources.getString(R.string.text_dash)
                    } else if (status.syncError !== SyncError.NETWORK_ERROR) {
                        text = resources.getString(R.string.text_dash)
                    }
                }
                quickFactsView.setCountAndTextColumn(
                    column,
                    text,
                    resources.getString(labelRes),
                    listener
                )
            }
        }
    }
}
