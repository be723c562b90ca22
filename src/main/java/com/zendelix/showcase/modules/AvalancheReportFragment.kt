/*
 * Shows avalanche reports for a list of object ids, either as a list of expandable region views or
 * as one single report. newInstance packs the ids, an optional selected id and a history index
 * into the arguments, and onCreate reads them back. onCreateView binds the views and wires
 * pull-to-refresh and reload to the view model. onActivityCreated observes the reports, switches
 * the loading state and renders them. Clicking a report opens a new instance of this fragment with
 * that report's id and history index, which is how single-report mode is reached from list mode.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.viewmodel.AvalancheViewModel
import com.zendelix.showcase.content.verbose.detail.AvalancheLegendFragment
import com.zendelix.showcase.content.verbose.views.AvalancheRegionView
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.views.LoadingStateView

class AvalancheReportFragment : NavigationRequest(), AvalancheRegionView.AvalancheRegionListener {

    /**
     * Ids handed to the view model; when absent, onActivityCreated loads nothing and report clicks
     * are ignored.
     */
    private var ooiIdList: ArrayList<String>? = null
    /**
     * A non-empty value switches renderReports to single-report mode for the report with this id.
     */
    private var ooiId: String? = null
    /**
     * -1 means the report's current entry; any other value indexes into that report's history
     * list.
     */
    private var historyReportIndex: Int = -1

    private lateinit var viewModel: AvalancheViewModel
    private lateinit var dateFormatter: Labels

    private var rootLayout: CoordinatorLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var loadingStateView: LoadingStateView? = null
    private var contentContainer: LinearLayout? = null

    private var titleView: TextView? = null
    private var reportsContainer: LinearLayout? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getStringArrayList(KEY_OOI_ID_LIST)?.let {
            ooiIdList = it
        }
        arguments?.getString(KEY_OOI_ID)?.let {
            ooiId = it
        }
        // Falls back to -1 when the key is missing, although newInstance always writes it.
        historyReportIndex = arguments?.getInt(KEY_HISTORY_REPORT_INDEX, -1) ?: -1

        viewModel = ViewModelProvider(this).get(AvalancheViewModel::class.java)
        dateFormatter = FormatterFactory.of(requireContext()).createLabels()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_avalanche_report_module, inflater, container)
        rootLayout = layoutHolder.containerView as CoordinatorLayout
        setToolbar(rootLayout?.findViewById(R.id.toolbar))

        swipeRefreshLayout = rootLayout?.findViewById(R.id.swipe_refresh_layout)
        loadingStateView = rootLayout?.findViewById(R.id.loading_state)
        contentContainer = rootLayout?.findViewById(R.id.content_container)
        titleView = rootLayout?.findViewById(R.id.avalanche_report_title)
        reportsContainer = rootLayout?.findViewById(R.id.avalanche_content_container)

        swipeRefreshLayout?.let {
            // The pull distance is given in dp and converted to pixels for the current display.
            it.setDistanceToTriggerSync(DisplayUtils.dpToPxInt(requireContext(), 180f))
            it.setOnRefreshListener {
                // applyLoadingState clears this flag again whenever a state is next applied.
                swipeRefreshLayout?.isRefreshing = true
                viewModel.refresh()
            }
        }

        // BUSY hides the swipe layout until the observer reports IDLE or ERRONEOUS again.
        loadingStateView?.setOnReloadClickListener {
            applyLoadingState(LoadingStateView.LoadingState.BUSY)
            viewModel.reload()
        }

        attachContent(layoutHolder.containerView)

        return layoutHolder.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer is tied to the view lifecycle, so it is dropped with the view; a null
        // result is shown as an error state.
        ooiIdList?.let {
            applyLoadingState(LoadingStateView.LoadingState.BUSY)
            viewModel.getAvalancheReports(it).observe(viewLifecycleOwner, Observer {
                if (it != null) {
                    applyLoadingState(LoadingStateView.LoadingState.IDLE)
                    renderReports(it)

                } else {
                    applyLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
                }
            })
        }
    }

    /**
     * Only the idle states show the swipe layout and its content, and every call stops the refresh
     * spinner.
     */
    private fun applyLoadingState(state: LoadingStateView.LoadingState) {
        loadingStateView?.state = state
        when (state) {
            LoadingStateView.LoadingState.IDLE, LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.BUSY, LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
            LoadingStateView.LoadingState.ERRONEOUS, LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                swipeRefreshLayout?.visibility = View.GONE
            }
        }
        swipeRefreshLayout?.isRefreshing = false
    }

    private fun renderReports(reports: List<AvalancheReport>) {
        // Clearing first keeps repeated emissions from stacking duplicate views.
        reportsContainer?.removeAllViews()
        // when using OOI Ids we only display a single report
        if (!ooiId.isNullOrEmpty()) {
            val report = reports.firstOrNull { it.id == ooiId }
            // For example, an index of 2 picks the third history entry; an index past the end
            // yields null, and addReportView then adds nothing.
            val actualReport = if (historyReportIndex != -1) report?.history?.getOrNull(historyReportIndex) else report?.report
            // In single mode the title shows the creation date of the displayed report, while list
            // mode uses the current time.
            titleView?.text = FormattedText.ofResource(requireContext(), R.string.avalanche_report_on)
                    .withValue(dateFormatter.fromNameAndSuffix(actualReport?.valid?.createdAt).getLabel(22))
                    .text
            rootLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)?.visibility = View.GONE
            addReportView(actualReport, report?.title, report?.meta?.source)
        } else {
            titleView?.text = FormattedText.ofResource(requireContext(), R.string.avalanche_report_on)
                    .withValue(dateFormatter.fromMillis(System.currentTimeMillis()).getLabel(22))
                    .text
            // The multiple-reports hint is shown only when more than one report came back.
            rootLayout?.findViewById<View>(R.id.avalanche_report_multiple_reports)?.visibility = if (reports.count() > 1) View.VISIBLE else View.GONE
            // Only the first report starts expanded; the rest start collapsed.
            reports.forEachIndexed { index, avalancheReport -> addReportItemView(avalancheReport, index == 0) }
        }

    }

    private fun addReportView(report: Report?, title: String?, source: Source?) {
        // If the report, title or source is missing, nothing is added and only the title remains.
        if (report != null && title != null && source != null) {
            val view = AvalancheRegionView(requireContext())
            view.bindReport(report, title, source)
            // It is the only view on screen, so it stays expanded.
            view.expandPermanently()
            view.addListener(this@AvalancheReportFragment)
            reportsContainer?.addView(view)
        }
    }

    private fun addReportItemView(avalancheReport: AvalancheReport, expand: Boolean) {
        val view = AvalancheRegionView(requireContext())
        view.bindAvalancheReport(avalancheReport)
        view.setExpanded(expand)
        view.addListener(this@AvalancheReportFragment)
        reportsContainer?.addView(view)
    }

    /**
     * The new fragment gets the same id list, so it loads the same reports and then picks out the
     * clicked one in single-report mode.
     */
    override fun onReportClick(avalancheReportId: String, historyIndex: Int) {
        ooiIdList?.let {
            navigator().navigate(newInstance(it, avalancheReportId, historyIndex), null)
        }
    }

    override fun onSourceClick(url: String) {
        // A URL that resolves to an intent is started directly; otherwise it opens in the in-app
        // web view module.
        val intent = IntentFactory.resolveUrl(context, url)
        if (intent != null) {
            startActivity(intent)
        } else {
            navigator().navigate(WebViewModule.newInstance(url), null)
        }
    }

    override fun onLegendClick() {
        // The tag identifies the legend fragment for showIfAbsent.
        showIfAbsent(AvalancheLegendFragment.newInstance(), "legend_fragment")
    }

    companion object {
        private const val KEY_OOI_ID_LIST = "ooi_id_list"
        private const val KEY_OOI_ID = "ooi_id"
        private const val KEY_HISTORY_REPORT_INDEX = "history_report_index_to_display"

        @JvmStatic
        @JvmOverloads
        fun newInstance(idList: ArrayList<String>, ooiId: String? = null, historyReportIndex: Int = -1): AvalancheReportFragment {
            val fragment = AvalancheReportFragment()

            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.avalanche_report)
            arguments.putStringArrayList(KEY_OOI_ID_LIST, idList)
            // Leaving the key out keeps ooiId null in the new fragment, which selects list mode.
            if (ooiId != null)
                arguments.putString(KEY_OOI_ID, ooiId)
            arguments.putInt(KEY_HISTORY_REPORT_INDEX, historyReportIndex)

            fragment.arguments = arguments
            return fragment
        }
    }

}
