/*
 * Renders a detail object's short text, long text and author tip in one layout, with a read-more
 * button that switches between a collapsed view and an expanded one. bind fills all five text
 * views. Only the description view starts visible. Each text that is set also refreshes the stored
 * expandable and premium-lock state. The click listener built by createToggleListener flips the
 * visibility of every collapsible view, moves the button under the matching anchor and changes its
 * label. updateReadMoreVisibility decides, from that shared state and from the description's
 * laid-out lines, whether the button shows at all.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView

import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.framework.TextViewUtils

class OoiCollapsibleDescriptionTextView(context: Context, private val attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedModule {

    private lateinit var textDescription: TextView
    private lateinit var textShort: TextView
    private lateinit var textLong: TextView
    private lateinit var textTipTitle: TextView
    private lateinit var textTip: TextView

    private lateinit var authorLayout: LinearLayout
    private lateinit var btnReadMore: Button

    /**
     * The five text views in the order the toggle visits them; the toggle flips every entry
     * together, so any view added here must start in the state that matches the collapsed or
     * expanded mode.
     */
    private val collapsibleViews: ArrayList<View> = ArrayList()

    private var listener: ActionListener? = null

    /**
     * Read and written only by the toggle listener; false means the collapsed state that bind sets
     * up.
     */
    var expanded: Boolean = false
    private var expandable = false
    private var premiumLocked = false

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(
            context, R.layout.view_description_text_full, this
        )
        textDescription = findViewById(R.id.description_text)
        textShort = findViewById(R.id.text_short)
        textLong = findViewById(R.id.text_long)
        textTipTitle = findViewById(R.id.text_additional_title)
        textTip = findViewById(R.id.text_additional_text)

        authorLayout = findViewById(R.id.author_tip)
        btnReadMore = findViewById(R.id.description_button_expand)

        collapsibleViews.add(textDescription)
        collapsibleViews.add(textShort)
        collapsibleViews.add(textLong)
        collapsibleViews.add(textTipTitle)
        collapsibleViews.add(textTip)

        // Hidden only at runtime, so the layout preview still shows the button and author block;
        // bind shows them again once texts exist.
        if (!isInEditMode) {
            btnReadMore.visibility = GONE
            authorLayout.visibility = GONE
        }

        // Reads android:maxLines from the XML attributes; without it the default Integer.MAX_VALUE
        // leaves the description unlimited, and the post-layout ellipsis check can then only
        // report overflow through getEllipsisCount.
        val attributeArray = context.obtainStyledAttributes(
            attrs, intArrayOf(
                android.R.attr.maxLines //0
            )
        )
        val maxLines =
            attributeArray.getInt(0, Integer.MAX_VALUE)
        textDescription.maxLines = maxLines
        attributeArray.recycle()
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(
        oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed
    ) {
        if (detailed.texts != null) {
            btnReadMore.visibility = View.VISIBLE
            val texts = detailed.texts
            if (texts?.tip != null) {
                authorLayout.visibility = View.VISIBLE
            }
        }

        val description: String? = detailed.texts?.short
        val longDescription: String? = detailed.texts?.long
        val authorTitle: String = context.getString(R.string.tipOfTheAuthor)
        val authorTip: String? = detailed.texts?.tip
        // Premium tours without user access never show the read-more button
        val isPremiumLocked =
            detailed.type == OoiType.TOUR && ((detailed as Tour).meta?.premium?.isUserAccess
                ?: false).not() && (detailed as Tour).hasLabel(Label.PREMIUM)

        // The collapsed description shows the short text, or the long text when the short one is
        // not set; only a short text with a non-empty long text counts as expandable here.
        when {
            TextViewUtils.setTextOrHide(textDescription, description) -> {
                updateReadMore(
                    createToggleListener(),
                    longDescription != null && longDescription.isNotEmpty(),
                    isPremiumLocked
                )
                textDescription.visibility = View.VISIBLE
            }

            TextViewUtils.setTextOrHide(textDescription, longDescription) -> {
                updateReadMore(
                    createToggleListener(), false, isPremiumLocked
                )
                textDescription.visibility = View.VISIBLE
            }
        }

        // These views hold the expanded content but start GONE so the toggle reveals them; each
        // call overwrites expandable, so the last text that is set decides, e.g. a set tip leaves
        // expandable true even if the long text is empty.
        if (TextViewUtils.setTextOrHide(textShort, description)) {
            updateReadMore(
                createToggleListener(), false, isPremiumLocked
            )
            textShort.visibility = View.GONE
        }
        if (TextViewUtils.setTextOrHide(textLong, longDescription)) {
            updateReadMore(
                createToggleListener(), true, isPremiumLocked
            )
            textLong.visibility = View.GONE
        }
        if (TextViewUtils.setTextOrHide(textTipTitle, authorTitle)) {
            updateReadMore(
                createToggleListener(), true, isPremiumLocked
            )
            textTipTitle.visibility = View.GONE
        }
        if (TextViewUtils.setTextOrHide(textTip, authorTip)) {
            updateReadMore(
                createToggleListener(), true, isPremiumLocked
            )
            textTip.visibility = View.GONE
        }
    }

    private fun createToggleListener(): OnClickListener {
        return object : OnClickListener {
            override fun onClick(view: View) {
                // Without a listener the click does nothing: visibility, label and expanded all
                // stay unchanged.
                listener?.let {
                    val wasExpanded = expanded

                    var collapsedHeight = 0
                    // Heights are summed before the flip, as measured by the last layout; a view
                    // in any state other than VISIBLE becomes VISIBLE, so an INVISIBLE view would
                    // turn visible.
                    collapsibleViews.forEach { v ->
                        collapsedHeight += v.height
                        v.visibility = if (v.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    }

                    expanded = !expanded
                    val constraintSet = ConstraintSet()

                    // The clone copies the current constraints so only the button's top anchor
                    // changes: collapsed it sits 20dp under description_text, expanded 20dp under
                    // description_text_full.
                    constraintSet.clone(this@OoiCollapsibleDescriptionTextView)

                    if (!expanded) {
                        constraintSet.connect(
                            R.id.description_button_expand,
                            ConstraintSet.TOP,
                            R.id.description_text,
                            ConstraintSet.BOTTOM,
                            DisplayUtils.dpToPxInt(context, 20f)
                        )
                        btnReadMore.text = context.resources.getString(R.string.ExpandText)
                        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_arrowhead_down_16dp, 0
                        )
                    } else {
                        constraintSet.connect(
                            R.id.description_button_expand,
                            ConstraintSet.TOP,
                            R.id.description_text_full,
                            ConstraintSet.BOTTOM,
                            DisplayUtils.dpToPxInt(context, 20f)
                        )
                        btnReadMore.text = context.resources.getString(R.string.CollapseText)
                        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_arrowhead_up_16dp, 0
                        )
                    }

                    constraintSet.applyTo(this@OoiCollapsibleDescriptionTextView)

                    // On collapse the content shrinks, so the nearest scroll container scrolls
                    // back up by the summed heights, e.g. views of 120, 300 and 80 px give
                    // scrollBy(0, -500); nothing happens if no NestedScrollView encloses this
                    // view.
                    if (wasExpanded) {
                        findNestedScrollView()?.scrollBy(0, -collapsedHeight)
                    }
                }
            }
        }
    }

    /**
     * Stores the state that updateReadMoreVisibility reads and installs the same kind of toggle
     * listener again, replacing the earlier one.
     */
    private fun updateReadMore(
        listener: OnClickListener,
        expandable: Boolean,
        premiumLocked: Boolean
    ) {
        this.expandable = expandable
        this.premiumLocked = premiumLocked

        btnReadMore.setOnClickListener(listener)
        updateReadMoreVisibility()
    }

    /**
     * Premium lock wins over everything; an expandable text shows the button at once; otherwise
     * the decision waits for layout.
     */
    private fun updateReadMoreVisibility() {
        if (premiumLocked) {
            btnReadMore.visibility = GONE
            return
        }

        if (expandable) {
            btnReadMore.visibility = VISIBLE
            return
        }

        // Posted so the TextView has a layout to inspect; if it still has none, the button keeps
        // its current visibility.
        textDescription.post {
            val layout = textDescription.layout ?: return@post
            val lineCount = layout.lineCount
            val maxLines = textDescription.maxLines

            // Counts as cut off when the text needs more lines than maxLines or any line was
            // shortened with an ellipsis, e.g. 5 lines with maxLines 3.
            val isEllipsized = lineCount > maxLines || (0 until lineCount)
                .any { lineIndex -> layout.getEllipsisCount(lineIndex) > 0 }

            val shouldShowButton = isEllipsized || expandable

            // expandable and premiumLocked are read again here because a later bind step may have
            // changed them before the posted block runs.
            btnReadMore.visibility = if (shouldShowButton && !premiumLocked) {
                VISIBLE
            } else {
                GONE
            }
        }
    }

    /**
     * Walks up the parent chain and returns the first NestedScrollView ancestor, or null when the
     * root is reached without one.
     */
    private fun findNestedScrollView(): NestedScrollView? {
        var parentView = parent
        while (parentView != null) {
            if (parentView is NestedScrollView) return parentView
            parentView = parentView.parent
        }
        return null
    }
}
