/*
 * Runs a logout call through LoaderHelper.loadLogout once the activity is created, with this
 * fragment as the result listener. It then forwards the LogoutResult to the @ChildListener field.
 * Unlike login, it needs no arguments.
 */
package com.zendelix.showcase.community.login;

import android.os.Bundle;

import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.showcase.auth.LoaderHelper;
import com.zendelix.showcase.framework.BaseFragment;

/**
 * Does the logout call and delivers the result to the listener.
 */
public class LogoutFragment extends BaseFragment implements ResultListener<LogoutResult>
{

    @ChildListener
    private LogoutListener listener;

    /**
     * Receives the logout result.
     */
    public interface LogoutListener
    {
        void onLogoutResult(LogoutFragment fragment, LogoutResult result);
    }

    @Override
    public void onResult(LogoutResult result)
    {
        deliverResult(result);
    }

    public static LogoutFragment newInstance()
    {
        return new LogoutFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        LoaderHelper.loadLogout(this,
                this);
    }

    /**
     * With no listener attached, the result is discarded.
     */
    public void deliverResult(LogoutResult result)
    {
        if (listener != null) {
            listener.onLogoutResult(this, result);
        }
    }
}
