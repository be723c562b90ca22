package com.zendelix.showcase.community.incentives

/** Opens the link of the incentive banner's button (My page shows it in a web page). */
interface ViewRangerBannerListener {

    fun onUrlClicked(url: String)

    /** The name the banner view calls. */
    fun onButtonUrlClick(url: String) = onUrlClicked(url)
}
