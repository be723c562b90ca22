/*
 * Fills a vertical quick-facts panel for a detailed OOI object. bind creates fresh formatters and
 * removes labeled rows left from the previous object. It then passes this view to
 * ooiDetailed.apply, which calls back the handle overload for the object's type. Handlers for
 * shown types make the view visible, fill up to three columns of a ThreeColumnQuickFacts, and may
 * append a tag cloud, a row of seal icons and labeled key/value rows. The tag cloud and seal
 * containers are created on first use and reused on later binds. Taps become VerboseAction values
 * sent to the listener stored by setListener.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.format.FormattedText
import com.zendelix.format.DateFormatter
import com.zendelix.formatting.AltitudeFormatter
import com.zendelix.formatting.DistanceFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.formatting.PercentFormatter
import com.zendelix.formatting.ValueFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.TagCloudView
import com.zendelix.hohetauern.R
import com.zendelix.showcase.content.PropertyItem
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseContentUtils
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.views.ThreeColumnQuickFacts
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.CommunityInfo
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.OpenState
import com.zendelix.sdk.objects.ooi.RegistrationInfo
import com.zendelix.sdk.objects.ooi.Stats
import com.zendelix.sdk.objects.ooi.Tag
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
import com.zendelix.units.QuantityType
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * A view that shows quick facts about an [OoiDetailed] sdk object in a table with three columns,
 * followed by a tag cloud of labels, seals and labeled rows, depending on the type of the object.
 * The view stays hidden until one of the handle methods makes it visible.
 */
class OoiQuickFactsAndLabelsView : LinearLayout, OoiDetailedAction, OoiDetailedModule {

    /* ----------- Views ----------- */

    private lateinit var quickFactsView: ThreeColumnQuickFacts

    /**
     * Created by ensureTagCloud the first time a tag is needed and kept for later binds. Null
     * means no handler has needed tags yet. Its children are property views and snippet views.
     */
    private var tagCloudView: TagCloudView? = null
    /**
     * Added directly after the tag cloud; updateTagCloudVisibility sets its visibility together
     * with the cloud's.
     */
    private var dividerView: View? = null

    /**
     * Horizontal row of seal icons, created by addSeals together with sealsDivider. Both are
     * hidden when no seal produced an icon.
     */
    private var sealsLayout: LinearLayout? = null
    private var sealsDivider: View? = null

    /* ----------- Data ------------ */

    private var distanceFormatter: DistanceFormatter? = null

    /**
     * Formats tour and track ascent and descent, hut altitude and ski resort snow depth.
     */
    private var elevationFormatter: AltitudeFormatter? = null

    /**
     * Only the ski resort handler uses it, for the open percentage.
     */
    private var openPercentFormatter: PercentFormatter? = null

    /**
     * Receives duration values multiplied by 60 in the tour, track and offer handlers.
     */
    private var durationFormatter: ValueFormatter? = null

    /**
     * Holds a Labels instance. fromNameAndSuffix turns a timestamp string into a DateFormatter,
     * whose formatWithFlags or millis supply the displayed date.
     */
    private var dateFormatter: Labels? = null

    /**
     * Read only inside click lambdas, so a listener set after bind still gets later taps. While it
     * is null the safe calls make every tap do nothing.
     */
    private var verboseActionListener: ActionListener? = null

    /* ----------- Actions ----------- */

    private val addedViews: MutableList<View> = ArrayList()

    /**
     * Both constructors hand off to init, so views built in code and views inflated from XML get
     * the same hierarchy.
     */
    constructor(@NonNull context: Context) : super(context) {
        init(context, null)
    }

    constructor(@NonNull context: Context, @NonNull attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Builds the fixed part of the hierarchy. The quick-facts table is the first child, so the tag
     * cloud, seal row and labeled rows appear below it in the order they are added.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        // Starts hidden. Only the handlers for shown types set VISIBLE, so an object whose handler
        // is empty leaves the view as it was.
        visibility = View.GONE
        orientation = VERTICAL

        // Assigning the lateinit field here lets every handler use it without a null check.
        quickFactsView = ThreeColumnQuickFacts(context)
        addView(quickFactsView)

        val resources = resources

        // Give the content container more height at larger font scales
        val scale = resources.configuration.fontScale
        // findViewById searches this view and its descendants. When the system font scale is above
        // 1.0 (for example 1.3), the container's layout height becomes 77dp converted to pixels.
        // At exactly 1.0 the height is left unchanged.
        val parent = findViewById<ConstraintLayout>(R.id.content_container)
        val params = parent.layoutParams
        if (scale > 1.0f && params != null) {
            params.height = DisplayUtils.dpToPxInt(context, 77f)
        }
    }

    /**
     * @param verboseActionListener An object that will receive the [VerboseAction] from this class.
     */
    override fun setListener(@NonNull verboseActionListener: ActionListener) {
        // The listener is only stored here and is read later when a tap happens.
        this.verboseActionListener = verboseActionListener
    }

    /**
     * Use this method to bind the [OoiDetailed] to the view.
     *
     * @param oa                  The OAX instance.
     * @param glideRequests       An instance of [GlideRequests] for image loading.
     * @param formatterFactory    The formatter factory.
     * @param ooiDetailed         The [OoiDetailed] object.
     */
    override fun bind(
        @NonNull oa: OAX,
        @NonNull glideRequests: GlideRequests,
        @NonNull formatterFactory: FormatterFactory,
        @NonNull ooiDetailed: OoiDetailed
    ) {
        // New formatters are made on every bind, so each object is formatted with the factory
        // passed for that bind.
        distanceFormatter = formatterFactory.createDistanceFormatter()
        elevationFormatter = formatterFactory.createAltitudeFormatter()
        openPercentFormatter = formatterFactory.createPercentFormatter()
        durationFormatter = formatterFactory.createValueFormatter()
        dateFormatter = formatterFactory.createLabels()

        // Must run before dispatch. Otherwise key/value rows from the previous object would stay
        // under the new one. The tag cloud and seal row are emptied separately, by ensureTagCloud
        // and addSeals.
        clearAddedViews()

        // Visitor-style dispatch: this view is passed as the OoiDetailedAction, and the matching
        // handle overload below fills the columns.
        ooiDetailed.apply(this)

        // Check for accessibility data
        val accessibilityReports: List<String> =
            VerboseContentUtils.getAccessibilityReportIds(ooiDetailed)
        // Runs after the type handler, so the accessibility tag comes last in the cloud, after the
        // type-specific tags. Visibility is recomputed because the handler may already have hidden
        // an empty cloud.
        if (!accessibilityReports.isEmpty()) {
            addAccessibilityProperty()
            updateTagCloudVisibility()
        }
    }

    /**
     * Column one gets distance and duration, column two ascent and descent, and column three the
     * rating. Then come the tag cloud, the seals and an optional last-grooming row.
     */
    override fun handle(@NonNull tour: Tour) {
        visibility = View.VISIBLE

        val resources = resources

        // Shown whenever a metric or its formatter is missing.
        val noDataHyphen: String = resources.getString(R.string.no_value_hyphen)

        // First Row
        val distance = tour.metrics?.distance?.track ?: tour.metrics?.length
        // The track distance wins over the general length. For example, a null track with a length
        // of 12000 formats the length. Each description is the label, a space and the same value
        // string.
        val distanceStr = (distance?.let { distanceFormatter?.formatValue(it) } ?: noDataHyphen)
        val distanceDescr: String =
            context.getString(R.string.tacho_total_distance) + " " + distanceStr

        // The minimal duration is multiplied by 60 before formatting, so 90 is passed as 5400.
        // format() gives the short value and formatWords(false) the worded description. With no
        // duration the description stays null instead of becoming a hyphen.
        val duration = tour.metrics?.duration?.minimal
        var durationStr: String =
            duration?.let { durationFormatter?.format(it * 60)?.format() } ?: noDataHyphen
        var durationDescr: String? = duration?.let {
            context.getString(R.string.duration) + " " +
                    durationFormatter?.format(it * 60)?.formatWords(false)
        }

        // Ascent and descent come from the same elevation object. If the elevation or the
        // formatter is null, the value falls back to the hyphen.
        val uphill = tour.metrics?.elevation?.let {
            elevationFormatter?.formatAltitudeInt(it.ascent)
        } ?: noDataHyphen
        val uphillDescr: String = context.getString(R.string.ascent) + " " + uphill

        val downhill = tour.metrics?.elevation?.let {
            elevationFormatter?.formatAltitudeInt(it.descent)
        } ?: noDataHyphen
        val downhillDescr: String = context.getString(R.string.descent) + " " + downhill

        // Each double-line column takes an icon, a value, a description and a flag for the top
        // line, then the same four for the bottom line.
        quickFactsView.setDoubleLineTextColumnWithIcons(
            ThreeColumnQuickFacts.Column.FIRST,
            R.drawable.ic_arrow_left_right_16dp, distanceStr, distanceDescr, false,
            R.drawable.ic_clock_16dp, durationStr, durationDescr, false
        )

        quickFactsView.setDoubleLineTextColumnWithIcons(
            ThreeColumnQuickFacts.Column.SECOND,
            R.drawable.ic_caret_up, uphill, uphillDescr, false,
            R.drawable.ic_caret_down, downhill, downhillDescr, false
        )

        // Third Column/Row
        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, tour.communityInfo)

        // Now fill the tag cloud
        val items: MutableList<PropertyItem> = ArrayList<PropertyItem>()

        // The snippet item is added first, so it leads the tag cloud. After it come tour
        // properties, tag properties and skiing techniques, in list order.
        items.add(PropertyItem.fromTourSnippet(tour))

        items.addAll(PropertyItem.fromTour(tour))

        val tagProperties = PropertyItem.fromTags(tour.properties)
        items.addAll(tagProperties)

        tour.winterInfo?.crossCountrySkiingTechniques?.let {
            items.addAll(PropertyItem.fromSkiingTechniques(context, it))
        }

        // Removes tags from the previous object before any are added. The open-state tag is added
        // next, so it appears before the snippets.
        ensureTagCloud()

        addOpenStateProperty(tour.openState)

        addSnippets(items)

        // Hides the cloud and its divider when no tag produced a view.
        updateTagCloudVisibility()

        // Reuses the seal row if it exists and replaces its icons with this tour's seals.
        addSeals(tour.seals)

        val lastGrooming = tour.winterInfo?.lastGrooming
        // The row is added only for a non-empty grooming string. If the formatter or its result is
        // null, orEmpty turns the value into an empty string, but the row is still shown.
        if (lastGrooming != null && !lastGrooming.isEmpty()) {
            // Parse the grooming timestamp for display
            val text: String = resources.getString(R.string.ccsLastGrooming)
            val value: String = dateFormatter?.fromNameAndSuffix(lastGrooming)
                ?.formatWithFlags(21)
                .orEmpty()
            // addLabeledRow records the row, so the next bind removes it.
            addLabeledRow(text, value)
        }
    }

    /**
     * Uses the same first two columns as a tour, but the distance is the plain length and the
     * moving duration is preferred. There is no rating, tag cloud or seal row.
     */
    override fun handle(@NonNull track: Track) {
        visibility = View.VISIBLE

        val resources = resources

        val noDataHyphen: String = resources.getString(R.string.no_value_hyphen)

        // First Row

        val distance = track.metrics?.length
        val distanceStr = distance?.let { distanceFormatter?.formatValue(it) } ?: noDataHyphen
        val distanceDescr: String =
            context.getString(R.string.tacho_total_distance) + " " + distanceStr

        // Moving time wins over minimal time. For example, moving 45 and minimal 50 uses 45, which
        // is passed to the formatter as 2700.
        val duration = track.metrics?.duration?.moving ?: track.metrics?.duration?.minimal
        var durationStr: String =
            duration?.let { durationFormatter?.format(it * 60)?.format() } ?: noDataHyphen
        var durationDescr: String? = duration?.let {
            context.getString(R.string.duration) + " " +
                    durationFormatter?.format(it * 60)?.formatWords(false)
        }

        val uphill = track.metrics?.elevation?.let {
            elevationFormatter?.formatAltitudeInt(it.ascent)
        } ?: noDataHyphen
        val uphillDescr: String = context.getString(R.string.ascent) + " " + uphill

        val downhill = track.metrics?.elevation?.let {
            elevationFormatter?.formatAltitudeInt(it.descent)
        } ?: noDataHyphen
        val downhillDescr: String = context.getString(R.string.descent) + " " + downhill

        quickFactsView.setDoubleLineTextColumnWithIcons(
            ThreeColumnQuickFacts.Column.FIRST,
            R.drawable.ic_arrow_left_right_16dp, distanceStr, distanceDescr, false,
            R.drawable.ic_clock_16dp, durationStr, durationDescr, false
        )

        quickFactsView.setDoubleLineTextColumnWithIcons(
            ThreeColumnQuickFacts.Column.SECOND,
            R.drawable.ic_caret_up, uphill, uphillDescr, false,
            R.drawable.ic_caret_down, downhill, downhillDescr, false
        )

        // No third column for tracks
        quickFactsView.showTwoColumns()
    }

    /**
     * Single-column layout. Column one gets a getting-there button when route planning is
     * available, and column three gets the rating. The tag cloud holds the open state followed by
     * tag properties.
     */
    override fun handle(@NonNull poi: Poi) {
        visibility = View.VISIBLE

        // Switches the layout before any column is filled.
        quickFactsView.showSingleColumn()

        addGettingThereAction(ThreeColumnQuickFacts.Column.FIRST, poi)

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, poi.communityInfo)

        // Now fill the tag cloud
        ensureTagCloud()

        // Adds nothing when the open state is null or UNKNOWN.
        addOpenStateProperty(poi.openState)

        addSnippets(
            PropertyItem.fromTags(poi.properties)
        )

        updateTagCloudVisibility()
    }

    /**
     * Follows the same steps as the POI handler, using the gastronomy's fields.
     */
    override fun handle(@NonNull gastronomy: Gastronomy) {
        visibility = View.VISIBLE

        quickFactsView.showSingleColumn()

        addGettingThereAction(ThreeColumnQuickFacts.Column.FIRST, gastronomy)

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, gastronomy.communityInfo)

        // Now fill the tag cloud
        ensureTagCloud()

        addOpenStateProperty(gastronomy.openState)

        addSnippets(
            PropertyItem.fromTags(gastronomy.properties)
        )

        updateTagCloudVisibility()
    }

    /**
     * Follows the same steps as the POI handler, using the webcam's fields.
     */
    override fun handle(@NonNull webcam: Webcam) {
        visibility = View.VISIBLE

        quickFactsView.showSingleColumn()

        addGettingThereAction(ThreeColumnQuickFacts.Column.FIRST, webcam)

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, webcam.communityInfo)

        // Now fill the tag cloud
        ensureTagCloud()

        addOpenStateProperty(webcam.openState)

        addSnippets(
            PropertyItem.fromTags(webcam.properties)
        )

        updateTagCloudVisibility()
    }

    /**
     * Column one shows a "valid from" date, or the inspection date when there is no validFrom. A
     * "notice active" tag is added only when the condition is valid today.
     */
    override fun handle(@NonNull condition: Condition) {
        visibility = View.VISIBLE

        quickFactsView.showSingleColumn()

        val validFrom = condition.validFrom
        val dayOfInspection = condition.dayOfInspection

        // If validFrom is set but formats to null, column one is left as it was and
        // dayOfInspection is not tried.
        if (validFrom != null) {
            val formattedDate =
                dateFormatter?.fromNameAndSuffix(validFrom)?.formatWithFlags(131092)
            if (formattedDate != null) {
                val prefix =
                    FormattedText.createResource(context, R.string.date_from_active)
                        .withFirst(formattedDate)
                // The "from" sentence serves as both the displayed text and its description.
                quickFactsView.setTextColumn(
                    ThreeColumnQuickFacts.Column.FIRST,
                    prefix.text, prefix.text, true
                )
            }
        } else if (dayOfInspection != null) {
            val formattedDate =
                dateFormatter?.fromNameAndSuffix(dayOfInspection)?.formatWithFlags(131092)
            if (formattedDate != null) {
                // The column shows the bare date, and the prefixed sentence becomes its
                // description.
                val prefix = FormattedText.createResource(context, R.string.inspection_at)
                    .withValue(formattedDate)
                quickFactsView.setTextColumn(
                    ThreeColumnQuickFacts.Column.FIRST,
                    formattedDate, prefix.text, true
                )
            }
        }

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, condition.communityInfo)

        // The tag cloud is emptied and refilled only in this branch.
        if (condition.isValidToday) {
            // Now fill the tag cloud
            ensureTagCloud()

            addNoticeActiveProperty()

            updateTagCloudVisibility()
        }
    }

    /**
     * Raises content_container to 92dp when the font scale is above 1.0, with the same lookup as
     * init. Then it shows the first upcoming date, the rating and the registration tags.
     */
    override fun handle(@NonNull event: Event) {
        visibility = View.VISIBLE

        val resources = resources

        // Give the content container more height at larger font scales
        val scale = resources.configuration.fontScale
        val parent = findViewById<ConstraintLayout>(R.id.content_container)
        val params = parent.layoutParams
        if (scale > 1.0f && params != null) {
            params.height = DisplayUtils.dpToPxInt(context, 92f)
        }

        quickFactsView.showSingleColumn()

        val nextDates = event.nextDates
        // A null or empty list shows the "not specified" text, and false is passed as the last
        // column argument instead of true.
        val hasDate = nextDates != null && nextDates.size > 0

        var firstDate: String
        if (hasDate) {
            // hasDate ensures nextDates is non-null and has at least one entry here.
            firstDate = nextDates!!.get(0).text
        } else {
            firstDate = resources.getString(R.string.notSpecified)
        }

        quickFactsView.setTextColumn(ThreeColumnQuickFacts.Column.FIRST, firstDate, null, hasDate)

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, event.communityInfo)

        // Now fill the tag cloud
        ensureTagCloud()

        // Null registration info adds no tags.
        addRegistrationProperties(event.registrationInfo)

        updateTagCloudVisibility()
    }

    /**
     * Column one shows the from-price when price text exists, otherwise the getting-there button.
     * Rating, tag cloud and seals follow.
     */
    override fun handle(@NonNull lodging: Lodging) {
        visibility = View.VISIBLE

        quickFactsView.showSingleColumn()

        val priceInfo = lodging.priceInfo
        if (priceInfo != null && priceInfo.priceText != null) {
            // withValueAndUnit puts the price text into the from-price string resource.
            val prefix = FormattedText.createResource(context, R.string.snippet_from_price)
                .withValueAndUnit(priceInfo.priceText)
            quickFactsView.setTextColumn(
                ThreeColumnQuickFacts.Column.FIRST,
                prefix.text
            )
        } else {
            addGettingThereAction(ThreeColumnQuickFacts.Column.FIRST, lodging)
        }

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, lodging.communityInfo)

        // Now fill the tag cloud
        ensureTagCloud()

        addOpenStateProperty(lodging.openState)

        addSnippets(PropertyItem.fromTags(lodging.properties))

        updateTagCloudVisibility()

        // Add seals
        addSeals(lodging.seals)
    }

    /**
     * Fills only the quick-facts columns and adds no tag cloud. Column one depends on price and
     * duration: both present gives two lines, a price alone gives one line, and no price gives the
     * getting-there button.
     */
    override fun handle(@NonNull offer: Offer) {
        visibility = View.VISIBLE

        quickFactsView.showSingleColumn()

        val priceInfo = offer.priceInfo
        if (priceInfo != null && priceInfo.priceText != null) {
            val priceFormatted = FormattedText.createResource(context, R.string.snippet_from_price)
                .withValueAndUnit(priceInfo.priceText).text
            // A duration of 0 or less skips the time line. A duration of 120 is passed to
            // formatElapsed as 7200; a missing formatter yields an empty first line.
            if (offer.duration > 0) {
                val timeSpent =
                    durationFormatter?.format(offer.duration * 60)?.formatElapsed() ?: ""
                quickFactsView.setDoubleLineTextColumn(
                    ThreeColumnQuickFacts.Column.FIRST,
                    timeSpent, null, false, priceFormatted, null, false
                )
            } else {
                quickFactsView.setTextColumn(
                    ThreeColumnQuickFacts.Column.FIRST,
                    priceFormatted, null, true
                )
            }
        } else {
            addGettingThereAction(ThreeColumnQuickFacts.Column.FIRST, offer)
        }

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, offer.communityInfo)
    }

    /**
     * Same flow as the POI handler, but without an open-state tag.
     */
    override fun handle(@NonNull story: Story) {
        visibility = View.VISIBLE

        quickFactsView.showSingleColumn()

        addGettingThereAction(ThreeColumnQuickFacts.Column.FIRST, story)

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, story.communityInfo)

        // Now fill the tag cloud
        ensureTagCloud()

        addSnippets(PropertyItem.fromTags(story.properties))

        updateTagCloudVisibility()
    }

    /**
     * Column one shows snow depth and open/total lifts. Column two shows the open percentage and
     * the transmission time. Column three shows the rating.
     */
    override fun handle(@NonNull skiResort: SkiResort) {
        visibility = View.VISIBLE

        // First row
        val snowState = skiResort.snowInfo
        // With snow info, the top snowfall total is formatted as a snow depth. Without it, a value
        // of 0.0 typed DEPTH_OF_SNOW is formatted through the distance formatter, while the
        // description says unknown instead.
        var snowHeightStr =
            (if (snowState != null) elevationFormatter?.formatSnowDepthInt(snowState.snowfallTotalTop)
            else distanceFormatter?.setValue(0.0)?.setType(QuantityType.DEPTH_OF_SNOW)
                ?.formatValueWithUnit()) ?: ""
        val snowHeightDescr = (if (snowState != null) snowHeightStr
        else context.getString(com.zendelix.skyline.R.string.unknown))
        val snowHeightTop: String =
            context.getString(R.string.snowHeight_top) + " " + snowHeightDescr

        val liftsState = skiResort.liftsInfo
        // For example, open 7 and total 20 gives "7/20", and the description fills the same two
        // numbers into the x-out-of-y string. With no lift info the value is empty and the
        // description is unknown.
        val liftsStr = liftsState?.let { "${it.open}/${it.total}" } ?: ""

        val liftsDescr = liftsState?.let {
            FormattedText.createResource(context, R.string.accessibility_x_outof_y)
                .withFirst(it.open.toString())
                .withSecond(it.total.toString()).text
        } ?: context.getString(com.zendelix.skyline.R.string.unknown)
        val lifts: String = context.getString(R.string.liftsOpened) + " " + liftsDescr

        quickFactsView.setDoubleLineTextColumnWithIcons(
            ThreeColumnQuickFacts.Column.FIRST,
            R.drawable.ic_snowflake, snowHeightStr, snowHeightTop, false,
            R.drawable.ic_chairlift, liftsStr, lifts, false
        )

        // Second row
        val openPercent = skiResort.openPercent
        // If the formatter is null, the empty value is still placed into the open-percent
        // sentence.
        val openPercentValue = openPercentFormatter?.setValue(openPercent)?.format() ?: ""
        var openPercentStr =
            FormattedText.createResource(context, R.string.snippet_open_percent)
                .withValue(openPercentValue).text

        val cameraTime = skiResort.transmissionTime
        // A null or empty transmission time gives an empty second line.
        val transmissionTimeStr: String = if (!cameraTime.isNullOrEmpty()) {
            dateFormatter?.fromNameAndSuffix(cameraTime)?.formatWithFlags(131092).orEmpty()
        } else {
            ""
        }

        // The description is built from the same timestamp. orEmpty leaves the placeholder empty
        // when no date is produced.
        val recentUpdate: String =
            FormattedText.createResource(context, R.string.last_modified_with_placeholder)
                .withValue(
                    dateFormatter?.fromNameAndSuffix(cameraTime)
                        ?.formatWithFlags(131092).orEmpty()
                ).text

        // The open-percent sentence is used both as the top value and as its description.
        quickFactsView.setDoubleLineTextColumn(
            ThreeColumnQuickFacts.Column.SECOND,
            openPercentStr, openPercentStr, false, transmissionTimeStr,
            recentUpdate, false
        )

        // Third Column/Row
        addRatingRow(
            ThreeColumnQuickFacts.Column.THIRD,
            skiResort.communityInfo
        )
    }

    /**
     * The price source is chosen in order: a non-empty premium price, then the regular price info.
     * When neither exists, column one is not set.
     */
    override fun handle(@NonNull literature: Literature) {
        visibility = View.VISIBLE

        quickFactsView.showSingleColumn()

        // Prefer the premium price, fall back to the regular price info
        val premiumPriceInfo = literature.meta?.premium?.priceText
        var priceFormatted: String? = null
        if (!premiumPriceInfo.isNullOrEmpty()) {
            val prefix = FormattedText.createResource(context, R.string.snippet_from_price)
                .withValueAndUnit(premiumPriceInfo)
            priceFormatted = prefix.text
        } else {
            val priceInfo = literature.priceInfo
            if (priceInfo != null && priceInfo.priceText != null) {
                val prefix = FormattedText.createResource(context, R.string.snippet_from_price)
                    .withValueAndUnit(priceInfo.priceText)
                priceFormatted = prefix.text
            }
        }
        if (priceFormatted != null) {
            quickFactsView.setTextColumn(
                ThreeColumnQuickFacts.Column.FIRST,
                priceFormatted, null, true
            )
        }

        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, literature.communityInfo)
    }

    /**
     * Shows the last-modified date, the number of entries and whether the basket is public or
     * private.
     */
    override fun handle(basket: Basket) {
        visibility = View.VISIBLE

        // First cell is the last modified date, if exists
        val meta = basket.meta
        if (meta != null) {
            val lastTimestamp = meta.timestamp
            if (lastTimestamp != null) {
                val lastModifiedAt = lastTimestamp.lastModifiedAt
                if (lastModifiedAt != null) {
                    val modificationDateStr: String =
                        dateFormatter?.fromNameAndSuffix(lastModifiedAt)
                            ?.formatWithFlags(131092).orEmpty()
                    // When no date is produced, the displayed value falls back to an empty string,
                    // but the description falls back to the unknown text.
                    val prefix = FormattedText.createResource(context, R.string.last_modified_with_placeholder)
                        .withValue(
                            dateFormatter?.fromNameAndSuffix(lastModifiedAt)
                                ?.formatWithFlags(131092)
                                ?: context.getString(com.zendelix.skyline.R.string.unknown)
                        )
                    quickFactsView.setTextColumn(
                        ThreeColumnQuickFacts.Column.FIRST,
                        modificationDateStr, prefix.text
                    )
                }
            }
        }

        // Second cell gets the number of entries
        val itemCount: Int = basket.items.size
        // The plural form is picked by count, so 1 and 3 entries can use different wording.
        val itemCountStr: String = FormattedText
            .createQuantity(context, R.plurals.entry_quantity, itemCount)
            .text
        quickFactsView.setTextColumn(ThreeColumnQuickFacts.Column.SECOND, itemCountStr)

        // Third cell is the workflow state, for baskets == "published" or "private"
        if (basket.meta?.workflow == Meta.WorkflowState.PUBLISHED) {
            // Only the PUBLISHED state counts as public and shows the globe icon.
            val publicStr = context.getString(R.string.content_public)
            quickFactsView.setTextColumn(
                ThreeColumnQuickFacts.Column.THIRD,
                publicStr, null, false, R.drawable.ic_globe_alt_50
            )
        } else {
            // Any other state, including a missing meta or workflow, is shown as private with the
            // lock icon.
            val privateStr = context.getString(R.string.content_private)
            quickFactsView.setTextColumn(
                ThreeColumnQuickFacts.Column.THIRD,
                privateStr, null, false, R.drawable.ic_lock_50
            )
        }
    }

    /**
     * Shows bed count, altitude and rating, then the tag cloud with open state and properties,
     * then the seals.
     */
    override fun handle(@NonNull hut: Hut) {
        visibility = View.VISIBLE

        val resources = resources

        // Formats the bed count with digits for the default locale, so 24 becomes "24".
        val bedCountAsText = String.format(Locale.getDefault(), "%d", hut.bedCount)
        val bedCountStr = resources.getString(R.string.hut_sleepingBerths)
        quickFactsView.setCountAndTextColumn(
            ThreeColumnQuickFacts.Column.FIRST, bedCountAsText, bedCountStr
        )

        val altitude = hut.point.altitude
        // An altitude of 0 or below shows the hyphen. The second line repeats the pair with label
        // and value swapped and shows unknown instead of the hyphen. A positive altitude such as
        // 2150 goes through formatAltitudeAs.
        val altitudeStr = (if (altitude > 0) elevationFormatter?.formatAltitudeAs(altitude)
            ?: "" else resources.getString(R.string.no_value_hyphen))
        quickFactsView.setDoubleLineTextColumn(
            ThreeColumnQuickFacts.Column.SECOND,
            altitudeStr, context.getString(R.string.altitude), false,
            context.getString(R.string.altitude),
            if (altitude > 0) elevationFormatter?.formatAltitudeAs(altitude) ?: ""
            else context.getString(com.zendelix.skyline.R.string.unknown),
            false, false, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        )

        // Third Column/Row
        addRatingRow(ThreeColumnQuickFacts.Column.THIRD, hut.communityInfo)

        // Now fill the tag cloud
        ensureTagCloud()

        addOpenStateProperty(hut.openState)

        addSnippets(PropertyItem.fromTags(hut.properties))

        updateTagCloudVisibility()

        // Add seals
        addSeals(hut.seals)
    }

    /**
     * Three count columns: published tours, active authors and published POIs. A column gets a
     * click action only when its count is above zero.
     */
    override fun handle(@NonNull organization: Organization) {
        visibility = View.VISIBLE

        // Stats are possibly null
        var toursCount: Int = 0
        var authorsCount: Int = 0
        var poisCount: Int = 0

        // With null stats all three counts stay 0, so no column can be clicked.
        val stats: Stats? = organization.stats
        if (stats != null) {
            toursCount = stats.publishedToursCount
            authorsCount = stats.activeAuthorsCount
            poisCount = stats.publishedPoisCount
        }

        val toursAsText: String = String.format(Locale.getDefault(), "%d", toursCount)
        val toursStr: String = context.getString(R.string.tours)
        // For example, 0 tours shows "0" with a null listener, while 5 tours opens the
        // organization's tours on tap.
        quickFactsView.setCountAndTextColumn(
            ThreeColumnQuickFacts.Column.FIRST, toursAsText, toursStr,
            if (toursCount > 0) OnClickListener { verboseActionListener?.onAction(VerboseAction.OPEN_ORGANIZATION_TOURS) } else null
        )

        val authorsAsText: String = String.format(Locale.getDefault(), "%d", authorsCount)
        val authorsStr: String = context.getString(R.string.authors)
        quickFactsView.setCountAndTextColumn(
            ThreeColumnQuickFacts.Column.SECOND, authorsAsText, authorsStr,
            if (authorsCount > 0) OnClickListener { verboseActionListener?.onAction(VerboseAction.OPEN_AUTHORS) } else null
        )

        val poisAsText: String = String.format(Locale.getDefault(), "%d", poisCount)
        val poisStr: String = context.getString(R.string.sights)
        quickFactsView.setCountAndTextColumn(
            ThreeColumnQuickFacts.Column.THIRD, poisAsText, poisStr,
            if (poisCount > 0) OnClickListener { verboseActionListener?.onAction(VerboseAction.OPEN_POIS) } else null
        )
    }

    /**
     * Shows whether tasks are open, the last inspection date and the last modified date, plus an
     * optional location-number row.
     */
    override fun handle(@NonNull facility: Facility) {
        visibility = View.VISIBLE

        val dayOfInspection = facility.dayOfInspection
        // Each timestamp is parsed by fromNameAndSuffix, then turned into a medium-style date in
        // the default locale via its millis. A missing timestamp or formatter shows the dash text.
        val instant: DateFormatter? = dayOfInspection?.let { dateFormatter?.fromNameAndSuffix(it) }
        val lastInspectionDateText = (instant?.let {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it.millis))
        } ?: context.getString(R.string.text_dash))

        val lastTimestamp = facility.meta?.timestamp
        val lastModified = lastTimestamp?.lastModifiedAt
        val modifiedAt: DateFormatter? = lastModified?.let { dateFormatter?.fromNameAndSuffix(it) }
        val lastModifiedDateText = (modifiedAt?.let {
            DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it.millis))
        } ?: context.getString(R.string.text_dash))

        // Open tasks pick the red circle and "yes"; otherwise the green circle and "no".
        val hasOpenTasks = facility.hasOpenTasks()
        val circleResId =
            (if (hasOpenTasks) R.drawable.ic_circle_red else R.drawable.ic_circle_green)
        val openTasksBadge = context.getString(if (hasOpenTasks) R.string.yes else R.string.no)

        // The tap on column one sends OPEN_TASKS whether or not tasks are open.
        quickFactsView.setDoubleLineTextColumnWithIcons(
            ThreeColumnQuickFacts.Column.FIRST,
            circleResId, openTasksBadge, context.getString(R.string.openTasks), true,
            null, context.getString(R.string.openTasks),
            context.getString(if (facility.hasOpenTasks()) R.string.yes else R.string.no), false,
            true,
            Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL,
            OnClickListener { verboseActionListener?.onAction(VerboseAction.OPEN_TASKS) }
        )

        quickFactsView.setDoubleLineTextColumn(
            ThreeColumnQuickFacts.Column.SECOND,
            lastInspectionDateText, context.getString(R.string.lastInspection), true,
            context.getString(R.string.lastInspection), lastInspectionDateText, false,
            true, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        )

        quickFactsView.setDoubleLineTextColumn(
            ThreeColumnQuickFacts.Column.THIRD,
            lastModifiedDateText, context.getString(R.string.last_modified), true,
            context.getString(R.string.last_modified), lastModifiedDateText, false,
            true, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        )

        val locationNumber = facility.locationNumber
        // The location-number row is added only for a non-empty value and is removed on the next
        // bind.
        if (!locationNumber.isNullOrEmpty()) {
            val locationNumberText: String = resources.getString(R.string.locationNumber)
            addLabeledRow(locationNumberText, locationNumber)
        }
    }

    /**
     * Two columns: the goal in column one and the challenge's duration string in column two.
     */
    override fun handle(@NonNull challenge: Challenge) {
        visibility = View.VISIBLE

        quickFactsView.showTwoColumns()

        val primaryRegion = challenge.primaryRegion
        if (primaryRegion != null) {
            // With a primary region, the formatted goal and the region title fill the two
            // placeholders of the what-where string. Without one, the bare goal is shown.
            val goal: String =
                FormattedText.createResource(context, R.string.whatWhere_title)
                    .withFirst(ChallengeFormatter(context).formatGoal(challenge.goal))
                    .withSecond(primaryRegion.title)
                    .text
            quickFactsView.setTextColumn(ThreeColumnQuickFacts.Column.FIRST, goal)
        } else {
            val goal: String = ChallengeFormatter(context).formatGoal(challenge.goal)
            quickFactsView.setTextColumn(ThreeColumnQuickFacts.Column.FIRST, goal)
        }

        val durationString = challenge.durationString
        quickFactsView.setTextColumn(ThreeColumnQuickFacts.Column.SECOND, durationString)
    }

    /**
     * This type sets no columns and does not change visibility.
     */
    override fun handle(@NonNull document: Document) {
        // not used here
    }

    override fun handle(@NonNull landingPage: LandingPage) {
        // not used here
    }

    override fun handle(@NonNull knowledgePage: KnowledgePage) {
        // not used here
    }

    override fun handle(@NonNull customPage: CustomPage) {
        // not used here
    }

    override fun handle(@NonNull guide: Guide) {
        // not used here
    }

    override fun handle(@NonNull region: Region) {
        // not used here
    }

    override fun handle(@NonNull accessibilityReport: AccessibilityReport) {
        // not used here
    }

    /**
     * No columns are set and visibility is not changed for users.
     */
    override fun handle(@NonNull user: User) {
    }

    override fun handle(@NonNull image: Image) {
        // not used here
    }

    override fun handle(@NonNull comment: Comment) {
        // not used here
    }

    override fun handle(@NonNull task: Task) {
        // not used here
    }

    override fun handle(@NonNull avalancheReport: AvalancheReport) {
        // not used here
    }

    /* -------------- Helper Functions and Utilities  --- */

    /**
     * Add a row with a clickable button that opens the getting-there dialog
     */
    private fun addGettingThereAction(
        column: ThreeColumnQuickFacts.Column,
        detailed: OoiDetailed
    ) {
        // When route planning is not available for the object, the column is not set at all.
        if (VerboseAction.PLAN_A_ROUTE.isAvailableFor(context, detailed)) {
            val gettingThere: String = context.getString(R.string.gettingThere)
            quickFactsView.setButtonColumn(
                column, gettingThere
            ) { v: View? -> verboseActionListener?.onAction(VerboseAction.OPEN_GETTING_THERE_DIALOG) }
        }
    }

    /**
     * Add a row with the rating and the rating count that opens the reviews
     */
    private fun addRatingRow(
        column: ThreeColumnQuickFacts.Column,
        communityInfo: CommunityInfo?
    ) {
        // Missing community info shows a rating of 0.0 with a count of 0. The tap still sends
        // OPEN_REVIEWS.
        quickFactsView.setRatingColumn(
            column, communityInfo?.rating ?: 0.0, communityInfo?.ratingCount ?: 0
        ) { verboseActionListener?.onAction(VerboseAction.OPEN_REVIEWS) }
    }

    /**
     * Create the tag cloud view, or empty it if it already exists.
     */
    private fun ensureTagCloud() {
        // The first call appends the cloud and its divider as the next children of this layout.
        // Later calls only remove the tags, so the cloud keeps its place.
        if (tagCloudView == null) {
            tagCloudView = TagCloudView(context)
            addView(tagCloudView)
            val padding = DisplayUtils.dpToPxInt(context, 16f)
            // Limits the cloud to three lines. The padding is 16dp on top, bottom and start, and 0
            // at the end.
            tagCloudView!!.setMaxLines(3)
            tagCloudView!!.setRowPadding(DisplayUtils.dpToPx(context, 4f))
            tagCloudView!!.setColumnPadding(DisplayUtils.dpToPx(context, 5f))
            tagCloudView!!.setPadding(padding, padding, 0, padding)
            dividerView = DividerView(context, false, false)
            addView(dividerView)
        } else {
            // Only the tags are removed here. The divider keeps its current visibility until
            // updateTagCloudVisibility runs.
            tagCloudView!!.removeAllViews()
        }
    }

    /**
     * Update the tag cloud visibility after all properties were added.
     */
    private fun updateTagCloudVisibility() {
        // A cloud with no children hides itself and its divider; otherwise both are shown.
        val visibility = if (tagCloudView?.childCount == 0) GONE else VISIBLE
        tagCloudView?.visibility = visibility
        dividerView?.visibility = visibility
    }

    /**
     * Adds a clickable accessibility tag with blue-gray and white colors, creating the cloud first
     * if needed.
     */
    private fun addAccessibilityProperty() {
        if (tagCloudView == null) {
            ensureTagCloud()
        }

        val propertyView = PropertyView(context)
        propertyView.setTextResource(
            R.string.accessibility, ContextCompat.getColor(
                propertyView.context, R.color.oa_blue_gray
            ), ContextCompat.getColor(propertyView.context, R.color.oa_white)
        )

        // The tap sends OPEN_ACCESSIBILITY_REPORT to the listener.
        propertyView.setOnClickListener {
            verboseActionListener?.onAction(VerboseAction.OPEN_ACCESSIBILITY_REPORT)
        }

        // In Android layout params, -2 is WRAP_CONTENT, so the tag takes its natural size.
        tagCloudView?.addView(propertyView, LinearLayout.LayoutParams(-2, -2))
    }

    /**
     * Adds one colored tag for closed, opened or partly opened. A null open state returns before
     * anything is created.
     */
    private fun addOpenStateProperty(@Nullable openState: OpenState?) {
        if (openState == null) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        val propertyView = PropertyView(context)

        when (openState) {
            OpenState.CLOSED -> propertyView.setTextResource(
                R.string.openedState_closed, ContextCompat.getColor(
                    context, R.color.oa_open_state_closed
                )
            )

            OpenState.OPENED -> propertyView.setTextResource(
                R.string.openedState_opened, ContextCompat.getColor(
                    context, R.color.oa_open_state_opened
                )
            )

            OpenState.PARTLY_OPENED -> propertyView.setTextResource(
                R.string.partly_open, ContextCompat.getColor(
                    context, R.color.oa_open_state_partly
                )
            )

            // UNKNOWN returns before the view is added, so it produces no tag.
            OpenState.UNKNOWN -> return
            else -> {}
        }

        tagCloudView?.addView(propertyView, LinearLayout.LayoutParams(-2, -2))
    }

    private fun addNoticeActiveProperty() {
        if (tagCloudView == null) {
            ensureTagCloud()
        }

        val propertyView = PropertyView(context)
        propertyView.setTextResource(
            R.string.notice_active, ContextCompat.getColor(
                context, R.color.oa_orange
            )
        )
        tagCloudView?.addView(propertyView, LinearLayout.LayoutParams(-2, -2))
    }

    /**
     * An empty list returns at once and does not create the cloud.
     */
    private fun addSnippets(items: List<PropertyItem>) {
        if (items.isEmpty()) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        for (item in items) {
            // Items whose createView returns null add nothing.
            val view = item.createView(context)
            if (view != null) {
                tagCloudView?.addView(view, LinearLayout.LayoutParams(-2, -2))
            }
        }
    }

    /**
     * Either or both labels may appear; the pre-sale tag is added before the registration-required
     * tag.
     */
    private fun addRegistrationProperties(@Nullable registrationInfo: RegistrationInfo?) {
        if (registrationInfo == null) {
            return
        }

        if (tagCloudView == null) {
            ensureTagCloud()
        }

        // hasLabel decides each tag independently. Both tags use the same two colors.
        if (registrationInfo.hasLabel(Label.PRE_SALE_AVAILABLE)) {
            val propertyView = PropertyView(context)
            propertyView.setTextResource(
                R.string.oaevent_preSaleAvailable, ContextCompat.getColor(
                    context,
                    R.color.oa_gray_divider
                ), ContextCompat.getColor(
                    context, R.color.oa_preregistration_required
                )
            )
            tagCloudView?.addView(propertyView, LinearLayout.LayoutParams(-2, -2))
        }

        if (registrationInfo.hasLabel(Label.REGISTRATION_REQUIRED)) {
            val propertyView = PropertyView(context)
            propertyView.setTextResource(
                R.string.oaevent_registrationRequired, ContextCompat.getColor(
                    context,
                    R.color.oa_gray_divider
                ), ContextCompat.getColor(
                    context, R.color.oa_preregistration_required
                )
            )
            tagCloudView?.addView(propertyView, LinearLayout.LayoutParams(-2, -2))
        }
    }

    /**
     * Show the seal icons in a horizontal row, or hide the row if there are none.
     */
    private fun addSeals(@NonNull seals: List<Tag>) {
        // The row and its divider are appended the first time. Later calls only remove the icons,
        // so the row keeps its place.
        if (sealsLayout == null) {
            sealsLayout = LinearLayout(context)
            sealsLayout!!.orientation = HORIZONTAL
            val padding = DisplayUtils.dpToPxInt(sealsLayout!!.context, 8f)
            sealsLayout!!.setPadding(padding, padding, padding, padding)
            addView(sealsLayout)
            sealsDivider = DividerView(context, false, false)
            addView(sealsDivider)
        } else {
            sealsLayout!!.removeAllViews()
        }

        for (seal in seals) {
            // Seals for which the icon factory returns null are skipped.
            val sealIcon = TagIconFactory.createTagIcon(context, seal)
            if (sealIcon != null) {
                val padding = DisplayUtils.dpToPxInt(context, 5f)
                sealIcon.setPaddingRelative(padding, 0, padding, 0)
                // Each icon is a square whose side comes from the seals_image_size dimension, with
                // 5dp horizontal padding.
                val size = resources.getDimensionPixelSize(R.dimen.seals_image_size)
                sealsLayout?.addView(sealIcon, LinearLayout.LayoutParams(size, size))
            }
        }

        // An empty list, or one whose seals produced no icons, hides the row and its divider.
        val visibility = if (sealsLayout?.childCount == 0) GONE else VISIBLE
        sealsLayout?.visibility = visibility
        sealsDivider?.visibility = visibility
    }

    /**
     * This method adds a key/value line row to the view hierarchy and keeps the view to
     * enable a later [clearAddedViews] when the OOI is changed.
     *
     * @param key  The key text.
     * @param value The value text.
     */
    private fun addLabeledRow(key: String, value: String) {
        // Labeled row
        val row = DeviceUtils.createLabeledRow(context, key, value)
        // The row and its divider are both recorded, so clearAddedViews removes them together.
        addedViews.add(row)
        addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val divider = DividerView(context, false, false)
        addedViews.add(divider)
        addView(divider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    /**
     * Remove all [View] objects from the view hierarchy that are referenced by [addedViews].
     * Used when OOI is changed to delete old views.
     */
    private fun clearAddedViews() {
        // Removes each tracked view. The list is then cleared, so a second call removes nothing.
        for (addedView in addedViews) {
            removeView(addedView)
        }
        addedViews.clear()
    }

}
