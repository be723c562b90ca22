/*
 * Builds a "community" header and a contributions button, then adds an optional account section
 * with payments and purchases buttons once the purchase count arrives asynchronously. When no user
 * is shown, it removes those rows again. The count field records how many child views this class
 * has appended, so the removal loop strips exactly those from the end of the layout. While count
 * is nonzero, repeated calls with a user add nothing, so a call with a null user must come first
 * before the content can be rebuilt.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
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
import com.zendelix.showcase.content.SectionListLayout
import com.zendelix.showcase.purchase.PurchaseSettings

/**
 * Displays the additional buttons in the lower section.
 */
class MyPageLowerAdditionalButtonsView
@JvmOverloads
constructor(context: Context?, attrs: AttributeSet?) :
    SectionListLayout(context, attrs), MyPageView {

    // Set through setActionListener; taps made while it is null do nothing.
    private var listener: MyPageActionListener? = null

    init {
        reset()
    }

    private fun reset() {
        visibility = View.VISIBLE
        count = 0
    }

    // Number of children appended by showContent, including those appended later in the async
    // callback; zero means none of this view's rows are present.
    private var count = 0

    // ----------------------------------------------------------------------
    // region MyPageView

    override fun showContent(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        user: User?,
        syncStatus: SyncStatus
    ) {
        if (user != null) {
            // Keeps repeated showContent calls for a signed-in user from adding duplicate rows.
            if (count == 0) {
                addHeaderForResource(R.string.community, true, true)
                ++count

                // Contributions:
                addStyledButtonForResource(
                    R.string.contributions,
                    R.drawable.ic_comment_24dp
                ).setOnClickListener { listener?.onAction(MyPageAction.OPEN_COMMENTS) }
                ++count

                // Purchases:
                val purchasesRepository = RepositoryManager.instance(context.applicationContext).purchases
                // The lambda's count is the purchase total and shadows the field, which is why the
                // field is written as this.count below.
                purchasesRepository.countRequest.async(ResultListener { count ->
                    val showMembership = PurchaseSettings.areProAccountUpgradesEnabled(context)
                        || (user.membership?.isProUser == true)
                    // A null result counts as zero purchases, so only the membership button can
                    // appear in that case.
                    val showPurchases = (count ?: 0) > 0

                    // Example: with upgrades enabled and 3 purchases, the header and both buttons
                    // are added, raising count from 2 to 5.
                    if (showMembership || showPurchases) {
                        addHeaderForResource(R.string.community_myAccount, true, true)
                        ++this.count

                        if (showMembership) {
                            addButtonForResource(R.string.community_myPayments).setOnClickListener {
                                listener?.onAction(MyPageAction.OPEN_MEMBERSHIP_PAGE)
                            }
                            ++this.count
                        }
                        if (showPurchases) {
                            addButtonForResource(R.string.community_purchases).setOnClickListener {
                                listener?.onAction(MyPageAction.OPEN_PURCHASES)
                            }
                            ++this.count
                        }
                    }
                })
            }
        } else {
            // Remove old content
            while (count > 0 && childCount > 0) {
                removeViewAt(childCount - 1)
                --count
            }
            count = 0
        }
    }

    override fun setActionListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

    // endregion
}
