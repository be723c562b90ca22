/*
 * Hosts a web-based on-boarding flow that starts only once an automatic login has produced a
 * session. onActivityCreated asks LoaderHelper for the auto-login with this fragment as listener;
 * onResult passes the answer to onLoginResult, which either shows an error dialog or installs a
 * hidden skip item and the "Onboarding" JavaScript bridge, then loads the page. The page shows or
 * hides the skip item through the bridge, which hands the call to the handler made in onCreate.
 * When the web page navigates to the on-boarded link, handleUrl closes all modules and opens the
 * menu item stored by applyTitle. Child pages are new instances from forUrl that carry the same
 * arguments.
 */
package com.zendelix.showcase.modules;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.showcase.auth.LoaderHelper;
import com.zendelix.showcase.community.WebRegistrationFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;

public class OnboardingFragment extends WebRegistrationFragment implements ResultListener<LoginResult> {

    /**
     * Created in onCreate on the main thread, so bridge calls posted to it run there; it must
     * exist before the page can call notifySkippable.
     */
    private Handler handler;

    /**
     * Creates a new instance that opens the given menu item once the on-boarding has finished.
     *
     * @param menuTargetName The name of the menu item to open.
     * @return Returns an instance of {@link OnboardingFragment}
     */
    @NonNull
    public static OnboardingFragment applyTitle(@NonNull String menuTargetName) {
        Bundle arguments = new Bundle();
        arguments.putString("target_menu_item", menuTargetName);
        // The title resource id is stored in the arguments beside the target, so child pages built
        // in forUrl keep both.
        arguments.putInt("module_title_id", R.string.on_boarding);

        OnboardingFragment fragment = new OnboardingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onResult(LoginResult result) {
        onLoginResult(result);
    }

    /**
     * Does nothing when there is no toolbar or the skip menu has not been inflated yet, so the
     * bridge may call it at any time.
     */
    private void setSkipItemVisible(boolean value) {
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }

        MenuItem item = toolbar.getMenu().findItem(R.id.item_skip);
        if (item != null) {
            item.setVisible(value);
        }
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @CallSuper
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This fragment is both the fragment the loader runs in and the listener, so the login
        // result comes back through onResult.
        LoaderHelper.loadAutoLogin(this, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // isRemoving separates leaving the flow from merely being stopped, so the community sync
        // is requested only when the fragment is being taken away.
        if (isRemoving()) {
            RepositoryManager.instance(getContext())
                    .requestCommunitySync();
        }
    }

    @Override
    protected boolean handleUrl(@NonNull String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        String uriScheme = getString(R.string.app_uri_scheme_generic);
        String urlScheme = getString(R.string.app__url_scheme);
        String onBoardedUrl = getString(R.string.app_uri_host_onboarded_user);

        // Either app scheme is accepted, compared without case, but the host must match the
        // on-boarded host; any other link returns false and is left to the caller.
        if ((uriScheme.equalsIgnoreCase(uri.getScheme()) || urlScheme.equalsIgnoreCase(uri.getScheme())) &&
                onBoardedUrl.equalsIgnoreCase(uri.getHost())) {
            navigation().closeAllModules();
            // open target module
            String targetMenuItem = null;
            // The target is absent when there are no arguments, in which case the flow just closes
            // the modules.
            if (getArguments() != null) {
                targetMenuItem = getArguments().getString("target_menu_item");
            }
            if (targetMenuItem != null) {
                // Checking first avoids reopening a menu item that is already on screen.
                if (!navigation().isShowingMenuItem(targetMenuItem)) {
                    navigation().openMenuItem(targetMenuItem);
                }
            }

            // Returning true tells the caller the link was consumed, so the web view does not load
            // it.
            return true;
        }

        return false;
    }

    @Override
    protected WebViewModule forUrl(String url) {
        Bundle arguments = new Bundle();
        // Copying every argument passes the target menu item and title to the child; the added
        // "url" is what makes onLoginResult load this page instead of the on-boarding start page.
        if (getArguments() != null) {
            arguments.putAll(getArguments());
        }
        arguments.putString("url", url);

        OnboardingFragment fragment = new OnboardingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void onLoginResult(LoginResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                Toolbar toolbar = getToolbar();
                if (toolbar != null) {
                    toolbar.inflateMenu(R.menu.skip_menu);
                    // The item stays hidden until the page reports through the bridge that
                    // skipping is allowed.
                    setSkipItemVisible(false);
                    toolbar.setOnMenuItemClickListener(this::onSkipClicked);
                }
                // we have a user, open the on-boarding page (or the linked child page) in the webview
                getWebView().removeJavascriptInterface("Onboarding");
                getWebView().addJavascriptInterface(new OnboardingBridge(), "Onboarding");
                String childUrl = getArguments() != null ? getArguments().getString("url") : null;
                // A child page's url comes from forUrl; without one, the start page is built from
                // the session token of this login.
                setUrl(childUrl != null ? childUrl : new OAX(requireContext()).communityX().getOnBoardingUrl(false, result.getSession()
                        .getToken()));
            } else {
                String message = result.getMessage() != null ? result.getMessage() : getString(R.string.unknown_error);
                BaseDialogFragment dialog = (BaseDialogFragment) AlertDialogFragment.builder()
                        .message(message)
                        .positiveButton(getString(R.string.ok))
                        .build();
                showDialog(dialog, null);
            }
        } else {
            BaseDialogFragment dialog = (BaseDialogFragment) AlertDialogFragment.builder()
                    .message(getString(R.string.no_internet_connect))
                    .positiveButton(getString(R.string.ok))
                    .build();
            showDialog(dialog, null);
        }
    }

    private boolean onSkipClicked(MenuItem item) {
        if (item.getItemId() == R.id.item_skip) {
            skipRegistration(null);
        }

        // Every click is reported as handled, including ids other than the skip item.
        return true;
    }

    private class OnboardingBridge {

        private void setSkippable(boolean value) {
            setSkipItemVisible(value);
        }

        @JavascriptInterface
        public void notifySkippable(final boolean value) {
            // JavaScript interface methods are called on a WebView background thread, so the
            // toolbar change is posted to the main-thread handler.
            handler.post(() -> setSkippable(value));
        }
    }
}
