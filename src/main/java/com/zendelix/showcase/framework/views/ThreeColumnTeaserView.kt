/*
 * A LinearLayout that shows a teaser block: a title, three columns that each have a title, a
 * tappable icon and a text, an optional extra line, an action button and a loading-state view.
 * Construction runs initViews once, which inflates the layout into this view and looks up each
 * child, so every setter can be called right after the constructor. Callers fill each part through
 * its setter and pass plain lambdas, which are wrapped in small OnClickListener classes.
 * setProgressState drives both the loading-state view and the visibility of the content container.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState

class ThreeColumnTeaserView(context: Context) : LinearLayout(context) {

    private lateinit var contentContainer: ConstraintLayout
    private lateinit var teaserTitle: TextView
    private lateinit var firstTitle: TextView
    private lateinit var secondTitle: TextView
    private lateinit var thirdTitle: TextView
    /**
     * The icons can be read from outside, but only initViews assigns them.
     */
    lateinit var firstIcon: ImageView; private set
    lateinit var secondIcon: ImageView; private set
    lateinit var thirdIcon: ImageView; private set
    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView
    private lateinit var additionalString: TextView
    private lateinit var btnAction: StandardButton
    private lateinit var loadingStateView: LoadingStateView

    init {
        // The constructor takes only a Context, so attrs is always null here and no XML attributes
        // reach initViews.
        initViews(context, null)
    }

    private fun initViews(context: Context, attrs: AttributeSet?) {
        // Inflating with this as the root attaches the layout's views as children of this
        // LinearLayout, so it must come before the lookups below, which search that inflated tree.
        inflate(context, R.layout.view_three_column_teaser, this)
        contentContainer = findViewById(R.id.content_container)
        teaserTitle = findViewById(R.id.three_column_teaser_title)
        firstTitle = findViewById(R.id.three_column_teaser_first_title)
        secondTitle = findViewById(R.id.three_column_teaser_second_title)
        thirdTitle = findViewById(R.id.three_column_teaser_third_title)
        firstIcon = findViewById(R.id.three_column_teaser_first_icon)
        secondIcon = findViewById(R.id.three_column_teaser_second_icon)
        thirdIcon = findViewById(R.id.three_column_teaser_third_icon)
        firstText = findViewById(R.id.three_column_teaser_first_text)
        secondText = findViewById(R.id.three_column_teaser_second_text)
        thirdText = findViewById(R.id.three_column_teaser_third_text)
        btnAction = findViewById(R.id.three_column_teaser_action_button)
        additionalString = findViewById(R.id.three_column_teaser_additional_string)
        loadingStateView = findViewById(R.id.loading_state)
    }

    fun setTitle(title: String) {
        teaserTitle.text = title
    }

    fun setFirstColumn(title: String, text: String, clickCallback: () -> Unit) {
        firstTitle.text = title
        // Setting a listener replaces any earlier one on the icon, so after repeated calls only
        // the latest callback fires when the icon is tapped.
        firstIcon.setOnClickListener(FirstIconClickListener(clickCallback))
        firstText.text = text
    }

    fun setSecondColumn(title: String, text: String, clickCallback: () -> Unit) {
        secondTitle.text = title
        secondIcon.setOnClickListener(SecondIconClickListener(clickCallback))
        secondText.text = text
    }

    fun setThirdColumn(title: String, text: String, clickCallback: () -> Unit) {
        thirdTitle.text = title
        thirdIcon.setOnClickListener(ThirdIconClickListener(clickCallback))
        thirdText.text = text
    }

    /**
     * A null text sets the view to GONE, and a non-null text sets it back to VISIBLE, so the
     * line is shown again on reuse.
     */
    fun setAdditionalTextOrHide(text: String?) {
        if(text == null) {
            additionalString.visibility = View.GONE
        } else {
            additionalString.text = text
            additionalString.visibility = View.VISIBLE
        }
    }

    fun setActionButton(btnText: String, clickCallback: () -> Unit) {
        btnAction.text = btnText
        // As with the icons, a repeated call replaces the button's listener, and only the newest
        // callback runs on click.
        btnAction.setOnClickListener(ButtonClickListener(clickCallback))
    }

    fun setLoadingStateOnReloadClickListener(reloadCallback: () -> Unit) {
        // The callback is only wrapped and handed over; LoadingStateView decides when its reload
        // control is shown and clicked.
        loadingStateView.setOnReloadClickListener(ReloadClickListener(reloadCallback))
    }

    // Content is only shown while the loading state is idle
    fun setProgressState(state: LoadingState) {
        // The state goes to the loading view first, and then the container is shown or hidden to
        // match, so content and loading indicator do not show at once. For example, BUSY hides the
        // container while the loading view shows its busy state, and a later IDLE shows it again.
        loadingStateView.setState(state)
        // Any LoadingState value not listed below falls into the empty else branch, which leaves
        // the container's visibility as it was.
        when (state) {
            LoadingState.IDLE,
            LoadingState.IDLE_MESSAGE -> {
                contentContainer.visibility = View.VISIBLE
            }
            LoadingState.BUSY,
            LoadingState.BUSY_MESSAGE -> {
                contentContainer.visibility = View.GONE
            }
            LoadingState.ERRONEOUS,
            LoadingState.ERRONEOUS_MESSAGE -> {
                contentContainer.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Each of these listener classes stores one lambda and runs it on click, ignoring the clicked
     * view.
     */
    private class FirstIconClickListener(val callback: () -> Unit) : OnClickListener {
        override fun onClick(view: View) {
            callback()
        }
    }

    private class SecondIconClickListener(val callback: () -> Unit) : OnClickListener {
        override fun onClick(view: View) {
            callback()
        }
    }

    private class ThirdIconClickListener(val callback: () -> Unit) : OnClickListener {
        override fun onClick(view: View) {
            callback()
        }
    }

    private class ButtonClickListener(val callback: () -> Unit) : OnClickListener {
        override fun onClick(view: View) {
            callback()
        }
    }

    /**
     * This is the only listener handed to LoadingStateView rather than set directly on a child
     * view of this class.
     */
    private class ReloadClickListener(val callback: () -> Unit) : OnClickListener {
        override fun onClick(view: View) {
            callback()
        }
    }

}
