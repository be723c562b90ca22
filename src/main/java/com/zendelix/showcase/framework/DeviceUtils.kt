package com.zendelix.showcase.framework

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.GravityInt
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.framework.views.SelectionButton
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.gallery.ImageLoader
import com.zendelix.showcase.framework.membership.setSelectableItemBackground
import com.zendelix.skyline.R

import kotlin.math.abs
import kotlin.math.roundToInt

public object DeviceUtils {
    /** Color the snackbar texts (message + action button). */
    @JvmStatic
    fun setSnackbarTextColors(snackbar: Snackbar?, textColorRes: Int, actionColorRes: Int) {
        // A null snackbar makes this a no-op. Either text view may be absent, and each is colored
        // independently.
        val view = snackbar?.getView() ?: return

        val text = view.findViewById<TextView>(R.id.snackbar_text)
        val action = view.findViewById<TextView>(R.id.snackbar_action)

        text?.setTextColor(ContextCompat.getColor(view.context, textColorRes))
        action?.setTextColor(ContextCompat.getColor(view.context, actionColorRes))
    }

    @JvmStatic
    fun setSnackbarMaxLines(snackbar: Snackbar?, maxLines: Int) {
        val text = snackbar?.getView()?.findViewById<TextView>(R.id.snackbar_text)
        text?.maxLines = maxLines
    }

    @JvmStatic
    fun fitImageHeight(imageView: ImageView) {
        val imageSizes = ImageLoader.getImageSizes(imageView.context)

        // Index 1 of the image sizes is used as the height, so the array must have at least two
        // entries. The params are reassigned so the new height triggers a relayout.
        imageView.minimumHeight = imageSizes[1]
        val params = imageView.layoutParams
        params.height = imageSizes[1]
        imageView.layoutParams = params
    }

    /**
     * @return The status bar height or 0.
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        // getIdentifier returns 0 when the platform dimen is not found, which yields a height of
        // 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    @JvmStatic
    fun setScrollFlags(view: View, @AppBarLayout.LayoutParams.ScrollFlags scrollFlags: Int) {
        val params = view.layoutParams
        if (params is AppBarLayout.LayoutParams) {
            (params as AppBarLayout.LayoutParams).setScrollFlags(scrollFlags)
            // Reassigning the params requests a layout pass so the new scroll flags take effect.
            // Views outside an AppBarLayout are left untouched.
            view.layoutParams = params
        }
    }

    /**
     * @param activity The activity.
     * @return Half the difference between screen width and height, or 0 if no side padding should be added.
     */
    @JvmStatic
    fun getSplitScreenPadding(activity: Activity): Int {
        if (!shouldAddSidePadding(activity)) return 0
        val size = ScreenSize.fromContext(activity)
        // abs makes the result independent of orientation, for example 1920x1080 gives 840 / 2 =
        // 420.
        return abs(size.width - size.height) / 2
    }

    @JvmStatic
    fun getGoldenWidth(context: Context): Int {
        // Golden ratio
        return (context.resources.displayMetrics.widthPixels * 0.382f).roundToInt()
    }

    @JvmStatic
    fun setGoldenWidth(view: View, @GravityInt gravity: Int) {
        val params = view.withGravity(gravity)
        params.width = getGoldenWidth(view.context)
        view.layoutParams = params
    }

    @JvmStatic
    fun setWidthMinusSidebar(view: View, @GravityInt gravity: Int) {
        val params = view.withGravity(gravity)
        // This is the remainder beside the golden-width sidebar. On a 1080 px display that is 1080
        // - 413 = 667.
        params.width = view.context.resources.displayMetrics.widthPixels - getGoldenWidth(view.context)
        view.layoutParams = params
    }

    @JvmStatic
    fun setFullWidth(view: View, @GravityInt gravity: Int) {
        val params = view.withGravity(gravity)
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams = params
    }

    @Suppress("CascadeIf")
    private fun View.withGravity(@GravityInt gravity: Int): ViewGroup.LayoutParams {
        val params = layoutParams
        if (params is FrameLayout.LayoutParams) {
            params.gravity = gravity
        } else if (params is CoordinatorLayout.LayoutParams) {
            params.gravity = gravity
        } else if (params is LinearLayout.LayoutParams) {
            params.gravity = gravity
        }
        return params
    }

    @JvmStatic
    fun isSplitScreenActive(activity: Activity): Boolean {
        return isSplitScreenSupported(activity)
    }

    @JvmStatic
    fun isLandscape(context: Context): Boolean {
        val resources = context.resources
        return resources.getConfiguration().orientation === Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Whether side padding has to be applied.
     *
     * @param activity The activity.
     * @return Whether side padding should be added.
     */
    @JvmStatic
    fun shouldAddSidePadding(activity: Activity): Boolean {
        val config = OAApplication.getAppConfig(activity)
        if (config != null) {
            // Landscape is always required. When split screen is supported the config's disable
            // flag decides, otherwise the config's side-padding flag decides. Without a config,
            // support alone decides.
            val isEnabled = if (isSplitScreenSupported(activity)) {
                !config.isSplitScreenDisabled
            } else {
                config.isSidePaddingEnabled
            }
            return isLandscape(activity) && isEnabled
        } else {
            return isLandscape(activity) && isSplitScreenSupported(activity)
        }
    }

    /**
     * @param activity The activity.
     * @return Whether we *might* have a split screen mode (supported and not currently activated).
     */
    @Suppress("DEPRECATION")
    private fun isSplitScreenSupported(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // In multi-window mode this is false, so no side padding is added while the app
            // already shares the screen.
            return !activity.isInMultiWindowMode && activity.resources.getBoolean(com.zendelix.hohetauern.R.bool.use_split_screen)
        } else {
            return activity.resources.getBoolean(com.zendelix.hohetauern.R.bool.use_split_screen)
        }
    }

    /**
     * Set horizontal padding (depending on device screen size) so the main content is not displayed
     * over the second screen area.
     *
     * @param activity  The activity.
     * @param root      The root view that should get padding.
     * @param condition Force a condition.
     */
    @JvmStatic
    fun setSidePadding(activity: Activity, root: View?, condition: Boolean = isLandscape(activity)) {
        // Each side gets half the golden width, for example 1920 px gives 733 / 2 = 366 px. Top
        // and bottom padding are always reset to 0, and a 0 result clears earlier side padding.
        if (root != null) {
            val padding = if (shouldAddSidePadding(activity) && condition) (getGoldenWidth(activity) / 2) else 0
            root.setPadding(padding, 0, padding, 0)
        }
    }

    @JvmStatic
    fun isDarkMode(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        val resources = context.resources
        // Only the night bits of uiMode are compared. Undefined or unknown values count as not
        // dark.
        when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_UNDEFINED,
            Configuration.UI_MODE_NIGHT_NO -> {
                return false
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                return true
            }
            else -> {
                return false
            }
        }
    }

    @JvmStatic
    fun createSelectionButton(context: Context, key: String, value: String, @DrawableRes leftImage: Int = 0, subtitle: String? = null): View {
        val button = SelectionButton(context, null, true)
        button.initialize()
        button.textSize = 16f
        button.text = key

        // A leftImage of 0 means no start image.
        if (leftImage != 0) {
            button.setStartImage(leftImage)
        }

        button.setValue(value, subtitle)

        // A transparent divider color hides the divider.
        button.setDividerColor(ColorDrawable(ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.oa_transparent)))

        return button
    }

    /**
     * Update snackbar text or loading state.
     *
     * @param snackbar        Your snackbar.
     * @param text            The text.
     * @param isLoading       `true` to display the progress bar, `false` to hide it.
     * @param moveYBottomPadd Bottom margin to apply if greater than 0.
     */
    @JvmStatic
    fun updateSnackbar(snackbar: Snackbar, text: String, isLoading: Boolean, moveYBottomPadd: Int = 0) {
        snackbar.setText(text)

        // Adjust margin
        if (moveYBottomPadd > 0) {
            val layoutParams = snackbar.getView().layoutParams
            val coParams = layoutParams as? CoordinatorLayout.LayoutParams
            coParams?.setMargins(coParams.leftMargin, coParams.topMargin, coParams.rightMargin, moveYBottomPadd)
            snackbar.getView().layoutParams = coParams ?: snackbar.getView().layoutParams
        }

        snackbar.show()

        // Only snackbars built by makeProgressSnackbar contain this view. For any other snackbar
        // the lookup is null and loading state is ignored.
        val progress = snackbar.getView().findViewById<View>(com.zendelix.hohetauern.R.id.progress_bar)
        progress?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun makeProgressSnackbar(context: Context, container: View, text: String, loading: Boolean, yBottomPadd: Int = 0): Snackbar {
        // LENGTH_INDEFINITE keeps the snackbar visible until the caller dismisses it or updates it
        // via updateSnackbar.
        val snackbar = Snackbar.make(container, text, Snackbar.LENGTH_INDEFINITE)
        // Snackbar.make places it at the bottom of the activity's layout, under the bottom bar: it shows above the bar.
        container.rootView.findViewById<View>(com.zendelix.hohetauern.R.id.bottom_navigation_view)?.let { bar ->
            snackbar.anchorView = bar
            // The anchor is measured once, when the snackbar shows, while the bar may still be sliding in or out
            // (MainActivity moves it by its translation, which lays nothing out): the snackbar keeps above the part of
            // the bar on screen at every frame, as long as the bar is its anchor.
            val margin = (snackbar.view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
            val aboveBar = ViewTreeObserver.OnPreDrawListener {
                val params = snackbar.view.layoutParams as ViewGroup.MarginLayoutParams
                val bottom = margin + (bar.height - bar.translationY.roundToInt()).coerceAtLeast(0)
                if (snackbar.anchorView !== bar || params.bottomMargin == bottom) return@OnPreDrawListener true
                params.bottomMargin = bottom
                snackbar.view.requestLayout()
                false
            }
            bar.viewTreeObserver.addOnPreDrawListener(aboveBar)
            snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) = bar.viewTreeObserver.removeOnPreDrawListener(aboveBar)
            })
        }
        setSnackbarTextColors(snackbar, com.zendelix.hohetauern.R.color.oa_white, com.zendelix.hohetauern.R.color.oa_white)

        // The progress bar is inserted into the message text's parent at index 0, so it sits
        // before the text. If the text view is not found, no progress bar is added and later
        // visibility changes do nothing.
        val txtView = snackbar.getView().findViewById<View>(R.id.snackbar_text)
        val oldParent = txtView?.parent
        val parent = oldParent as ViewGroup?

        // Add progress bar
        val layout = FrameLayout(context)
        val progress = ProgressBar(context)
        // This id must match the lookup in updateSnackbar and below.
        progress.id = com.zendelix.hohetauern.R.id.progress_bar
        val iconSize = DisplayUtils.dpToPxInt(context, 20f)
        progress.layoutParams = FrameLayout.LayoutParams(iconSize, iconSize).apply { gravity = Gravity.CENTER }
        layout.addView(progress)
        parent?.addView(layout, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Adjust margin
        if (yBottomPadd > 0) {
            val layoutParams = snackbar.getView().layoutParams
            val coParams = layoutParams as? CoordinatorLayout.LayoutParams
            coParams?.setMargins(coParams.leftMargin, coParams.topMargin, coParams.rightMargin, yBottomPadd)
            snackbar.getView().layoutParams = coParams ?: snackbar.getView().layoutParams
        }

        snackbar.show()
        val progressBar = snackbar.getView().findViewById<View>(com.zendelix.hohetauern.R.id.progress_bar)
        progressBar?.visibility = if (loading) View.VISIBLE else View.GONE

        return snackbar
    }

    @JvmStatic
    fun createSeparatorView(context: Context): View {
        val separator = View(context)
        separator.layoutParams = ViewGroup.LayoutParams(
                DisplayUtils.dpToPxInt(context, 1f),
                DisplayUtils.dpToPxInt(context, 20f))
        separator.setBackgroundColor(ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.oa_gray_d7))
        return separator
    }

    @JvmStatic
    fun createCalloutLayout(context: Context): LinearLayout {
        // Use a linear layout with a dark callout background
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER
        layout.setBackgroundResource(com.zendelix.hohetauern.R.drawable.dark_callout)
        return layout
    }

    @JvmStatic
    fun createCalloutText(context: Context, @StringRes textRes: Int): View {
        val title = context.resources.getString(textRes)
        return createCalloutTextView(context, title)
    }

    @JvmStatic
    fun createCalloutTextView(context: Context, textToSet: String): View {
        val padding = DisplayUtils.dpToPxInt(context, 6f)
        val horizontalPadding = DisplayUtils.dpToPxInt(context, 10f)
        val textView = TextView(context)
        textView.text = textToSet
        textView.setTextColor(ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.oa_white))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        textView.maxLines = 1
        textView.setPadding(horizontalPadding, padding, horizontalPadding, padding)

        textView.setSelectableItemBackground()

        return textView
    }

    /**
     * Allow force dark on the app bar only if its background color is white.
     *
     * @param appBarLayout The app bar.
     */
    @JvmStatic
    fun applyForceDark(appBarLayout: AppBarLayout?) {
        if (appBarLayout != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val color = ContextCompat.getColor(appBarLayout.context, com.zendelix.hohetauern.R.color.customer_colors__app_bar)
            // Force dark is only allowed when the app bar color is exactly opaque white. Any other
            // color, including a tinted white, disables it.
            appBarLayout.isForceDarkAllowed = color == Color.WHITE
        }
    }

    /**
     * Set the layout flags so we can control the window insets (status bar and navigation bar).
     *
     * @param window The window to configure.
     */
    @JvmStatic
    fun setFullscreenLayout(window: Window) {
        // This assignment replaces every existing system UI flag, including light-bar flags.
        // setEdgeToEdge therefore calls it before the navigation bar setup, which ORs its flag
        // into the result.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Set the status bar color to our app bar background color.
     *
     * @param window  The window to configure.
     * @param context The context.
     */
    @JvmStatic
    fun setStatusBarColorFromAppBar(window: Window, context: Context) {
        window.statusBarColor = ColorParser.withFullAlpha(ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.customer_colors__app_bar))
    }

    /**
     * Set the navigation bar color to the bottom bar background color.
     *
     * @param window  The window to configure.
     * @param context A context to read the color resource.
     */
    @JvmStatic
    fun setNavigationBarColorFromBottomBar(window: Window, context: Context) {
        val color = ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.customer_colors__appbuilder_generated_bottom_bar)
        // Test contrast with text color
        val contrast = ColorParser.contrastRatio(color, ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.oa_white))
        // Minimum required contrast between background and foreground
        val requiredContrast = 4

        // A bottom bar with a contrast ratio below 4 against white would make the white navigation
        // icons hard to read. Below API 26 the light-navigation flag is unavailable, so the system
        // default bar is left as is.
        if (contrast < requiredContrast) {
            // Use default bar color + dark icons as a fallback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        or window.decorView.systemUiVisibility)
                window.navigationBarColor = ContextCompat.getColor(context, R.color.background_material_light)
            }
        } else {
            // Use the bottom bar color
            window.navigationBarColor = color

            // The divider color needs API 28. It uses the same bottom bar color so no visible line
            // separates the bar from the content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor = ContextCompat.getColor(context, com.zendelix.hohetauern.R.color.customer_colors__appbuilder_generated_bottom_bar)
            }
        }
    }

    /**
     * Sets consistent colors for bars + sets system ui flags for edge to edge layout.
     *
     * @param window  The window to configure.
     * @param context A context to read color resources.
     */
    @JvmStatic
    fun setEdgeToEdge(window: Window, context: Context) {
        // Set flags
        setFullscreenLayout(window)

        // Adjust colors
        setNavigationBarColorFromBottomBar(window, context)
    }

    /** A tablet is a screen whose smallest side has 600dp or more. */
    @JvmStatic
    fun isTablet(context: Context?): Boolean =
        context != null && context.resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    @JvmStatic
    fun isNightMode(context: Context?): Boolean = isDarkMode(context)

    /** Whether the activity's window hides the status bar. */
    @JvmStatic
    fun isFullscreen(activity: Activity): Boolean =
        (activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0

    /** The side inset that keeps content in the middle of a wide screen (0 when none is needed). */
    @JvmStatic
    fun getVisibleTop(activity: Activity): Int = getSplitScreenPadding(activity)

    @JvmStatic
    fun styleSnackbar(snackbar: Snackbar?, textColorRes: Int, actionColorRes: Int) =
        setSnackbarTextColors(snackbar, textColorRes, actionColorRes)

    @JvmStatic
    @JvmOverloads
    fun createSnackbar(context: Context, container: View, text: String, loading: Boolean, yBottomPadd: Int = 0): Snackbar =
        makeProgressSnackbar(context, container, text, loading, yBottomPadd)

    /** A vertical list for action rows. */
    @JvmStatic
    fun createListLayout(context: Context): LinearLayout = ActionViewFactory.createContainer(context)

    /** A full-width, tappable row with the text, for an action list. */
    @JvmStatic
    fun createActionView(context: Context, @StringRes textRes: Int): TextView = ActionViewFactory.createButton(context, textRes)

    /** A one-pixel line across a list. */
    @JvmStatic
    fun createDivider(context: Context): View = ActionViewFactory.createDivider(context)

    /** A sheet spans the screen on phones; on tablets it is at least 540dp wide (at most the screen). */
    @JvmStatic
    fun getMinimumSheetWidth(context: Context): Int {
        val screenWidth = context.resources.displayMetrics.widthPixels
        return if (isTablet(context)) minOf(screenWidth, DisplayUtils.dpToPxInt(context, 540f)) else screenWidth
    }

    /** The app bar in the customer color, with force dark allowed only where that color is white. */
    @JvmStatic
    fun setupAppBar(appBarLayout: AppBarLayout?) {
        appBarLayout ?: return
        appBarLayout.setBackgroundColor(ContextCompat.getColor(appBarLayout.context, com.zendelix.hohetauern.R.color.customer_colors__app_bar))
        applyForceDark(appBarLayout)
    }

    // The same helpers under the names other pages call them.

    @JvmStatic
    fun adjustImageView(imageView: ImageView) = fitImageHeight(imageView)

    @JvmStatic
    fun configureImage(imageView: ImageView) = fitImageHeight(imageView)

    @JvmStatic
    fun applyDefaultStyle(imageView: ImageView) = fitImageHeight(imageView)

    /** Draws the view in software (for views whose outline clipping the GPU gets wrong). */
    @JvmStatic
    fun disableHardwareAcceleration(view: View) = view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

    @JvmStatic
    fun applyNavigationBarStyle(window: Window, context: Context) = setNavigationBarColorFromBottomBar(window, context)

    @JvmStatic
    fun applyStatusBarStyle(window: Window, context: Context) = setStatusBarColorFromAppBar(window, context)

    @JvmStatic
    fun applySnackbarColors(snackbar: Snackbar?, textColorRes: Int, actionColorRes: Int) =
        setSnackbarTextColors(snackbar, textColorRes, actionColorRes)

    @JvmStatic
    fun createLabeledRow(context: Context, key: String, value: String): View = createSelectionButton(context, key, value)

    @JvmStatic
    fun createLinearLayout(context: Context): LinearLayout = createListLayout(context)

    /** The height at the top that the status bar covers. */
    @JvmStatic
    fun getSafeTopInset(context: Context): Int = getStatusBarHeight(context)

    /**
     * Pads the top of a view by the part of the status bar that lies over it: the top inset that the window hands it
     * (none where the window lays its content out below the bar, as under the app's action bar).
     */
    @JvmStatic
    fun setTopInset(activity: Activity, view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            v.setPadding(v.paddingLeft, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, v.paddingRight, v.paddingBottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    @JvmStatic
    fun adjustTopInset(activity: Activity, view: View) = setTopInset(activity, view)

    @JvmStatic
    fun applyWindowInsets(activity: Activity, view: View) = setTopInset(activity, view)

    @JvmStatic
    fun isDarkModeEnabled(context: Context?): Boolean = isDarkMode(context)

    @JvmStatic
    fun isDarkTheme(context: Context?): Boolean = isDarkMode(context)

    @JvmStatic
    fun isLargeScreen(context: Context?): Boolean = isTablet(context)

    @JvmStatic
    fun isInMultiWindow(activity: Activity?): Boolean =
        activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode

    /** Whether the customer colors tint icons: in the light theme only. */
    @JvmStatic
    fun useCustomerColors(context: Context?): Boolean = !isDarkMode(context)
}
