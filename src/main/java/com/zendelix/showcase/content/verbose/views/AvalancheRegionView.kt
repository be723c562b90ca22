/*
 * Renders one avalanche report into an inflated layout. It fills a collapsible header, up to two
 * danger panels chosen by daytime, the report's text sections, a source link, and a strip of five
 * daily danger-level cells built from the report and its history. The constructor runs initViews,
 * which must finish before any bind call because it looks up the child views and creates the date
 * formatter the bind methods use. bindAvalancheReport stores the report, hands the shared parts to
 * bindReport, then fills the strip. A header click toggles the details, and clicks on the legend,
 * the source link and the day cells go to every registered listener in the order they were added.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.content.gallery.ImageLoader
import com.zendelix.showcase.content.verbose.DangerLevelLabels
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.highestRiskDanger
import com.zendelix.showcase.framework.views.ExpositionView
import com.zendelix.showcase.framework.views.StandardButton
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * View for avalanche regions that shows the dangers of a report, one for forenoon
 * and one for afternoon, together with the danger levels of the last days. The view
 * can also be expanded and collapsed via a click on the header.
 */
class AvalancheRegionView(context: Context) : LinearLayout(context) {

    /**
     * Callbacks fired by this view. onReportClick receives the region report id and the clicked
     * report's position in the list of reports minus one, so the current report arrives as -1 and
     * history entries as 0 and up.
     */
    interface AvalancheRegionListener {
        fun onLegendClick()

        fun onSourceClick(url: String)

        fun onReportClick(id: String, index: Int)
    }

    /**
     * Created at the end of initViews, and every date label in this view comes from it; because it
     * is lateinit, any bind call made before initViews would throw.
     */
    private lateinit var dateFormatter: Labels

    /**
     * Set by bindAvalancheReport before it calls bindReport, and read back when the day-cell click
     * listeners are built; calling bindReport alone leaves it unchanged.
     */
    private var currentAvalancheReport: AvalancheReport? = null

    private var header: TextView? = null

    private var details: LinearLayout? = null

    /**
     * Forenoon slot, which is also reused for the all-day danger when the report has neither a
     * forenoon nor an afternoon danger.
     */
    private var firstDangerLayout: ConstraintLayout? = null
    private var firstDangerIcon: ImageView? = null
    private var firstDangerExposition: ExpositionView? = null

    /**
     * Afternoon slot, hidden whenever the report has no afternoon danger.
     */
    private var secondDangerLayout: ConstraintLayout? = null
    private var secondDangerIcon: ImageView? = null
    private var secondDangerExposition: ExpositionView? = null

    private var sourceText: TextView? = null
    private var updatedAtText: TextView? = null

    private var legendButton: StandardButton? = null

    private var highlightsText: TextView? = null
    private var dangerLabel: TextView? = null
    private var dangerText: TextView? = null
    private var snowpackStructureLabel: TextView? = null
    private var snowpackStructureText: TextView? = null
    private var weatherLabel: TextView? = null
    private var weatherText: TextView? = null
    private var trendLabel: TextView? = null
    private var trendText: TextView? = null

    private var sourceLinkText: TextView? = null

    private var overallDangerLevelText: TextView? = null
    private var dangerLevelContainer: LinearLayout? = null

    /**
     * Starts false and is flipped through setExpanded by each header click.
     */
    private var expanded: Boolean = false

    /**
     * Internal so that ReportClickListener can notify the same listeners; duplicates are kept, so
     * a listener added twice is called twice.
     */
    internal val listeners: ArrayList<AvalancheRegionListener> = ArrayList()

    init {
        initViews(context)
    }

    fun initViews(context: Context, attrs: AttributeSet? = null) {
        // Inflates into this view itself, so the layout's views become its children and the
        // findViewById calls below can resolve them.
        inflate(
            context,
            R.layout.view_avalanche_region,
            this
        )

        header = findViewById(R.id.avalanche_region_header)
        details = findViewById(R.id.avalanche_region_details)

        firstDangerLayout = findViewById(R.id.avalanche_region_first_danger)
        firstDangerIcon = findViewById(R.id.avalanche_region_first_danger_icon)
        firstDangerExposition =
            findViewById(R.id.avalanche_region_first_danger_exposition)

        secondDangerLayout = findViewById(R.id.avalanche_region_second_danger)
        secondDangerIcon = findViewById(R.id.avalanche_region_second_danger_icon)
        secondDangerExposition =
            findViewById(R.id.avalanche_region_second_danger_exposition)

        sourceText = findViewById(R.id.avalanche_region_source)
        updatedAtText = findViewById(R.id.avalanche_region_updated_at)

        legendButton = findViewById(R.id.avalanche_region_legend_btn)

        highlightsText =
            findViewById(R.id.avalanche_region_text_avalanche_highlights)
        dangerLabel =
            findViewById(R.id.avalanche_region_text_avalanche_danger_label)
        dangerText = findViewById(R.id.avalanche_region_text_avalanche_danger)
        snowpackStructureLabel =
            findViewById(R.id.avalanche_region_text_snowpack_structure_label)
        snowpackStructureText =
            findViewById(R.id.avalanche_region_text_snowpack_structure)
        weatherLabel =
            findViewById(R.id.avalanche_region_text_weather_label)
        weatherText = findViewById(R.id.avalanche_region_text_weather)
        trendLabel = findViewById(R.id.avalanche_region_text_trend_label)
        trendText = findViewById(R.id.avalanche_region_text_trend)

        sourceLinkText = findViewById(R.id.avalanche_region_source_link)

        overallDangerLevelText =
            findViewById(R.id.avalanche_region_overall_danger_level_text)
        dangerLevelContainer =
            findViewById(R.id.avalanche_region_danger_level_container)

        // Each legend click goes to every listener in the order they were added.
        legendButton?.setOnClickListener {
            (listeners.forEach { listener ->
                listener.onLegendClick()
            })
        }
        // Toggles the details section; expandPermanently removes this listener again.
        header?.setOnClickListener { setExpanded(!expanded) }

        dateFormatter = FormatterFactory.create(context).createLabels()
    }

    /**
     * Shows or hides the details and swaps the header arrow to match, up when expanded and down
     * when collapsed.
     */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded

        if (expanded) {
            details?.visibility = View.VISIBLE
            header?.setCompoundDrawablesWithIntrinsicBounds(
                null, null, context.getDrawable(R.drawable.ic_arrowhead_up_16dp),
                null
            )
        } else {
            details?.visibility = View.GONE
            header?.setCompoundDrawablesWithIntrinsicBounds(
                null, null, context.getDrawable(R.drawable.ic_arrowhead_down_16dp),
                null
            )
        }
    }

    /**
     * Locks the view open: the header loses its click listener and is hidden, so the details can
     * no longer be collapsed through it. The arrow is still set to the up icon, matching what
     * setExpanded(true) shows.
     */
    fun expandPermanently() {
        header?.setOnClickListener(null)
        header?.visibility = View.GONE
        expanded = true
        details?.visibility = View.VISIBLE
        header?.setCompoundDrawablesWithIntrinsicBounds(
            null, null, context.getDrawable(R.drawable.ic_arrowhead_up_16dp),
            null
        )
    }

    /**
     * Fills the header, the source and update lines, both daytime panels, the text sections and
     * the source link from one report. It does not touch the history strip or
     * currentAvalancheReport. Every call sets the visibility of each panel, text section and link
     * again, so a new report hides whatever an earlier report left shown.
     */
    fun bindReport(report: Report, title: String, source: Source?) {
        header?.text = title
        // A null source or a null name fills the placeholder with an empty string.
        sourceText?.text = FormattedText
            .createResource(context, R.string.source_with_placeholder)
            .withValue(source?.name.orEmpty()).text

        val createdAt = report.valid.createdAt

        // The creation date is a string parsed by name and suffix; format flags 17 select its
        // output format for the "last modified" line.
        val formattedUpdatedAt = dateFormatter
            .fromNameAndSuffix(createdAt)
            .getLabel(17)

        updatedAtText?.text = FormattedText
            .createResource(context, R.string.last_modified_with_placeholder)
            .withValue(formattedUpdatedAt).text

        // Only the first danger with the forenoon daytime is used, and any later one with the same
        // daytime is ignored.
        val firstDanger: Danger? =
            report.dangers.find { danger: Danger -> danger.daytime == Daytime.FORENOON }

        if (firstDanger != null) {
            firstDangerLayout?.visibility = View.VISIBLE
            // The icon image is loaded from the bottom level, top level and altitude of the danger
            // levels.
            firstDangerIcon?.let { icon ->
                val dangerLevels = firstDanger.dangerLevels

                contentDescription = DangerLevelLabels.dangerLevelText(context, dangerLevels)

                ImageLoader
                    .loadAvalancheIcon(
                        context, OAGlide.with(this),
                        dangerLevels.bottom,
                        dangerLevels.top,
                        dangerLevels.altitude
                    )
                    .into(icon)
            }
        } else {
            firstDangerLayout?.visibility = View.GONE
        }

        // The exposition view is cleared first and filled only when the danger has one.
        firstDangerExposition?.hideAll()
        firstDanger?.exposition?.let { expositions: Set<Exposition> ->
            firstDangerExposition?.setExpositions(expositions, true)
        }

        // Same selection as for the forenoon slot, applied to the afternoon daytime.
        val secondDanger: Danger? =
            report.dangers.find { danger: Danger -> danger.daytime == Daytime.AFTERNOON }

        if (secondDanger != null) {
            secondDangerLayout?.visibility = View.VISIBLE
            secondDangerIcon?.let { icon ->
                val dangerLevels = secondDanger.dangerLevels

                contentDescription = DangerLevelLabels.dangerLevelText(context, dangerLevels)

                ImageLoader
                    .loadAvalancheIcon(
                        context, OAGlide.with(this),
                        dangerLevels.bottom,
                        dangerLevels.top,
                        dangerLevels.altitude
                    )
                    .into(icon)
            }
        } else {
            secondDangerLayout?.visibility = View.GONE
        }

        secondDangerExposition?.hideAll()
        secondDanger?.exposition?.let { expositions: Set<Exposition> ->
            secondDangerExposition?.setExpositions(expositions, true)
        }

        // Neither a forenoon nor an afternoon danger: show the all-day danger in the first slot, if any
        if (firstDanger == null && secondDanger == null) {
            // Reached only when both daytime lookups failed, so the second slot is already hidden.
            // The first slot is shown again with its title replaced by the full-time string.
            val fullDayDanger =
                report.dangers.find { danger -> danger.daytime == Daytime.ALLDAY }

            if (fullDayDanger != null) {
                firstDangerLayout?.visibility = View.VISIBLE

                findViewById<TextView>(R.id.avalanche_region_first_danger_title)?.text =
                    context.getString(R.string.fullTime)

                firstDangerIcon?.let { icon ->
                    val dangerLevels = fullDayDanger.dangerLevels

                    contentDescription =
                        DangerLevelLabels.dangerLevelText(context, dangerLevels)

                    ImageLoader
                        .loadAvalancheIcon(
                            context, OAGlide.with(this),
                            dangerLevels.bottom,
                            dangerLevels.top,
                            dangerLevels.altitude
                        )
                        .into(icon)
                }
            } else {
                firstDangerLayout?.visibility = View.GONE
            }

            // The first exposition view was already cleared above because firstDanger is null
            // here, so only the fill changes anything.
            fullDayDanger?.exposition?.let { expositions: Set<Exposition> ->
                firstDangerExposition?.hideAll()
                firstDangerExposition?.setExpositions(expositions, true)
            }
        }

        // Each section hides its label and body when its text is null or empty; highlights has no
        // label view.
        if (report.texts != null) {
            bindText(
                report.texts?.highlights,
                null,
                highlightsText
            )
            bindText(
                report.texts?.avalancheDanger,
                dangerLabel,
                dangerText
            )
            bindText(
                report.texts?.snowpackStructure,
                snowpackStructureLabel,
                snowpackStructureText
            )
            bindText(
                report.texts?.weatherDescription,
                weatherLabel,
                weatherText
            )
            bindText(
                report.texts?.trend,
                trendLabel,
                trendText
            )
        } else {
            // Without texts all labels and text views are hidden.
            highlightsText?.visibility = View.GONE
            dangerText?.visibility = View.GONE
            snowpackStructureText?.visibility = View.GONE
            weatherText?.visibility = View.GONE
            trendText?.visibility = View.GONE
            dangerLabel?.visibility = View.GONE
            snowpackStructureLabel?.visibility = View.GONE
            weatherLabel?.visibility = View.GONE
            trendLabel?.visibility = View.GONE
        }

        // The link shows only when the source exists and both its name and url are non-blank. Each
        // bind that shows it installs a new click listener that hands that url to every listener.
        if (source == null || source.name.isNullOrBlank() || source.url.isNullOrBlank()) {
            sourceLinkText?.visibility = View.GONE
        } else {
            sourceLinkText?.visibility = View.VISIBLE
            sourceLinkText?.text = source.name
            sourceLinkText?.setOnClickListener {
                listeners.forEach { listener ->
                    listener.onSourceClick(source.url!!)
                }
            }
        }
    }

    /**
     * Binds the report itself first, then, if there is any history, builds five day cells that end
     * today. reports holds the current report first, followed by the history, and
     * ReportClickListener relies on that order for the index it passes.
     */
    fun bindAvalancheReport(avalancheReport: AvalancheReport) {
        this.currentAvalancheReport = avalancheReport

        bindReport(avalancheReport.report, avalancheReport.title, avalancheReport.meta?.source)

        // With an empty history this whole block is skipped, so the strip and the overall text
        // keep what they showed before this call.
        val firstHistoryElement = avalancheReport.history.firstOrNull()

        if (firstHistoryElement != null) {
            findViewById<View>(R.id.avalanche_region_overall_danger_level_divider)
                ?.visibility = View.VISIBLE
            findViewById<View>(R.id.avalanche_region_overall_danger_level)
                ?.visibility = View.VISIBLE
            overallDangerLevelText?.visibility = View.VISIBLE
            dangerLevelContainer?.visibility = View.VISIBLE

            val reports: ArrayList<Report> = arrayListOf(avalancheReport.report).apply {
                addAll(avalancheReport.history)
            }

            val currentTime = Date().time
            // The window starts four days before now, and the date moves one day per cell, so i=0
            // is four days ago and i=4 is the current moment.
            val firstDate = currentTime - TimeUnit.DAYS.toMillis(4)

            var currentDate = firstDate

            // Cleared so that a rebind replaces the five cells instead of adding five more.
            dangerLevelContainer?.removeAllViews()
            (0..4).forEach { i ->
                val dangerLevelView = AvalancheDangerLevelView(context)

                // A report matches a day cell when its creation date and the cell's date format
                // equally with format flags 16, so several reports on one day resolve to the
                // first in list order, which puts the current report before history.
                val report: Report? = reports.find { report ->
                    dateFormatter.fromNameAndSuffix(report.valid.createdAt)
                        .getLabel(16) ==
                        dateFormatter.fromMillis(currentDate)
                            .getLabel(16)
                }

                if (report != null) {
                    val highestRiskDanger: Danger? = report.highestRiskDanger()

                    // For example, bottom 2 with top 3 gives 3, and bottom 2 with no top gives
                    // max(2, -1) = 2.
                    val dangerLevel = if (highestRiskDanger != null) {
                        // Higher of the bottom and top level, or -1 without a danger
                        max(
                            highestRiskDanger.dangerLevels?.bottom ?: -1,
                            highestRiskDanger.dangerLevels?.top ?: -1,
                        )
                    } else {
                        -1
                    }

                    // The date shown here is the matched report's creation date, not the cell's
                    // own date.
                    dangerLevelView.setDangerLevel(
                        false,
                        dangerLevel,
                        formatDate(report.valid.createdAt)
                    )

                    val avalancheReportId = currentAvalancheReport?.id

                    // currentAvalancheReport was set at the top of this method, so the branch
                    // turns on the report id. Without an id, the cell is overwritten with level 0
                    // and the cell's own date and gets no click listener.
                    if (currentAvalancheReport != null && avalancheReportId != null) {
                        val reportClickListener =
                            ReportClickListener(
                                avalancheReportId,
                                report,
                                this,
                                dangerLevelView,
                                reports
                            )
                        dangerLevelView.setOnClickListener(reportClickListener)
                    } else {
                        dangerLevelView.setDangerLevel(false, 0, formatDate(currentDate))
                    }
                } else {
                    // No report matches this day, so the cell shows level 0 with the cell's own
                    // date.
                    dangerLevelView.setDangerLevel(false, 0, formatDate(currentDate))
                }

                // Only the last cell is titled today; the date advances after every other cell, so
                // the last one stays at currentTime.
                if (i == 4) {
                    dangerLevelView.setTitle(context.resources.getString(R.string.today))
                } else {
                    currentDate += TimeUnit.DAYS.toMillis(1)
                }

                // Cells are appended to the container, which was cleared before the loop.
                dangerLevelContainer?.addView(dangerLevelView)
            }

            // The range text nests the from-to string inside the review string, using the window
            // start and the current time, each formatted with its own flags.
            overallDangerLevelText?.text =
                FormattedText.createResource(context, R.string.review_from_to)
                    .withValue(FormattedText
                        .createResource(context, R.string.payment_date_from_to)
                        .withFirst(dateFormatter.fromMillis(firstDate)
                            .getLabel(16))
                        .withSecond(dateFormatter.fromMillis(currentTime)
                            .getLabel(20))
                        .text)
                    .text
        }
    }

    /**
     * Both overloads format with the same flags, so cells dated from a report's date string and
     * from milliseconds look the same.
     */
    private fun formatDate(date: String) =
        dateFormatter.fromNameAndSuffix(date)
            .getLabel(32770)

    private fun formatDate(date: Long) =
        dateFormatter.fromMillis(date)
            .getLabel(32770)

    /**
     * The label and the body are shown or hidden together, and a null label, as for highlights, is
     * skipped. Text that is not empty is set through TextViewUtils with link handling.
     */
    private fun bindText(text: String?, label: TextView?, textView: TextView?) {
        if (text.isNullOrEmpty()) {
            label?.visibility = View.GONE
            textView?.visibility = View.GONE
        } else {
            label?.visibility = View.VISIBLE
            textView?.visibility = View.VISIBLE

            TextViewUtils.setTextWithLinks(
                textView,
                text,
                false
            )
        }
    }

    fun addListener(newListener: AvalancheRegionListener) {
        listeners.add(newListener)
    }
}
