/*
 * Renders a banner offering a Pro or Pro Plus upgrade, chosen by the user's current membership. It
 * stays hidden when upgrades are disabled, when the dms flag is on, or when the user already has
 * Pro Plus. Each showContent call re-installs the click handler and, when the banner is shown,
 * records an impression whose type depends on the listener's class. A tap records the matching tap
 * event before sending OPEN_PRO_LANDING. The listener must therefore be set before showContent for
 * the impression to be attributed.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.framework.membership.isProPlusUser
import com.zendelix.showcase.map.selection.MapLayerPresenter
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.purchase.PurchaseSettings

/**
 * Shows an upgrade button to buy the Pro membership.
 */
class ProMembershipUpgradeView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), MyPageView {

    private var listener: MyPageActionListener? = null

    // Looked up once in init and reused by showContent; being nullable, a missing view id only
    // skips that view's update.
    private var proImage: ImageView? = null

    private var advantageView: TextView? = null

    private var upgradeButton: TextView? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.view_my_page_pro_membership_upgrade, this)

        proImage = findViewById(R.id.pro_image)
        // Tints the image white so it reads against the pro_visual background set below.
        proImage?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        advantageView = findViewById(R.id.advantage_view)
        upgradeButton = findViewById(R.id.button_upgrade)

        setBackgroundResource(R.drawable.pro_visual)

        // Stays hidden until showContent decides which offer, if any, fits the user.
        visibility = View.GONE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later, stops the system's automatic dark mode from recoloring the
            // branded background and the white-tinted image.
            isForceDarkAllowed = false
        }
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
        if (PurchaseSettings.areProAccountUpgradesEnabled(context)
            // Do not show pro upgrades on app "edition" dms
            && !resources.getBoolean(R.bool.dms__enabled)
        ) {
            // Replaced on every call; the listener is read at tap time, not when the handler is
            // installed.
            setOnClickListener {
                // Exact class match: any other listener type, including a subclass of either
                // class, records no tap but still receives the action.
                when (listener?.javaClass) {
                    MapLayerPresenter::class.java -> {
                        Analytics.trackImpressionTap(Analytics.ImpressionType.MAP_LAYER_BANNER)
                    }
                    MyPageFragment::class.java -> {
                        Analytics.trackImpressionTap(Analytics.ImpressionType.MY_PAGE)
                    }
                }
                listener?.onAction(MyPageAction.OPEN_PRO_LANDING)
            }

            // Checked first, so Pro Plus members are hidden whatever isProUser reports.
            if (user?.membership?.isProPlusUser() == true) {
                visibility = View.GONE
            } else if (user?.membership?.isProUser == true) {
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_proplus200))
                advantageView?.setText(R.string.pro_plus_advantage_message)
                visibility = View.VISIBLE
                upgradeButton?.setText(R.string.button_label_moreinfo)
                when (listener?.javaClass) {
                    MapLayerPresenter::class.java -> {
                        Analytics.trackImpression(Analytics.ImpressionType.MAP_LAYER_BANNER)
                    }
                    MyPageFragment::class.java -> {
                        Analytics.trackImpression(Analytics.ImpressionType.MY_PAGE)
                    }
                }
            } else {
                // Upgrade to ProUser
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_pro200))
                // A null user or null membership also lands here and gets the basic Pro offer.
                advantageView?.setText(R.string.teaser_pro_title)
                visibility = View.VISIBLE
                upgradeButton?.setText(R.string.button_label_moreinfo)
                when (listener?.javaClass) {
                    MapLayerPresenter::class.java -> {
                        Analytics.trackImpression(Analytics.ImpressionType.MAP_LAYER_BANNER)
                    }
                    MyPageFragment::class.java -> {
                        Analytics.trackImpression(Analytics.ImpressionType.MY_PAGE)
                    }
                }
            }
        } else {
            // Also reached on dms builds, so an earlier visible state is cleared when settings
            // change.
            visibility = View.GONE
        }
    }

    override fun setActionListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    // endregion
}
