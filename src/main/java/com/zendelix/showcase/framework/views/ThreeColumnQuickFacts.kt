/*
 * Builds a row of three fact slots from a fixed layout; each slot holds one small inflated view: a
 * loading label, a count with a caption, plain text, two lines of text, a button or a star rating.
 * Each public set...Column call builds its view with a private create... method, may make the view
 * clickable, and passes it to addColumnContent. addColumnContent replaces the slot's children and
 * records the slot's content type in a field, which getColumnType and getColumnCount read back.
 * Other methods toggle the divider views, or switch between one, two or three visible slots by
 * changing visibility and the horizontal weights in the ConstraintLayout params.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.membership.setBold
import com.zendelix.showcase.framework.membership.setSelectableItemBackground
import com.zendelix.showcase.framework.membership.setSemiBold

class ThreeColumnQuickFacts @JvmOverloads constructor(
    context: Context,
) : LinearLayout(context) {

    //region Member

    enum class Column {
        /**
         * Picks a slot; every per-slot method maps it with a when to the matching column, content
         * container and type field.
         */
        FIRST, SECOND, THIRD
    }

    /**
     * The kind of view a slot holds, as declared by the caller of addColumnContent rather than
     * detected from the view. Every slot starts as EMPTY until content is added, and
     * getColumnCount only parses slots marked COUNT_AND_TEXT.
     */
    enum class ContentType2 {
        LOADING_STATE, COUNT_AND_TEXT, TEXT, DOUBLE_LINE_TEXT, BUTTON, RATING, EMPTY
    }

    // View

    private lateinit var contentContainer: ConstraintLayout

    /**
     * Outer column frames; showSingleColumn, showTwoColumns and showAllColumns change their
     * visibility and horizontal weight.
     */
    private lateinit var firstColumn: FrameLayout
    private lateinit var secondColumn: FrameLayout
    private lateinit var thirdColumn: FrameLayout

    /**
     * Inner containers that each hold at most one content view, because addColumnContent clears
     * them before adding.
     */
    private lateinit var firstColumnContent: FrameLayout
    private lateinit var secondColumnContent: FrameLayout
    private lateinit var thirdColumnContent: FrameLayout

    /**
     * Separators after the first and second columns; both setDividersVisible and the
     * column-visibility methods write them, so the last call wins.
     */
    private lateinit var firstColumnDivider: View
    private lateinit var secondColumnDivider: View

    /**
     * Rules above and below the row, changed only by the divider methods.
     */
    private lateinit var topDivider: View
    private lateinit var bottomDivider: View

    // Member

    private var firstColumnType = ContentType2.EMPTY
    private var secondColumnType = ContentType2.EMPTY
    private var thirdColumnType = ContentType2.EMPTY

    //endregion

    //region Initialisation

    init {
        // Runs at construction, so every lateinit view field is assigned before any public method
        // can touch it.
        inflateViews(context)
    }

    private fun inflateViews(context: Context, attributes: AttributeSet? = null) {
        // With this as the root, the layout's views become children of this LinearLayout, which is
        // why the findViewById calls below can find them.
        inflate(context, R.layout.view_three_column_quick_facts, this)


        contentContainer = this.findViewById(R.id.content_container)

        firstColumn = this.findViewById(R.id.three_column_quick_facts_first)
        secondColumn = this.findViewById(R.id.three_column_quick_facts_second)
        thirdColumn = this.findViewById(R.id.three_column_quick_facts_third)

        firstColumnContent = findViewById(R.id.three_column_quick_facts_first_content)
        secondColumnContent = findViewById(R.id.three_column_quick_facts_second_content)
        thirdColumnContent =
            findViewById(R.id.three_column_quick_facts_third_content)

        firstColumnDivider = this.findViewById(R.id.three_column_quick_facts_first_divider)
        secondColumnDivider = this.findViewById(R.id.three_column_quick_facts_second_divider)

        topDivider = this.findViewById(R.id.three_column_quick_facts_divider_top)
        bottomDivider = this.findViewById(R.id.three_column_quick_facts_divider_bottom)
    }

    //endregion

    fun getColumnType(column: Column): ContentType2 {
        // Returns the type recorded by the last addColumnContent for the slot, or EMPTY if nothing
        // was ever added.
        return when (column) {
            Column.FIRST -> firstColumnType
            Column.SECOND -> secondColumnType
            Column.THIRD -> thirdColumnType
        }
    }

    fun getColumnCount(column: Column): Int {
        let {
            // The return leaves the whole function with -1 when the slot is not marked as
            // count-and-text, so the lookup below only runs on that layout.
            if (getColumnType(column) != ContentType2.COUNT_AND_TEXT) {
                return -1
            }
            // Otherwise the let block yields the slot's content container, where the count
            // TextView is looked up and its text parsed as an Int: "42" gives 42, while "1.2k" or
            // an empty text give -1 through toIntOrNull.
            when (column) {
                Column.FIRST -> firstColumnContent
                Column.SECOND -> secondColumnContent
                Column.THIRD -> thirdColumnContent
            }
        }.findViewById<TextView>(R.id.three_column_count_text_count)
            .let { return it.text.toString().toIntOrNull() ?: -1 }
    }

    fun addColumnContent(column: Column, view: View, type: ContentType2) {
        when (column) {
            Column.FIRST -> {
                // The slot is still filled and its type recorded when its column is GONE; the call
                // only logs a warning, and the content shows once showAllColumns makes the column
                // visible.
                if (firstColumn.getVisibility() == View.GONE) {
                    Logger.warn(javaClass.name, "The first column was joined before - the inflated view won't be visible therefore.")
                }

                // Clearing first keeps one view per slot, so calling a setter twice for the same
                // slot replaces the content rather than stacking it.
                firstColumnContent.removeAllViews()
                firstColumnContent.addView(view)
                // The type comes from the caller and is stored after the view swap; it decides
                // what getColumnType and getColumnCount report.
                firstColumnType = type
            }
            Column.SECOND -> {
                if (secondColumn.getVisibility() == View.GONE) {
                    Logger.warn(javaClass.name, "The second column was joined before - the inflated view won't be visible therefore.")
                }

                secondColumnContent.removeAllViews()
                secondColumnContent.addView(view)
                secondColumnType = type
            }
            Column.THIRD -> {
                if (thirdColumn.getVisibility() == View.GONE) {
                    Logger.warn(javaClass.name, "The third column was joined before - the inflated view won't be visible therefore.")
                }

                thirdColumnContent.removeAllViews()
                thirdColumnContent.addView(view)
                thirdColumnType = type
            }
        }
    }

    /**
     * Loading state content
     */
    fun setLoadingColumn(column: Column, text: String, listener: OnClickListener?) =
        addColumnContent(column, createLoadingView(text).apply {
            // Only a non-null listener makes the whole inflated view clickable and gives it the
            // selectable background; with null, no click handling is added here.
            listener?.let {
                setOnClickListener(it)
                setSelectableItemBackground()
            }
        }, ContentType2.LOADING_STATE)

    /**
     * Count and text content
     */
    fun setCountAndTextColumn(
        column: Column,
        count: String, text: String,
        listener: OnClickListener? = null
    ) =
        addColumnContent(column, createCountAndTextView(count, text).apply {
            listener?.let {
                setOnClickListener(it)
                setSelectableItemBackground()
            }
        }, ContentType2.COUNT_AND_TEXT)

    /**
     * Text content
     */
    fun setTextColumn(
        column: Column,
        text: String,
        contentDescription: String? = null,
        bold: Boolean = false,
        icon: Int? = null,
        listener: OnClickListener? = null
    ) =
        addColumnContent(column, createTextView(text, contentDescription, bold, icon).apply {
            listener?.let {
                setOnClickListener(it)
                setSelectableItemBackground()
            }
        }, ContentType2.TEXT)

    /**
     * Double line text
     */
    fun setDoubleLineTextColumn(
        column: Column,
        firstText: String, firstContentDescription: String?, firstBold: Boolean,
        secondText: String, secondContentDescription: String?, secondBold: Boolean, secondSmall: Boolean = false,
        gravity: Int = Gravity.START,
        listener: OnClickListener? = null
    ) =
        setDoubleLineTextColumnWithIcons(
            column,
            null, firstText, firstContentDescription, firstBold,
            null, secondText, secondContentDescription, secondBold, secondSmall,
            gravity, listener
        )

    /**
     * Double line text
     */
    fun setDoubleLineTextColumnWithIcons(
        column: Column,
        firstIcon: Int?, firstText: String, firstContentDescription: String?, firstBold: Boolean,
        secondIcon: Int?, secondText: String, secondContentDescription: String?, secondBold: Boolean = false, secondSmall: Boolean = false,
        gravity: Int = Gravity.START,
        listener: OnClickListener? = null
    ) =
        addColumnContent(
            column,
            createDoubleLineTextView(
                gravity,
                firstIcon, firstText, firstContentDescription, firstBold,
                secondIcon, secondText, secondContentDescription, secondBold, secondSmall
            ).apply {
                listener?.let {
                    setOnClickListener(it)
                    setSelectableItemBackground()
                }
            },
            ContentType2.DOUBLE_LINE_TEXT
        )

    /**
     * Button
     */
    fun setButtonColumn(
        column: Column,
        buttonText: String,
        listener: OnClickListener?
    ) =
        addColumnContent(column, createButtonView(buttonText, listener), ContentType2.BUTTON)

    /**
     * Rating
     */
    fun setRatingColumn(
        column: Column,
        rating: Double,
        count: Int,
        listener: OnClickListener?
    ) =
        addColumnContent(column, createRatingView(rating, count).apply {
            listener?.let {
                setOnClickListener(it)
                setSelectableItemBackground()
            }
        }, ContentType2.RATING)

    //region Dividers

    fun setTopDividerVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden rule takes no space.
        topDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setBottomDividerVisible(visible: Boolean) {
        bottomDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setDividersVisible(visible: Boolean) {
        setTopDividerVisible(visible)
        setBottomDividerVisible(visible)

        // Both column separators follow the same flag; a later showAllColumns turns these two back
        // on but leaves the top and bottom rules as set.
        firstColumnDivider.visibility = if (visible) View.VISIBLE else View.GONE
        secondColumnDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    //endregion

    //region Inflate Views

    /**
     * Loading state content
     */
    private fun createLoadingView(text: String): View {
        // Inflated without a parent so that addColumnContent can add it to a slot; the label uses
        // the same id as the caption in the count-and-text layout.
        return inflate(context, R.layout.view_three_column_loading_text, null).apply {
            findViewById<TextView>(R.id.three_column_count_text_text)?.text = text
        }
    }

    /**
     * Count and text content
     */
    private fun createCountAndTextView(count: String, text: String): View {
        // The count is stored as the given string, so getColumnCount later parses exactly this
        // text; passing "1.2k" here makes it report -1.
        return inflate(context, R.layout.view_three_column_count_text, null).apply {
            findViewById<TextView>(R.id.three_column_count_text_count)?.text = count
            findViewById<TextView>(R.id.three_column_count_text_text)?.text = text
        }
    }

    /**
     * Text content
     */
    private fun createTextView(text: String, contentDescription: String?, bold: Boolean, icon: Int?): View {
        return inflate(context, R.layout.view_three_column_text, null).apply {
            // The safe call skips the text and all styling if the layout has no view with this id.
            findViewById<TextView>(R.id.three_column_text_view_text)?.apply {
                this.text = text
                contentDescription?.let { this.contentDescription = it }

                // Bold here means 19sp plus semi-bold, whereas the double-line view uses setBold
                // and keeps its size.
                if (bold) {
                    this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
                    this.setSemiBold()
                }

                // Inside run, this is the drawable resource id and this@apply is the TextView; the
                // relative start slot puts the icon before the text in both left-to-right and
                // right-to-left layouts, at its intrinsic size.
                icon?.run {
                    val img = ContextCompat.getDrawable(this@apply.context, this)
                    this@apply.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null)
                }
            }
        }
    }

    /**
     * Button
     */
    private fun createButtonView(buttonText: String, buttonListener: OnClickListener?): View {
        return inflate(context, R.layout.view_three_column_button, null).apply {
            findViewById<StandardButton>(R.id.three_column_button_view_button)?.apply {
                text = buttonText
                // The listener goes on the inner button rather than the inflated root, and it is
                // set even when null.
                setOnClickListener(buttonListener)
            }
        }
    }

    /**
     * Double line text
     */
    private fun createDoubleLineTextView(
        gravity: Int,
        firstIcon: Int?,
        firstText: String,
        firstContentDescription: String?,
        firstBold: Boolean,
        secondIcon: Int?,
        secondText: String,
        secondContentDescription: String?,
        secondBold: Boolean,
        secondSmall: Boolean
    ): View {
        // The cast needs the layout's root to be a LinearLayout, so that the gravity argument,
        // Gravity.START by default, can align both lines.
        return (inflate(context, R.layout.view_three_column_double_line_text, null) as LinearLayout).apply {
            this.gravity = gravity
            findViewById<TextView>(R.id.three_column_double_line_text_first)?.apply {
                this.text = firstText
                firstContentDescription?.let { this.contentDescription = it }
                firstIcon?.run {
                    this@apply.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(this@apply.context, this),
                        null,
                        null,
                        null
                    )
                }
                if (firstBold) {
                    setBold()
                }
            }

            findViewById<TextView>(R.id.three_column_double_line_text_second)?.apply {
                this.text = secondText
                secondContentDescription?.let { this.contentDescription = it }
                secondIcon?.run {
                    this@apply.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(this@apply.context, this),
                        null,
                        null,
                        null
                    )
                }
                if (secondBold) {
                    setBold()
                }
                // Only the second line shrinks to 12sp; this is applied after bold, so the two can
                // combine.
                if (secondSmall) {
                    this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                }
            }
        }
    }

    /**
     * Rating
     */
    private fun createRatingView(rating: Double, count: Int): View {
        return inflate(context, R.layout.view_three_column_rating, null).apply {
            findViewById<RatingView>(R.id.three_column_rating_stars)?.apply {
                setRating(rating, false)
            }

            findViewById<TextView>(R.id.three_column_rating_count)?.apply {
                // The count is turned into its decimal string and passed to FormattedText's
                // appendInParentheses, so 12 appears in parentheses next to the stars.
                text = FormattedText.of(context).appendInParentheses(count.toString()).text
            }
        }
    }

    //endregion

    //region Column visibility

    fun showSingleColumn() {
        // Starting from showAllColumns resets visibility and the weights of the first two columns,
        // so nothing from an earlier layout call carries over.
        showAllColumns()

        // Make the first column wider and hide the second column
        (firstColumn.getLayoutParams() as ConstraintLayout.LayoutParams).let {
            // Weight 2 against the 1 that showAllColumns gives it; writing the params back through
            // setLayoutParams makes the view lay out again with the new weight.
            it.horizontalWeight = 2f
            firstColumn.setLayoutParams(it)
        }

        // Only the second column is hidden; the third stays visible beside the widened first one,
        // and the first separator keeps its visibility.
        secondColumn.visibility = View.GONE
    }

    fun showTwoColumns() {
        showAllColumns()
        // The first two columns keep the equal weight of 1 that showAllColumns just set.
        thirdColumn.visibility = View.GONE
    }

    fun showAllColumns() {
        firstColumn.visibility = View.VISIBLE
        firstColumnDivider.visibility = View.VISIBLE

        secondColumn.visibility = View.VISIBLE
        secondColumnDivider.visibility = View.VISIBLE

        // The third column has no separator after it, and its weight is never changed here.
        thirdColumn.visibility = View.VISIBLE

        (firstColumn.getLayoutParams() as ConstraintLayout.LayoutParams).let {
            // Resetting to 1 undoes the weight of 2 set by showSingleColumn.
            it.horizontalWeight = 1f
            firstColumn.setLayoutParams(it)
        }

        (secondColumn.getLayoutParams() as ConstraintLayout.LayoutParams).let {
            it.horizontalWeight = 1f
            secondColumn.setLayoutParams(it)
        }
    }

    //endregion
}
