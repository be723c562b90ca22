/*
 * Hosts a web registration page in the inherited WebView and sends both toolbar navigation and the
 * system back key into the page through JavaScript. The fragment only leaves when the page reports
 * that it cannot step back itself. While resumed, the screen is held to its current orientation
 * axis, and it is released again on pause. The `ready` flag is set by onPageLoaded and cleared by
 * onDestroyView, and it decides whether onBackPressed intercepts. Subclasses call skipRegistration
 * to ask the page to skip and get a boolean back.
 */
package com.zendelix.showcase.community;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;

import com.zendelix.sdk.ResultListener;
import com.zendelix.showcase.modules.ModuleFragment;

/**
 * WebView module for the registration process.
 */
public abstract class WebRegistrationFragment extends ModuleFragment {

    /**
     * True only between onPageLoaded and onDestroyView; while false, onBackPressed returns false
     * so the back key is handled elsewhere.
     */
    private boolean ready;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getToolbar().setNavigationOnClickListener(this::onNavigationClick);

        // Makes every load fetch the page from the network instead of the WebView cache.
        getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void onNavigationClick(View view)
    {
        // The toolbar arrow behaves like the back key, asking the page to go back first.
        loadUrl();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Lock the screen to the current orientation
        Configuration config = getResources().getConfiguration();

        // The sensor variants still allow flipping within the chosen axis, for example from
        // landscape to reverse landscape.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Allow rotating again
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void loadUrl()
    {
        // evaluateJavascript delivers the script's result as a JSON string to applyTitle on
        // completion.
        getWebView().evaluateJavascript("oa.i.IRegistrationProcess.back()", this::applyTitle);
    }

    private void applyTitle(String value)
    {
        // A null result or the text "null" or "false" (any case) means the page could not step
        // back, so the fragment itself navigates back; any other value means the page handled it.
        if ((value == null) || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false")) {
            navigateBack();
        }
    }

    protected void skipRegistration(ResultListener<Boolean> resultListener)
    {
        getWebView().evaluateJavascript("oa.i.IRegistrationProcess.skip()", result -> handleSkipResult(resultListener, result));
    }

    private static void handleSkipResult(@Nullable ResultListener resultListener, String value)
    {
        // The same test as applyTitle: "null" or "false" in any case, or a null value, reports
        // false, and every other result such as "true" reports true; a null listener just drops
        // the outcome.
        if ((value == null) || value.equalsIgnoreCase("null") || value.equalsIgnoreCase("false")) {
            // Error -> no skip possible
            if (resultListener != null) {
                resultListener.onResult(false);
            }
        }
        else {
            // Success
            if (resultListener != null) {
                resultListener.onResult(true);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Make sure back navigation is disabled when fragment isn't visible
        ready = false;
    }

    @Override
    protected void onPageLoaded()
    {
        super.onPageLoaded();

        // Enable back navigation
        ready = true;
    }

    @Override
    public boolean onBackPressed()
    {
        // Consumes the back press only after the page has loaded; before that, returning false
        // leaves it to the host.
        if (ready) {
            // Intercept back action
            loadUrl();

            return true;
        }

        return false;
    }
}
