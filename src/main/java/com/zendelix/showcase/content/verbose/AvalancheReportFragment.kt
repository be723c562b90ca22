/*
 * Shows an avalanche summary in a three-column teaser view. onCreate reads the id list from the
 * arguments and gets the view model, and onCreateView builds the teaser view. onActivityCreated
 * then observes the reports for those ids. Each emission either marks the view as erroneous, when
 * it is null, or goes to showReports, which picks the most dangerous report and fills the icons
 * and columns from it and its history. Every column tap and the action button open the report list
 * for the same ids.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.content.gallery.ImageLoader
import com.zendelix.showcase.framework.membership.highestRiskDanger
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.modules.AvalancheReportFragment as ReportListFragment
import com.zendelix.showcase.user.OaxFragment
import com.zendelix.showcase.viewmodel.AvalancheViewModel
import kotlin.jvm.JvmStatic
import kotlin.math.max

class AvalancheReportFragment : OaxFragment() {

    private lateinit var viewModel: AvalancheViewModel
    private lateinit var dateFormatter: Labels

    /**
     * Read from the argument key that newInstance writes. It is null when the fragment was built
     * without that key, so nothing is observed and taps do nothing.
     */
    private var ooiIds: ArrayList<String>? = null

    private var loadingStateView: ThreeColumnTeaserView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiIds = arguments?.getStringArrayList("ooi_id_list")
        viewModel = ViewModelProvider(this).get(AvalancheViewModel::class.java)
        dateFormatter = FormatterFactory.create(requireContext()).createLabels()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        loadingStateView = ThreeColumnTeaserView(requireContext()).apply {
            setLoadingStateOnReloadClickListener {
                // Shows progress at once; the observer in onActivityCreated sets the state again
                // when new data is emitted.
                loadingStateView?.setProgressState(LoadingStateView.LoadingState.BUSY)
                viewModel.reload()
            }
            setAdditionalTextOrHide(null)
            setTitle(this@AvalancheReportFragment.resources.getString(R.string.avalancheReport))
        }

        return loadingStateView!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without ids nothing is observed, so the view keeps the state it was built with.
        ooiIds?.let {
            viewModel.getAvalancheReports(it).observe(lifecycleOwner()) { reports ->
                if (reports != null) {
                    loadingStateView?.setProgressState(LoadingStateView.LoadingState.IDLE)
                    showReports(reports)
                } else {
                    // A null emission counts as a load failure, and the reload listener can retry.
                    loadingStateView?.setProgressState(LoadingStateView.LoadingState.ERRONEOUS)
                }
            }
        }
    }

    private fun showReports(avalancheReports: List<AvalancheReport>?) {
        avalancheReports ?: return

        // Sort out the report with the highest danger level
        val (report, _) = avalancheReports.map { Pair(it, it.highestRiskDanger()) }
            .map { (avalancheReport, danger) ->
                Pair(avalancheReport, danger?.run { max(dangerLevels?.bottom ?: 0, dangerLevels?.top ?: 0) } ?: 0)
            }
            .fold(Pair<AvalancheReport?, Int>(null, 0)) { (maxReport, maxScore), (currentReport, currentScore) ->
                if (currentScore > maxScore) {
                    // The strict comparison keeps the earlier report on ties and never picks a
                    // score of 0. For scores 2, 3, 3 the first 3 wins, and all-zero scores leave
                    // the report null.
                    Pair(currentReport, currentScore)
                } else {
                    Pair(maxReport, maxScore)
                }
            }

        // Each score is max(bottom, top), with null counted as 0, so bottom 2 and top 3 give 3. If
        // no report scores above 0, nothing is shown.
        val avalancheReport = report ?: return

        // Current report
        val currentReport = avalancheReport.report
        // History entries fill the other columns only when present. Missing ones leave their icon
        // and column unset.
        val secondReport = avalancheReport.history.getOrNull(0)
        val thirdReport = avalancheReport.history.getOrNull(1)

        bindReportIcon(loadingStateView?.firstIcon, thirdReport)
        bindReportIcon(loadingStateView?.secondIcon, secondReport)
        // The current report takes the third slot, history index 0 the second and index 1 the
        // first, in the same order as the columns below.
        bindReportIcon(loadingStateView?.thirdIcon, currentReport)

        loadingStateView?.apply {
            thirdReport?.apply {
                setFirstColumn(formatDate(valid.createdAt), formatDateTime(valid.createdAt)) {
                    loadReports()
                }
            }

            secondReport?.apply {
                setSecondColumn(formatDate(valid.createdAt), formatDateTime(valid.createdAt)) {
                    loadReports()
                }
            }

            currentReport.apply {
                setThirdColumn(formatDate(valid.createdAt), formatDateTime(valid.createdAt)) {
                    loadReports()
                }
            }

            this@AvalancheReportFragment.resources.getString(R.string.avalancheReport).let {
                // Every column and this button lead to loadReports.
                setActionButton(it) { loadReports() }
            }
        }
    }

    /**
     * Leaves the icon untouched when the view, the report, its highest-risk danger or its levels
     * are missing.
     */
    private fun bindReportIcon(iconView: ImageView?, report: Report?) {
        iconView ?: return
        report ?: return
        val danger = report.highestRiskDanger() ?: return

        danger.dangerLevels?.let {
            iconView.contentDescription = DangerLevelLabels.dangerLevelText(requireContext(), it)

            // Special case for danger level with altitude
            if (it.altitude != null) {
                // Icons with an altitude get a fixed height of 60 dp, set on the existing layout
                // params before loading.
                iconView.layoutParams.height = DisplayUtils.dpToPxInt(requireContext(), 60f)
            }

            // Null bottom or top levels are passed to the loader as 0.
            ImageLoader.loadAvalancheIcon(requireContext(), OAGlide.with(this), it.bottom ?: 0, it.top ?: 0, it.altitude).into(iconView)
        }
    }

    private fun formatDate(date: String): String {
        // Both formatters parse the string the same way and differ only in the flags passed to
        // getLabel.
        return dateFormatter.fromNameAndSuffix(date).getLabel(2)
    }

    private fun formatDateTime(date: String): String {
        return dateFormatter.fromNameAndSuffix(date).getLabel(131092)
    }

    private fun loadReports() {
        // Opens the list fragment with the same ids, and does nothing when the ids are absent.
        ooiIds?.let { navigator().navigate(ReportListFragment.newInstance(it), null) }
    }

    companion object {

        @JvmStatic
        fun newInstance(reportIds: ArrayList<String>): AvalancheReportFragment {
            val fragment = AvalancheReportFragment()

            fragment.arguments = Bundle().apply {
                // This key must match the one onCreate reads.
                putStringArrayList("ooi_id_list", reportIds)
            }

            return fragment
        }
    }
}
