/*
 * Shows a track's elevation chart, highest and lowest altitude, distances, uphill/downhill/flat
 * shares, durations and speeds inside one inflated layout. The constructor inflates the layout,
 * caches every child view in a lateinit field and hides the whole view. bind stores the formatter
 * and hands the view to the detailed object, which picks the handle overload that runs. Only
 * handle(Track) changes anything: it makes the view visible and shows or hides each statistic row.
 * bind must come before handle(Track) is reached, because handle(Track) returns early while no
 * formatter is stored.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView

/**
 * A detail view to show the elevation profile-chart with the statistics of a track.
 * Use [bind] to feed this view with data.
 */
public class TrackStatisticsView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedAction,
  OoiDetailedModule {
  /**
   * Chart child. It receives the whole track in handle(Track) and the listener in setListener, so
   * it must be looked up before either is called.
   */
  private lateinit var elevationProfileView: ElevationProfileView

  /**
   * Cached child views, assigned once in initViews. They are lateinit, so reading any of them
   * before the init block finishes would throw.
   */
  private lateinit var highestPointTextView: TextView
  private lateinit var lowestPointTextView: TextView
  private lateinit var totalDistanceTextView: TextView
  private lateinit var trackDistanceTextView: TextView
  /**
   * Row wrapping the origin-to-destination distance. handle(Track) sets it to VISIBLE only when
   * that distance is present, and no other line here changes it.
   */
  private lateinit var trackDistanceLayout: ViewGroup
  private lateinit var sectionUphillLayout: ViewGroup
  private lateinit var sectionDownhillLayout: ViewGroup
  private lateinit var sectionFlatLayout: ViewGroup
  private lateinit var sectionUphillTextView: TextView
  private lateinit var sectionDownhillTextView: TextView
  private lateinit var sectionFlatTextView: TextView
  private lateinit var averageSpeedLayout: ViewGroup
  private lateinit var maximumSpeedLayout: ViewGroup
  private lateinit var averageSpeedUphillLayout: ViewGroup
  private lateinit var averageSpeedDownhillLayout: ViewGroup
  private lateinit var averageSpeedFlatLayout: ViewGroup
  private lateinit var averageSpeedTextView: TextView
  private lateinit var maximumSpeedTextView: TextView
  private lateinit var averageSpeedUphillTextView: TextView
  private lateinit var averageSpeedDownhillTextView: TextView
  private lateinit var averageSpeedFlatTextView: TextView
  private lateinit var timeTextView: TextView
  private lateinit var movingTimeLayout: ViewGroup
  private lateinit var trackingTimeLayout: ViewGroup
  private lateinit var upHillTimeLayout: ViewGroup
  private lateinit var downHillTimeLayout: ViewGroup
  private lateinit var flatTimeLayout: ViewGroup
  private lateinit var movingTimeTextView: TextView
  private lateinit var trackingTimeTextView: TextView
  private lateinit var upHillTimeTextView: TextView
  private lateinit var downHillTimeTextView: TextView
  private lateinit var flatTimeTextView: TextView

  /**
   * Kept alongside the copy passed on to the elevation chart. The chart's copy is the one that
   * receives its events.
   */
  private var listener: ActionListener? = null

  /**
   * Null until bind runs. handle(Track) reads it into a local first and returns at once while it
   * is still null.
   */
  private var formatter: FormatterFactory? = null

  init {
    // Runs during construction, after the field initializers above, so every lateinit view is set
    // before any caller can reach setListener or bind.
    initViews(context)
  }

  /**
   * Forwards the listener to the chart. This relies on initViews having run in init, which is
   * always true once the constructor returns.
   */
  override fun setListener(listener: ActionListener) {
    this.listener = listener
    elevationProfileView.setListener(listener)
  }

  override fun bind(
    oa: OAX,
    @Suppress("UNUSED_PARAMETER") glideRequests: GlideRequests,
    formatter: FormatterFactory,
    detailed: OoiDetailed,
  ) {
    // The formatter must be stored before apply, because apply may run handle(Track) straight away
    // and that method needs it.
    this.formatter = formatter
    // The object chooses which handle overload runs. Of the overloads in this class, only
    // handle(Track) alters the view, so any other object type leaves it as it was, hidden after
    // construction.
    detailed.apply(this)
  }

  private fun initViews(context: Context) {
    // Attaches the layout's views as children of this ConstraintLayout. Every findViewById below
    // looks up an id from that layout.
    inflate(context, R.layout.ooi_detailed_module_track_statistics, this)

    // Chart drawings
    elevationProfileView = findViewById(R.id.track_statistics_elevation_profile)
    elevationProfileView.setBackgroundColor(ContextCompat.getColor(context, R.color.oa_transparent))

    highestPointTextView = findViewById(R.id.track_statistics_highest_point)
    totalDistanceTextView = findViewById(R.id.total_distance)
    trackDistanceTextView = findViewById(R.id.track_distance)
    trackDistanceLayout = findViewById(R.id.layout_track_distance)

    lowestPointTextView = findViewById(R.id.track_statistics_lowest_point)
    sectionUphillLayout = findViewById(R.id.section_uphill_layout)
    sectionDownhillLayout = findViewById(R.id.section_downhill_layout)
    sectionFlatLayout = findViewById(R.id.section_flat_layout)
    sectionUphillTextView = findViewById(R.id.track_statistics_section_uphill)
    sectionDownhillTextView = findViewById(R.id.track_statistics_section_downhill)
    sectionFlatTextView = findViewById(R.id.track_statistics_section_flat)

    averageSpeedLayout = findViewById(R.id.track_average_speed_layout)
    maximumSpeedLayout = findViewById(R.id.track_maximum_speed_layout)
    averageSpeedUphillLayout = findViewById(R.id.average_speed_uphill_layout)
    averageSpeedDownhillLayout = findViewById(R.id.average_speed_downhill_layout)
    averageSpeedFlatLayout = findViewById(R.id.average_speed_flat_layout)

    averageSpeedTextView = findViewById(R.id.track_statistics_average_speed)
    maximumSpeedTextView = findViewById(R.id.track_statistics_maximum_speed)
    averageSpeedUphillTextView = findViewById(R.id.track_statistics_average_speed_uphill)
    averageSpeedDownhillTextView = findViewById(R.id.track_statistics_average_speed_downhill)
    averageSpeedFlatTextView = findViewById(R.id.track_statistics_average_speed_flat)

    timeTextView = findViewById(R.id.times)

    movingTimeLayout = findViewById(R.id.moving_time_layout)
    trackingTimeLayout = findViewById(R.id.track_tracking_time_layout)
    upHillTimeLayout = findViewById(R.id.uphill_time_layout)
    downHillTimeLayout = findViewById(R.id.downhill_time_layout)
    flatTimeLayout = findViewById(R.id.flat_time_layout)

    movingTimeTextView = findViewById(R.id.track_moving_time)
    trackingTimeTextView = findViewById(R.id.track_tracking_time)
    upHillTimeTextView = findViewById(R.id.track_time_upHill)
    downHillTimeTextView = findViewById(R.id.track_time_downHill)
    flatTimeTextView = findViewById(R.id.track_time_flat)

    // The view starts hidden and takes no space. Only handle(Track) makes it visible.
    visibility = GONE
  }

  /**
   * Fills in the statistics for a track. Rows whose value is null or not positive are hidden.
   * Rows with a positive value are set back to VISIBLE, so binding a second track to the same
   * instance shows rows that were hidden earlier.
   */
  override fun handle(track: Track) {
    // A local copy of the field, so the formatting calls below use one non-null value.
    val formatter = this.formatter ?: return
    visibility = VISIBLE

    // The chart gets the whole track and builds its own drawing from it. This view does not
    // compute the profile.
    elevationProfileView.setData(track)

    // Dash placeholder. Only the two altitude rows use it; every other row is hidden instead when
    // its value is missing.
    val unknownString = context.getString(R.string.text_dash)

    // Each altitude is read separately, so a track can show a highest point and a dash for the
    // lowest, or the other way round.
    val maxAltitude = track.metrics?.elevation?.maxAltitude
    // Altitudes go through the elevation formatter rather than the distance formatter.
    highestPointTextView.text = if (maxAltitude != null) formatter
      .createElevationFormatter()
      .formatAltitudeInt(maxAltitude) else unknownString

    val minAltitude = track.metrics?.elevation?.minAltitude
    lowestPointTextView.text = if (minAltitude != null) formatter
      .createElevationFormatter()
      .formatAltitudeInt(minAltitude) else unknownString

    // When metrics is null this block is skipped. Total distance and the three section rows then
    // keep whatever an earlier track set on this instance.
    track.metrics?.let { metrics ->
      val length = metrics.length
      // Length is turned into a Double and passed through the distance formatter's format call.
      totalDistanceTextView.text = formatter
        .createDistanceFormatter()
        .format(length.toDouble())

      // Origin-to-destination distance goes through formatValue, not through the format call used
      // for total distance just above.
      val trackOriginDestinationDistance =
        metrics.distance?.track
      if (trackOriginDestinationDistance != null) {
        trackDistanceLayout.visibility = VISIBLE
        trackDistanceTextView.text = formatter
          .createDistanceFormatter()
          .formatValue(trackOriginDestinationDistance)
      }

      // Each section row shows that part's share of the total length, scaled by 100 for the
      // percent formatter. A null, zero or negative value hides the row.
      val uphill = metrics.distance?.upHill
      if (uphill != null && uphill > 0) {
        sectionUphillLayout.visibility = VISIBLE
        sectionUphillTextView.text = formatter
          .createPercentFormatter()
          .setValue((uphill / length) * 100)
          .format()
      } else {
        sectionUphillLayout.visibility = GONE
      }

      val downhill = metrics.distance?.downHill
      if (downhill != null && downhill > 0) {
        sectionDownhillLayout.visibility = VISIBLE
        sectionDownhillTextView.text = formatter
          .createPercentFormatter()
          .setValue((downhill / length) * 100)
          .format()
      } else {
        sectionDownhillLayout.visibility = GONE
      }

      val flat = metrics.distance?.flat
      if (flat != null && flat > 0) {
        sectionFlatLayout.visibility = VISIBLE
        sectionFlatTextView.text = formatter
          .createPercentFormatter()
          .setValue((flat / length) * 100)
          .format()
      } else {
        sectionFlatLayout.visibility = GONE
      }
    }

    // Each duration is multiplied by 60 before formatting, so a value of 90 is formatted as 5400.
    // A null, zero or negative value hides its row.
    val movingTime = track.metrics?.duration?.moving
    if (movingTime != null && movingTime > 0) {
      movingTimeLayout.visibility = VISIBLE
      movingTimeTextView.text = formatter
        .createValueFormatter()
        .format(movingTime * 60)
        .format()
    } else {
      movingTimeLayout.visibility = GONE
    }

    // The tracking-time row is filled from duration.minimal, not from a field named after
    // tracking.
    val trackingTime = track.metrics?.duration?.minimal
    if (trackingTime != null && trackingTime > 0) {
      trackingTimeLayout.visibility = VISIBLE
      trackingTimeTextView.text = formatter
        .createValueFormatter()
        .format(trackingTime * 60)
        .format()
    } else {
      trackingTimeLayout.visibility = GONE
    }

    val upHillTime = track.metrics?.duration?.upHill
    if (upHillTime != null && upHillTime > 0) {
      upHillTimeLayout.visibility = VISIBLE
      upHillTimeTextView.text = formatter
        .createValueFormatter()
        .format(upHillTime * 60)
        .format()
    } else {
      upHillTimeLayout.visibility = GONE
    }

    val downHillTime = track.metrics?.duration?.downHill
    if (downHillTime != null && downHillTime > 0) {
      downHillTimeLayout.visibility = VISIBLE
      downHillTimeTextView.text = formatter
        .createValueFormatter()
        .format(downHillTime * 60)
        .format()
    } else {
      downHillTimeLayout.visibility = GONE
    }

    val flatTime = track.metrics?.duration?.flat
    if (flatTime != null && flatTime > 0) {
      flatTimeLayout.visibility = VISIBLE
      flatTimeTextView.text = formatter
        .createValueFormatter()
        .format(flatTime * 60)
        .format()
    } else {
      flatTimeLayout.visibility = GONE
    }

    // The time heading is hidden only when all five durations are null. If some are 0, the heading
    // stays visible even though every time row below it is hidden.
    if (movingTime == null && trackingTime == null && upHillTime == null && downHillTime == null && flatTime == null) {
      timeTextView.visibility = GONE
    } else {
      timeTextView.visibility = VISIBLE
    }

    // Speeds go to the scalar formatter unchanged, with no scaling unlike the durations. Each row
    // is shown only for a value above zero.
    val averageSpeed: Double? = track.metrics?.speed?.average
    if (averageSpeed != null && averageSpeed > 0) {
      averageSpeedLayout.visibility = VISIBLE
      averageSpeedTextView.text = formatter
        .createScalarFormatter()
        .setValue(averageSpeed)
        .format()
    } else {
      averageSpeedLayout.visibility = GONE
    }
    // Maximum speed follows the same rule as average speed. Each speed row is decided on its own,
    // so any mix of the five can be visible.
    val maximumSpeed: Double? = track.metrics?.speed?.max
    if (maximumSpeed != null && maximumSpeed > 0) {
      maximumSpeedLayout.visibility = VISIBLE
      maximumSpeedTextView.text = formatter
        .createScalarFormatter()
        .setValue(maximumSpeed)
        .format()
    } else {
      maximumSpeedLayout.visibility = GONE
    }
    val averageSpeedUphill: Double? = track.metrics?.speed?.upHill
    if (averageSpeedUphill != null && averageSpeedUphill > 0) {
      averageSpeedUphillLayout.visibility = VISIBLE
      averageSpeedUphillTextView.text = formatter
        .createScalarFormatter()
        .setValue(averageSpeedUphill)
        .format()
    } else {
      averageSpeedUphillLayout.visibility = GONE
    }
    val averageSpeedDownhill: Double? = track.metrics?.speed?.downHill
    if (averageSpeedDownhill != null && averageSpeedDownhill > 0) {
      averageSpeedDownhillLayout.visibility = VISIBLE
      averageSpeedDownhillTextView.text = formatter
        .createScalarFormatter()
        .setValue(averageSpeedDownhill)
        .format()
    } else {
      averageSpeedDownhillLayout.visibility = GONE
    }
    val averageSpeedFlat: Double? = track.metrics?.speed?.flat
    if (averageSpeedFlat != null && averageSpeedFlat > 0) {
      averageSpeedFlatLayout.visibility = VISIBLE
      averageSpeedFlatTextView.text = formatter
        .createScalarFormatter()
        .setValue(averageSpeedFlat)
        .format()
    } else {
      averageSpeedFlatLayout.visibility = GONE
    }
  }

  /**
   * The overloads from here to the end satisfy OoiDetailedAction for types this module does not
   * display. None of them touches visibility, so the view stays hidden for these objects.
   */
  override fun handle(accessibilityReport: AccessibilityReport) {
    // Nothing
  }

  override fun handle(avalancheReport: AvalancheReport) {
    // Nothing
  }

  override fun handle(basket: Basket) {
    // Nothing
  }

  override fun handle(challenge: Challenge) {
    // Nothing
  }

  override fun handle(comment: Comment) {
    // Nothing
  }

  override fun handle(condition: Condition) {
    // Nothing
  }

  override fun handle(customPage: CustomPage) {
    // Nothing
  }

  override fun handle(document: Document) {
    // Nothing
  }

  override fun handle(event: Event) {
    // Nothing
  }

  override fun handle(facility: Facility) {
    // Nothing
  }

  override fun handle(gastronomy: Gastronomy) {
    // Nothing
  }

  override fun handle(guide: Guide) {
    // Nothing
  }

  override fun handle(hut: Hut) {
    // Nothing
  }

  override fun handle(image: Image) {
    // Nothing
  }

  override fun handle(knowledgePage: KnowledgePage) {
    // Nothing
  }

  override fun handle(landingPage: LandingPage) {
    // Nothing
  }

  override fun handle(literature: Literature) {
    // Nothing
  }

  override fun handle(lodging: Lodging) {
    // Nothing
  }

  override fun handle(offer: Offer) {
    // Nothing
  }

  override fun handle(organization: Organization) {
    // Nothing
  }

  override fun handle(poi: Poi) {
    // Nothing
  }

  override fun handle(region: Region) {
    // Nothing
  }

  override fun handle(skiResort: SkiResort) {
    // Nothing
  }

  override fun handle(story: Story) {
    // Nothing
  }

  override fun handle(task: Task) {
    // Nothing
  }

  /**
   * A Tour gets its own empty overload and does not reach handle(Track). Binding a tour therefore
   * leaves this view hidden, or showing the last track bound to it.
   */
  override fun handle(tour: Tour) {
    // Nothing
  }

  override fun handle(user: User) {
    // Nothing
  }

  /**
   * Last empty overload. Adding a new object type to OoiDetailedAction needs another overload
   * here, or the class no longer compiles.
   */
  override fun handle(webcam: Webcam) {
    // Nothing
  }
}
