/*
 * Shows a tablet-only teaser that opens the navigation knowledge pages when tapped and can be
 * dismissed through its close view. Dismissal is stored in DialogSuppressionStore under a fixed
 * key. showContent reads that key on every call, so a dismissed teaser stays hidden on later
 * passes.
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
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.utils.LayoutUtils
import com.zendelix.showcase.settings.DialogSuppressionStore

class MyPageNavigationTeaserView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), MyPageView {

    private var listener: MyPageActionListener? = null

    // Created in init before any click or showContent can run, so both paths use it without an
    // initialization check.
    private lateinit var dialogSettings: DialogSuppressionStore

    init {
        init(context)
    }

    private fun init(context: Context) {
        dialogSettings = DialogSuppressionStore(context)

        inflate(context, R.layout.view_my_page_navigation_teaser, this)

        setOnClickListener {
            listener?.onAction(MyPageAction.SHOW_NAVIGATION_KNOWLEDGE_PAGES)
        }
        // The nullable lookup lets a layout without the close view still inflate; it just offers
        // no way to dismiss.
        findViewById<View?>(R.id.navigation_teaser_close_view)?.setOnClickListener {
            hideTeaser()
        }
        // Hidden until showContent decides, so nothing shows before the first data pass.
        visibility = View.GONE
    }

    // ----------------------------------------------------------------------
    // region MyPageView

    override fun showContent(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        val context = context
        // Both conditions must hold: phones never see the teaser, and a suppressed key keeps it
        // hidden even on tablets.
        visibility = if (LayoutUtils.isTablet(context)
            && dialogSettings.shouldShowDialog("navigation_my_page_teaser_view")
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun hideTeaser() {
        visibility = View.GONE
        // Uses the same key that showContent checks, so the hidden state outlasts this view
        // instance.
        dialogSettings.suppressDialog("navigation_my_page_teaser_view")
    }

    override fun setActionListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    // endregion
}
