/*
 * Runs a login call and hands the LoginResult to a listener. One of two factories fills the
 * arguments: username and password, or a single sign-on provider with an access token, each with a
 * wait-for-profile-sync flag. When the activity is created, the whole argument bundle goes to
 * LoaderHelper.loadLogin with this fragment as the ResultListener. onResult then forwards to
 * deliverResult, which calls the @ChildListener field if it is set.
 */
package com.zendelix.showcase.community.login;

import android.os.Bundle;

import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.showcase.auth.LoaderHelper;
import com.zendelix.showcase.framework.BaseFragment;

/**
 * Does the login call and delivers the result to the listener.
 */
public class LoginFragment extends BaseFragment implements ResultListener<LoginResult>
{

    /**
     * May be null; deliverResult then drops the result silently.
     */
    @ChildListener
    private LoginListener listener;

    /**
     * Receives the login result.
     */
    public interface LoginListener
    {
        void onLoginResult(LoginFragment fragment, LoginResult result);
    }

    @Override
    public void onResult(LoginResult result)
    {
        deliverResult(result);
    }

    /**
     * These keys form the bundle that onActivityCreated passes unchanged to
     * LoaderHelper.loadLogin, so renaming one changes what that call receives.
     */
    public static LoginFragment newInstance(String username, String password, boolean waitForProfileSync)
    {
        Bundle args = new Bundle();
        args.putString("login_user_name", username);
        args.putString("login_password", password);
        args.putBoolean("wait_for_profile_sync", waitForProfileSync);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Leaves out the username and password keys; the provider is stored as a Serializable.
     */
    public static LoginFragment newSingleSignOnInstance(SingleSignOnProvider singleSignProvider,
                                                        String accessToken,
                                                        boolean waitForProfileSync)
    {
        Bundle args = new Bundle();
        args.putSerializable("login_single_sign_on_provider", singleSignProvider);
        args.putString("login_single_sign_on_token", accessToken);
        args.putBoolean("wait_for_profile_sync", waitForProfileSync);

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Starting here means the call is made again whenever the fragment is attached to a newly
        // created activity.
        LoaderHelper.loadLogin(this,
                getArguments(),
                this);
    }

    public void deliverResult(LoginResult result)
    {
        if (listener != null) {
            listener.onLoginResult(this, result);
        }
    }
}
