/*
 * Shows the challenges tied to one object id, stacked in a vertical container. onCreate takes the
 * id from the arguments and gets the view model, onCreateView builds the container, and
 * onActivityCreated starts loading and observes the result on the view lifecycle. Each non-null
 * list is filtered to Challenge objects. Two or more appear as a wrapping row of badge icons, and
 * one appears as a row of badge, title and status. A divider follows, and a click on the container
 * opens the single challenge's detail or a list of all of them.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Priority
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.OoiChallengesViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.ProgressIndicatorButton
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.modules.SnippetListModuleFragment
import kotlin.math.roundToInt

/**
 * Acts as its own LiveData observer, so onChanged receives every loaded list.
 */
class OoiChallengesFragment : BaseFragment(), Observer<List<OoiDetailed>> {

    private lateinit var viewModel: OoiChallengesViewModel

    private lateinit var ooiId: String

    /**
     * Null until onCreateView. Rows are added through ?., so they are dropped if there is no
     * container.
     */
    private var rowContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the id there is nothing to load, so creating the fragment with no ARG_OOI_ID
        // argument fails right here.
        ooiId = arguments?.getString(ARG_OOI_ID)
            ?: throw IllegalArgumentException("Must not be started without ooiId argument")

        viewModel = ViewModelProvider(this).get(OoiChallengesViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val linearLayout = LinearLayout(context)

        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)

        rowContainer = linearLayout

        return linearLayout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
        // rowContainer is set whenever onChanged runs.
        viewModel.loadChallenges(ooiId).observe(viewLifecycleOwner, this)
    }

    override fun onChanged(it: List<OoiDetailed>?) {
        onChallengesLoaded(it)
    }

    fun onChallengesLoaded(challenges: List<OoiDetailed>?) {

        if (challenges == null) {
            return
        }

        buildChallengeRows(challenges)
    }

    /**
     * Each call appends a new row and divider, and nothing already in rowContainer is removed. A
     * list with no Challenge entries adds nothing, not even the divider or the click listener.
     */
    private fun buildChallengeRows(challenges: List<OoiDetailed>) {

        val challengeList = mutableListOf<Challenge>()

        for (challenge in challenges) {
            if (challenge is Challenge) {
                challengeList.add(challenge)
            }
        }

        if (challengeList.isEmpty()) {
            return
        }

        // Both values are dp passed to DisplayUtils.dpToPxInt. mid pads the left and right, and
        // spacing pads the top and bottom and separates the icons.
        val mid = 16
        val spacing = 12

        val dpMid = DisplayUtils.dpToPxInt(requireContext(), mid.toFloat())
        val dpSpacing = DisplayUtils.dpToPxInt(requireContext(), spacing.toFloat())

        if (challengeList.size > 1) {   // More than one, show as a wrapping flex layout with icons only

            val flexboxLayoutManager = FlexboxLayout(context)
            flexboxLayoutManager.flexWrap = FlexWrap.WRAP
            flexboxLayoutManager.flexDirection = FlexDirection.ROW
            flexboxLayoutManager.justifyContent = JustifyContent.CENTER
            flexboxLayoutManager.alignItems = AlignItems.BASELINE
            flexboxLayoutManager.setPadding(dpMid, dpSpacing, dpMid, dpSpacing)

            for (challenge in challengeList) {

                // A challenge with no first badge, no images or no image id gets no icon, so the
                // flex row may show fewer icons than challengeList holds, while the click still
                // lists every id. Example: with 3 challenges and one lacking a badge, 2 icons show
                // but 3 ids are listed.
                val images = challenge.profileBadges?.firstOrNull()?.images

                if (images == null) {
                    continue
                }

                val firstImage = images.firstOrNull()

                val id = firstImage?.id ?: continue

                val size = DisplayUtils.dpToPxInt(requireContext(), 36f)

                val iv = ImageView(context)
                // Icons are 36 dp square, with a right margin of spacing between them.
                iv.layoutParams = FlexboxLayout.LayoutParams(size, size).apply {
                    rightMargin = dpSpacing
                }
                flexboxLayoutManager.addView(iv)

                // The default badge shows while loading and on failure, cropped to a circle and
                // loaded at low priority.
                OAGlide.with(requireContext())
                    .load(OAImage.builder(id).build())
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .priority(Priority.LOW)
                    .into(iv)
            }
            rowContainer?.addView(
                flexboxLayoutManager, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            )
        } else {  // A single challenge, show as one row

            val linearLayout = LinearLayout(context)
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.setVerticalGravity(Gravity.CENTER_VERTICAL)
            linearLayout.setPadding(dpMid, dpSpacing, dpMid, dpSpacing)

            // This branch holds exactly one challenge, so the loop runs once.
            for (challenge in challengeList) {

                val images = challenge.profileBadges?.firstOrNull()?.images

                if (images == null) {
                    continue
                }

                val firstImage = images.firstOrNull()
                // A missing image also skips the title and status, leaving only an empty padded
                // row.
                val id = firstImage?.id ?: continue

                //
                // Badge icon
                //

                val size = DisplayUtils.dpToPxInt(requireContext(), 36f)

                val iv = ImageView(context)
                iv.layoutParams = LinearLayout.LayoutParams(size, size)
                linearLayout.addView(iv, size, size)

                OAGlide.with(requireContext())
                    .load(OAImage.builder(id).build())
                    .placeholder(R.drawable.ic_badge_default)
                    .circleCrop()
                    .priority(Priority.LOW)
                    .into(iv)

                //
                // Challenge title
                //

                val textView = TextView(context)
                textView.text = challenge.title
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                textView.setPadding(
                    DisplayUtils.dpToPxInt(textView.context, 20f),
                    0,
                    DisplayUtils.dpToPxInt(textView.context, 4f),
                    0
                )
                textView.ellipsize = TextUtils.TruncateAt.END
                textView.maxLines = 1
                // Weight 1 lets the one-line, ellipsized title fill the leftover width and pushes
                // the status view to the end.
                linearLayout.addView(
                    textView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { weight = 1f }
                )

                //
                // Indicator or status symbol
                //

                val percent = challenge.challengeParticipant?.progress?.percentageCompleted

                // Without participant progress, no status view is shown.
                if (percent != null) {
                    // The value is rounded, not truncated: 99.5 becomes 100 and shows Done, while
                    // 99.4 becomes 99 and shows the progress indicator.
                    if (percent.roundToInt() >= 100) {

                        // The button takes its style from the theme wrapper around the context.
                        // continue skips the progress indicator below.
                        StandardButton(ContextThemeWrapper(context, R.style.AppTheme_Base_BlueGrayButton), null).apply {

                            linearLayout.addView(
                                this,
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                )
                            )

                            gravity = Gravity.CENTER
                            textAlignment = View.TEXT_ALIGNMENT_CENTER

                            text = resources.getString(R.string.done)

                            setCompoundDrawablesRelative(
                                ContextCompat.getDrawable(context, R.drawable.ic_checkmark_white_24dp),
                                null,
                                null,
                                null
                            )
                        }
                        continue
                    }

                    // Shows the same rounded percentage at a fixed 80 by 30 dp, for example 42.6
                    // as 43.
                    ProgressIndicatorButton(requireContext()).apply {

                        linearLayout.addView(
                            this,
                            LinearLayout.LayoutParams(
                                DisplayUtils.dpToPxInt(requireContext(), 80f),
                                DisplayUtils.dpToPxInt(requireContext(), 30f)
                            )
                        )

                        setPercentage(challenge.challengeParticipant?.progress?.percentageCompleted?.roundToInt() ?: 0)
                    }
                }
            }
            rowContainer?.addView(
                linearLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // View.inflate with rowContainer as root attaches the divider below the row just added.
        View.inflate(context, R.layout.view_divider_line, rowContainer)

        // The listener covers the whole container and captures this call's challengeList. A later
        // call replaces it.
        rowContainer?.setOnClickListener {
            val nav = navigator()

            // One challenge opens its detail by id and type. More than one opens a list, titled
            // with the challenges string and built from all their ids.
            if (challengeList.size == 1) {
                nav.navigate(ContentRequests.ooiDetail(challengeList[0].id, challengeList[0].type), null)
            } else {
                nav.navigate(
                    SnippetListModuleFragment.newInstance(
                        getString(R.string.challenges),
                        SnippetListFragment.newBuilder()
                            .setListIds(CollectionUtils.asIdList(challengeList))
                    ),
                    null
                )
            }
        }
    }

    companion object {

        private const val ARG_OOI_ID = "ooi_id"

        /**
         * Puts the id into the arguments that onCreate requires.
         */
        fun newInstance(ooiId: String): OoiChallengesFragment {
            val f = OoiChallengesFragment()

            Bundle().apply {
                putString(ARG_OOI_ID, ooiId)
                f.arguments = this
            }

            return f
        }
    }
}
