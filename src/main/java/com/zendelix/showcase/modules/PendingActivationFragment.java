/*
 * Screen shown after registration while the account still waits for e-mail activation, built by
 * newInstance with the user name in its arguments. Its two buttons are the resend button, which
 * sends those arguments to LoaderHelper.loadResendActivation and reports the outcome in a toast,
 * and a start button that leaves for the discover page. The resend button is disabled from the
 * click until onResendResult runs, so one request is pending at a time.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.showcase.auth.LoaderHelper;
import com.zendelix.showcase.framework.NavigationRequest;

public class PendingActivationFragment extends NavigationRequest {

    private View resendButton;

    public static PendingActivationFragment newInstance(@NonNull String username) {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.register);
        arguments.putString("login_user_name", username);

        PendingActivationFragment fragment = new PendingActivationFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resend request reads the user name from these arguments, so the fragment fails at
        // creation instead of at the first click.
        if (getArguments() == null || !getArguments().containsKey("login_user_name")) {
            throw new IllegalArgumentException("Can not be started without username argument");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder views = LayoutHolder.create(R.layout.fragment_pending_activation_module, inflater, container);

        setToolbar(views.findView(R.id.toolbar));

        // Kept in a field because onResendResult must enable it again after the asynchronous
        // request.
        resendButton = views.findView(R.id.button_resend_activation_email);
        resendButton.setOnClickListener(this::onResendClicked);

        views.findView(R.id.button_start_now)
                .setOnClickListener(this::onStartNowClicked);

        View view = views.getRoot();
        setupContentView(view);

        return view;
    }

    private void onResendClicked(View v) {
        // Disabled before the request so repeated taps do not start more requests while one runs.
        resendButton.setEnabled(false);
        LoaderHelper.loadResendActivation(this, getArguments(), true, this::onResendResult);
    }

    private void onStartNowClicked(View v) {
        // When the discover page cannot be opened, the screen falls back to going back.
        if (!navigation().openMenuItem("discover_page")) {
            navigateBack();
        }
    }

    private void onResendResult(ResendActivationResult result) {
        String message;
        // A null result means no answer came back, shown as a connection message; otherwise the
        // server message wins and a generic text is used only when it is missing.
        if (result == null) {
            message = getString(R.string.no_internet_connect);
        } else if (!result.isSuccess()) {
            // failure
            message = result.getMessage() != null ? result.getMessage() : getString(R.string.unknown_error);
        } else {
            // success
            message = result.getMessage() != null ? result.getMessage() : getString(R.string.success);
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT)
                .show();
        // Re-enabled for every outcome, so the user can try again after a failure.
        resendButton.setEnabled(true);
    }

}
