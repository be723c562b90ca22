/*
 * Shows a full-screen compass overlay whose dial turns against the heading from a compass sensor,
 * with labels for position, altitude, GPS accuracy, coordinates and address taken from a view
 * model. onCreate builds the sensor, formatters and view model, and onCreateView inflates the
 * layout, sizes the dashed tick circles from the needle image and keeps view references.
 * onActivityCreated observes location state, while onStart and onStop attach and detach the sensor
 * listener, so heading callbacks arrive only while the fragment is started. The close button and
 * the back press both pop the back stack.
 */
package com.zendelix.showcase.map

import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.CoordinateFormat
import com.zendelix.format.FormatStyle
import com.zendelix.format.FormattedText
import com.zendelix.formatting.AltitudeFormatter
import com.zendelix.formatting.CoordinateFormatter
import com.zendelix.formatting.DirectionFormatter
import com.zendelix.formatting.DistanceFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.average.CompassSensor
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.showcase.viewmodel.LocationCoordinatesViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.membership.asString
import com.zendelix.showcase.framework.membership.copyToClipboard
import com.zendelix.showcase.framework.views.CircleView
import com.zendelix.showcase.framework.views.StandardButton
import java.util.Locale
import kotlin.math.PI

class CompassOverlayFragment : BaseFragment(), CompassSensor.Listener {

    /**
     * Created in onCreate; it must exist before onStart adds this fragment as a listener.
     */
    private lateinit var compassSensor: CompassSensor

    /**
     * View references stay null until onCreateView sets them, and every update reaches them
     * through safe calls, so callbacks before that point change nothing.
     */
    private var compassRotateLayout: ConstraintLayout? = null
    private var compassCircle: CircleView? = null
    private var compassDirectionViews: ArrayList<View>? = null
    private var degreeLabel: TextView? = null
    private var altitudeLabel: TextView? = null
    private var addressLabel: TextView? = null
    private var accuracyLabel: TextView? = null
    private var coordinatesLabel: TextView? = null
    private var copyButton: StandardButton? = null
    private var closeButton: ImageButton? = null

    private lateinit var directionFormatter: DirectionFormatter
    private lateinit var coordinateFormatter: CoordinateFormatter
    private lateinit var altitudeFormatter: AltitudeFormatter
    private lateinit var lengthFormatter: DistanceFormatter

    private lateinit var viewModel: LocationCoordinatesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        compassSensor = CompassSensor.create(requireContext())

        val formatterFactory = FormatterFactory.create(requireContext())
        directionFormatter = formatterFactory.createDirectionFormatter()
        altitudeFormatter = formatterFactory.createAltitudeFormatter()
        lengthFormatter = formatterFactory.createDistanceFormatter()

        // A second factory fixed to Locale.US serves only the coordinate formatter; direction,
        // altitude and distance use the first factory.
        val formatterFactory2 = FormatterFactory.create(requireContext(), Locale.US)
        coordinateFormatter = formatterFactory2.createCoordinateFormatter()

        // Scoped to this fragment, so the view model lives as long as this fragment instance.
        viewModel = ViewModelProvider(this).get(LocationCoordinatesViewModel::class.java)
    }

    @Suppress("LongMethod")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_compass_overlay, inflater, container)

        compassRotateLayout =
            holder.findView(R.id.compass_rotate_layout)
        val compassNeedle: ImageView =
            holder.findView(R.id.compass_needle)

        compassCircle =
            holder.findView(R.id.compass_circle_red)
        // All radii and dash lengths derive from the needle drawable's intrinsic height, so the
        // dial scales with that image; e.g. height 450 gives dash 10, radiusCircle4 463.5,
        // radiusCircle5 456.75.
        val drawable = compassNeedle.drawable
        val needleHeight: Float = drawable.intrinsicHeight.toFloat()
        val outerdashHeight = needleHeight / 45
        val radiusCircle4: Float = needleHeight * 1.03f
        val radiusCircle5: Float = needleHeight * 1.015f

        compassCircle?.setColor(255, 255, 27, 27)
        compassCircle?.setCircleRadius(radiusCircle4)
        // The red arc starts at 270; its end is moved to the current heading in onCompassChanged.
        compassCircle?.setCircleStart(270f)
        compassCircle?.setStrokeWidth (needleHeight / 16)
        // The gap is chosen so dash plus gap equals one fortieth of the circumference, giving 40
        // ticks; with height 450 the circumference is about 2912.3, a fortieth is about 72.8, so
        // the gap is about 62.8.
        val circumference: Double = 2 * PI * radiusCircle4
        val spaceheight: Float = (circumference / 40 - outerdashHeight).toFloat()
        val smallcircle =
            holder.findView<CircleView>(R.id.compass_circle_small)

        smallcircle.setColor(255, 200, 200, 200)
        smallcircle.setCircleRadius(radiusCircle4)
        smallcircle.setStrokeWidth(needleHeight / 16)
        smallcircle.setDash(DashPathEffect(
            floatArrayOf(outerdashHeight, spaceheight),
            0f))

        val circlemiddle = holder.findView<CircleView>(R.id.compass_circle_middle)

        circlemiddle.setColor (255, 255, 255, 255)
        circlemiddle.setCircleRadius(radiusCircle5)
        circlemiddle.setStrokeWidth (needleHeight / 11)
        // Dash plus gap is an eighth of this circle's circumference, so eight ticks, one per 45
        // degrees; with height 450: about 2869.8 / 8 = 358.7, gap about 348.7.
        val degreeItemDashHeightMiddle: Float = needleHeight / 45
        val degreeItemCircumferenceHeightMiddle: Double = 2 * PI * radiusCircle5
        val degreeItemAndSpacingMiddle: Float = (degreeItemCircumferenceHeightMiddle / 8 - degreeItemDashHeightMiddle).toFloat()
        circlemiddle.setDash(DashPathEffect(floatArrayOf(degreeItemDashHeightMiddle, degreeItemAndSpacingMiddle), 0f))

        val circlebig = holder.findView<CircleView>(R.id.compass_circle_big)

        circlebig.setColor (255, 255, 255, 255)
        circlebig.setCircleRadius(needleHeight)
        circlebig.setStrokeWidth (needleHeight / 8)
        // Dividing by four leaves four ticks on the largest circle, one per 90 degrees.
        val degreeItemDashHeightBig: Float = needleHeight / 45
        val degreeItemCircumferenceHeightBig: Double = 2 * PI * needleHeight
        val degreeItemAndSpacingBig: Float = (degreeItemCircumferenceHeightBig / 4 - degreeItemDashHeightBig).toFloat()
        circlebig.setDash(DashPathEffect(floatArrayOf(degreeItemDashHeightBig, degreeItemAndSpacingBig), 0f))

        degreeLabel =
            holder.findView(R.id.compass_degree_label)
        altitudeLabel =
            holder.findView(R.id.location_altitude)
        addressLabel =
            holder.findView(R.id.location_address)
        accuracyLabel =
            holder.findView(R.id.location_accuracy)
        coordinatesLabel =
            holder.findView(R.id.location_coordinates)
        copyButton =
            holder.findView(R.id.location_btn_copy)

        // Every view in this list gets the same rotation in onCompassChanged; the order does not
        // matter.
        compassDirectionViews = arrayListOf<View>(
            holder.findView(R.id.compass_north),
            holder.findView(R.id.compass_east),
            holder.findView(R.id.compass_south),
            holder.findView(R.id.compass_west),
            holder.findView(R.id.compass_degree_0),
            holder.findView(R.id.compass_degree_45),
            holder.findView(R.id.compass_degree_90),
            holder.findView(R.id.compass_degree_135),
            holder.findView(R.id.compass_degree_180),
            holder.findView(R.id.compass_degree_225),
            holder.findView(R.id.compass_degree_270),
            holder.findView(R.id.compass_degree_315)
        )

        // Consume all touch events on the guard view
        holder.findView<View>(R.id.view_touch_guard)
            .setOnTouchListener { _, _ -> true }

        closeButton = holder.findView(R.id.button_close)
        // Closing does the same as the back press below.
        closeButton?.setOnClickListener {
            navigator().popBackStack()
        }

        return holder.containerView
    }

    /**
     * Returns true after popping, reporting the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        navigator().popBackStack()

        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        PermissionUtils.hasPermissions(this)

        // Updates are delivered for the lifecycleOwner() lifecycle; a null state is skipped and
        // leaves the labels unchanged.
        viewModel.getCoordinates().observe(lifecycleOwner()) { value: LocationCoordinatesViewModel.LocationState? ->
            if (value == null) {
                return@observe
            }

            val location = value.location

            if (altitudeLabel != null) {
                val formattedText = FormattedText.ofResource(requireContext(), R.string.my_position)

                // A location without altitude shows the dash string, which still fills the
                // my_position template.
                val altitude = if (location.hasAltitude()) {
                    FormattedText.ofResource(
                        requireContext(),
                        R.string.meter_above_sealevel
                    ).withValue(
                        altitudeFormatter.formatAltitudeAs(
                            location.altitude
                        )
                    ).text
                } else {
                    getString(R.string.text_dash)
                }

                altitudeLabel!!.text = formattedText.withValue(altitude).text
            }

            if (accuracyLabel != null) {
                // Location accuracy is a Float and is widened to Double for the distance
                // formatter.
                val formattedText =
                    FormattedText.ofResource(requireContext(), R.string.gps_accuracy_info)
                        .withValue(lengthFormatter.format(location.accuracy.toDouble()).format())
                accuracyLabel!!.text = formattedText.text
            }

            // Each coordinate entry becomes "title value" on its own line; entries (A, 1) and (B,
            // 2) give "A 1\nB 2".
            val coordinatesText: CharSequence =
                value.coordinates.joinToString(separator = "\n") {
                    "${it.title} ${it.value}"
                }

            coordinatesLabel?.also {
                it.text = coordinatesText
            }

            coordinatesLabel?.also {
                // Screen readers get a geographic coordinate label built from the raw latitude and
                // longitude instead of the visible multi-line text.
                it.contentDescription =
                    coordinateFormatter.setLatLon(location.latitude, location.longitude)
                        .setType(CoordinateFormat.GEOGRAPHIC)
                        .formatAccessibilityLabel()
            }

            // Hidden on each update so an earlier address does not linger when the new place is
            // null or blank; INVISIBLE keeps its layout space.
            addressLabel?.visibility = View.INVISIBLE

            // Region and country are left out, and the trailing newline puts the address on its
            // own line above the coordinates in the copied text.
            val addressText: String? =
                value.place?.asString(
                    skipRegion = true,
                    skipCountry = true
                )?.plus("\n")

            // A null address makes the comparison false, so the label stays hidden.
            if (addressText?.isNotBlank() == true) {
                addressLabel?.visibility = View.VISIBLE
                addressLabel?.text = addressText
            }

            // The listener is replaced on every update so it copies the newest text; with no
            // address only the coordinates are copied.
            copyButton?.setOnClickListener {
                val message = addressText.orEmpty() + coordinatesText
                message.copyToClipboard(requireContext())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        compassSensor.addListener(this)
    }

    override fun onStop() {
        // The listener is removed before super.onStop, so no heading callback arrives once the
        // fragment stops.
        compassSensor.removeListener(this)
        super.onStop()
    }

    override fun onCompassChanged(degree: Int, pitch: Float, roll: Float, accuracy: Int) {
        // The dial turns by -degree while the listed labels turn by +degree, the opposite way; at
        // heading 90 the dial sits at -90 and the labels at +90.
        compassRotateLayout?.rotation = (-degree).toFloat()
        compassDirectionViews?.forEach { view: View -> view.rotation = degree.toFloat() }
        // The formatter is set to the same degree twice, once for the visible text and once for
        // the accessibility label.
        degreeLabel?.text =
            directionFormatter.setDegrees(degree).formatDegrees()
        degreeLabel?.contentDescription =
            directionFormatter.setDegrees(degree).formatDegrees(FormatStyle.ACCESSIBILITY_LABEL)

        // The red arc ends at the heading; invalidate() forces the circle to redraw with the new
        // end.
        compassCircle?.setCircleEnd(degree.toFloat())
        compassCircle?.invalidate()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results are handed to PermissionUtils together with the context.
        PermissionUtils.onLocationPermissionsResult(
            requireContext(),
            requestCode,
            permissions,
            grantResults
        )
    }

    companion object {

        @JvmStatic
        fun newInstance(): CompassOverlayFragment {
            return CompassOverlayFragment()
        }
    }
}
