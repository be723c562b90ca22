package com.zendelix.showcase.content.snippet.views

import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet

// The content delegates of the large list rows, one per OOI type (OoiSnippetView picks the one of
// the type's content layout). The texts every type shows (title, category, region, its teaser)
// are bound by SnippetDelegate's handler of that type; tours and tracks add their length and time.
class AvalancheReportSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class BasketSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class CommentSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class ConditionSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class CustomPageSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class EventSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class FacilitySnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class GastronomySnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class GuideSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class HutSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class ImageSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class LandingPageSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class LiteratureSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class LodgingSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class OfferSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class OrganizationSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class OtherSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class PoiSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class RegionSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class SkiResortSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class StorySnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class TaskSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class UserSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)
class WebcamSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content)

/** Length and time of a tour or track, e.g. "2.6 mi · 2 h", in the row's info text: the app's formatters and unit system, as on its page. */
private fun SnippetDelegate.bindMetrics(metrics: Metrics?) {
    val formatters = FormatterFactory.of(contentView.context)
    val length = metrics?.length?.let { formatters.createDistanceFormatter().formatValue(it) }
    val time = metrics?.duration?.minimal?.takeIf { it > 0 }?.let { formatters.createValueFormatter().format(it * 60).format() }
    setInfo(contentView.findViewById(R.id.text_info), listOfNotNull(length, time).joinToString(" · ").ifEmpty { null })
}

private fun setInfo(view: android.widget.TextView?, text: String?) {
    view?.text = text
    view?.visibility = if (text == null) android.view.View.GONE else android.view.View.VISIBLE
}

class TourSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content) {
    override fun handle(snippet: TourSnippet) {
        super.handle(snippet)
        bindMetrics(snippet.metrics)
    }
}

class TrackSnippetDelegate(content: ConstraintLayout) : SnippetDelegate(content) {
    override fun handle(snippet: TrackSnippet) {
        super.handle(snippet)
        bindMetrics(snippet.metrics)
    }
}
