package com.zendelix.showcase.framework

import com.google.android.material.snackbar.Snackbar

object SnackbarUtils {
    /** Text and action in these color resources. */
    @JvmStatic
    fun setColors(snackbar: Snackbar, textColorRes: Int, actionColorRes: Int) =
        DeviceUtils.setSnackbarTextColors(snackbar, textColorRes, actionColorRes)
}
