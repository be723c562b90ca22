/*
 * Inflates a row of four circular shortcut items and turns taps on them into MyPageAction events
 * for whatever MyPageActionListener is set. Setup runs once from the constructor: the first item
 * scrolls to baskets, the fourth follows the challenges flag, and the second waits for an
 * asynchronous image count. When that count arrives, CircularImagesCountListener shows or hides
 * the second item and then decides the third from the final state of the second and fourth.
 * showContent leaves the row unchanged.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView

class MyPageCircularButtonsView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), MyPageView {

    /**
     * Read at tap time rather than captured, so a listener set after construction, or replaced or
     * cleared later, takes effect for clicks already wired; while null, taps do nothing.
     */
    private var listener: MyPageActionListener? = null

    init {
        setupViews(context)
    }

    override fun showContent(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) = Unit

    override fun setActionListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    private fun setupViews(context: Context) {
        View.inflate(context, R.layout.view_my_page_circular_buttons, this)

        findViewById<View>(R.id.circular_buttons_first_item).setOnClickListener {
            listener?.onAction(MyPageAction.SCROLL_TO_BASKETS)
        }

        // The fourth item's visibility is settled here, before the image count is requested, so
        // the count callback sees its final state when it decides the third item.
        val fourthItem: View = findViewById(R.id.circular_buttons_fourth_item)
        val showChallenges = fourthItem.resources.getBoolean(R.bool.challenges__enabled)
        fourthItem.visibility = if (showChallenges) View.VISIBLE else View.GONE
        fourthItem.setOnClickListener {
            listener?.onAction(MyPageAction.OPEN_CHALLENGES)
        }

        findViewById<View>(R.id.circular_buttons_second_item).apply {
            val repositoryManager = RepositoryManager.instance(this.context)
            repositoryManager.images.countRequest.async(CircularImagesCountListener(this, this@MyPageCircularButtonsView))
        }
    }

    private class CircularImagesCountListener(
        private val countView: View,
        private val parent: MyPageCircularButtonsView
    ) : ResultListener<Int> {
        override fun onResult(result: Int?) {
            showCount(result)
        }

        private fun showCount(result: Int?) {
            // Null or zero counts hide the second item and leave it without a click listener; a
            // count of 3 shows it and makes taps scroll to media.
            if (result != null && result > 0) {
                countView.visibility = View.VISIBLE
                countView.setOnClickListener {
                    parent.listener?.onAction(MyPageAction.SCROLL_TO_MEDIA)
                }
            } else {
                countView.visibility = View.GONE
            }

            // Worked case: with challenges enabled and a count of 3, both items are visible, so
            // the third item is GONE; a count of 0 hides the second item, and the third becomes
            // VISIBLE.
            val contributionsItem: View = parent.findViewById(R.id.circular_buttons_third_item)
            val secondItemVisible = parent.findViewById<View>(R.id.circular_buttons_second_item)?.visibility != View.GONE
            val fourthItemVisible = parent.findViewById<View>(R.id.circular_buttons_fourth_item)?.visibility != View.GONE
            // The contributions item only shows when the second or the fourth item is hidden
            contributionsItem.visibility = if (secondItemVisible && fourthItemVisible) View.GONE else View.VISIBLE
            contributionsItem.setOnClickListener {
                parent.listener?.onAction(MyPageAction.SCROLL_TO_CONTRIBUTIONS)
            }
        }
    }

}
