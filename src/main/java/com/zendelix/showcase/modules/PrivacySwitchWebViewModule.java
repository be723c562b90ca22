/*
 * A web view module with two switches that show and change the analytics and error-reporting
 * settings kept by Analytics. bindViews sets up the web view part of the custom layout, and the
 * switches are wired only while an activity is attached. Each switch writes its new state straight
 * through Analytics against the application object; the analytics queue is flushed once the
 * activity is created.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.showcase.Analytics;

public class PrivacySwitchWebViewModule extends WebViewModule {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Analytics.flushQueue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder views = LayoutHolder.create(R.layout.fragment_privacy_switch_webview_module, inflater, container);

        bindViews(views, savedInstanceState);

        // Without an activity there is no application to read the settings from, so the switches
        // keep their layout defaults and get no listeners.
        if (getActivity() != null) {
            Switch privacySwitch = views.findView(R.id.privacy_switch);
            // The stored state is set before the listener is attached, so this first setChecked
            // does not write the value back.
            privacySwitch.setChecked(Analytics.isAnalyticsEnabled(getActivity().getApplication()));
            privacySwitch.setOnCheckedChangeListener(this::onPrivacySwitchChanged);
            Switch errorReportSwitch = views.findView(R.id.error_report_switch);
            errorReportSwitch.setChecked(Analytics.isErrorReportingEnabled(getActivity().getApplication()));
            errorReportSwitch.setOnCheckedChangeListener(this::onErrorReportSwitchChanged);
        }

        View view = views.getRoot();
        setupContentView(view);

        return view;
    }

    /**
     * Called only on user or later programmatic changes, since the listener is added after the
     * initial state.
     */
    private void onPrivacySwitchChanged(CompoundButton buttonView, boolean isChecked) {
        Analytics.setAnalyticsEnabled(getActivity().getApplication(), isChecked);
    }

    private void onErrorReportSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        Analytics.setErrorReportingEnabled(getActivity().getApplication(), isChecked);
    }
}
