/*
 * Base dialog fragment that reports its dismissal to an injected DismissListener and routes the
 * back key to its child back stack. onAttach and onDetach hand this fragment and the shared
 * injectableFields list to BaseFragment's attach and detach helpers. dismiss and onDismiss both
 * notify, and the dismissNotified flag, cleared in setupDialog, limits that to one call per dialog
 * setup. A separate LifecycleOwner follows the view's lifetime: its registry receives ON_CREATE in
 * onViewCreated through ON_DESTROY in onDestroyView, after which it is replaced.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BaseDialogFragment
        extends AppCompatDialogFragment {

    /**
     * Carries the ChildListener annotation; onAttach and onDetach pass this fragment and
     * injectableFields to BaseFragment.attachListeners and detachListeners.
     */
    @BaseFragment.ChildListener
    private DismissListener dismissListener;

    private List<Field> injectableFields = new ArrayList<>();
    /**
     * Shared by dismiss and onDismiss so that a dismiss call that also leads to onDismiss notifies
     * the listener once, not twice.
     */
    private boolean dismissNotified = false;

    private LifecycleHolder lifecycleHolder = new LifecycleHolder();

    @Override
    public void setupDialog(Dialog dialog, int style) {
        dismissNotified = false;

        super.setupDialog(dialog, style);
        // Replaces any key listener on the dialog, so every key event goes through onBackKey
        // first.
        dialog.setOnKeyListener((di, keyCode, event) -> onBackKey(di, keyCode, event));
    }

    /**
     * Returning true consumes the key. Back with entries on the child back stack is consumed on
     * both down and up, but only the up event pops, so one press pops one entry and the dialog
     * stays open; with an empty stack, or when no transaction can run, false lets the dialog
     * handle back normally.
     */
    private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (!FragmentTransactionKt.canExecuteTransaction(this)) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    getChildFragmentManager().popBackStack();
                }
            }
            else {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((Dialog) dialog).setOnShowListener(null);
        // The flag is set before calling out, so a dismiss triggered from inside the listener does
        // not notify again.
        if (dismissListener != null && !dismissNotified) {
            dismissNotified = true;
            dismissListener.onDismissed(this);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void dismiss() {
        if (dismissListener != null && !dismissNotified) {
            dismissNotified = true;
            dismissListener.onDismissed(this);
        }

        super.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        BaseFragment.attachListeners(context, this, injectableFields);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        BaseFragment.detachListeners(this, injectableFields);
        super.onDetach();
    }

    /**
     * With a null tag the dialog is always shown; otherwise only when no child fragment already
     * carries that tag, which prevents stacking duplicates.
     */
    public void showIfAbsent(BaseDialogFragment dialog, String tag) {
        if (tag == null || getChildFragmentManager().findFragmentByTag(tag) == null) {
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    /** The page host, under the name the login and pro sheets use. */
    public BaseFragment.NavigationDelegate getNavigationDelegate() {
        return getMainActivityCallback();
    }

    /** The activity's navigation (MainActivity), for dialogs that open a page when they finish; null without one. */
    public BaseFragment.NavigationDelegate getMainActivityCallback() {
        if (getActivity() instanceof BaseFragment.NavigationDelegate) {
            return (BaseFragment.NavigationDelegate) getActivity();
        }

        return null;
    }

    /** The activity that shows pages (the same host as BaseFragment's navigation host). */
    protected BaseFragment.NavigationDelegate getNavigationHost() {
        if (getActivity() instanceof BaseFragment.NavigationDelegate) {
            return (BaseFragment.NavigationDelegate) getActivity();
        }

        return null;
    }

    /**
     * Hides the keyboard.
     */
    protected void hideKeyboard() {
        Context context = getContext();
        View view = getView();
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * The owner is replaced in onDestroyView, so callers should fetch it after the view is
     * created; an owner held from an earlier view stays at DESTROYED.
     */
    public LifecycleOwner getLifecycleHolder() {
        return lifecycleHolder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ON_CREATE is sent from onViewCreated rather than onCreate, so observers on this owner
        // see only the view's lifetime.
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        // Pause and stop are dispatched before super, the reverse of start and resume, so
        // observers go down before the fragment does.
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // ON_DESTROY is dispatched before super.onDestroyView, while the view still exists.
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // Start with a fresh registry for the next view, after ON_DESTROY was dispatched to the old one.
        lifecycleHolder = new LifecycleHolder();
        super.onDestroyView();
    }

    /**
     * Listener for dismissal events of this dialog.
     */
    public interface DismissListener {

        void onDismissed(BaseDialogFragment dialogFragment);
    }

    /**
     * Helper object to hold a LifecycleRegistry instance.
     * <p>
     * This object serves as a {@link LifecycleOwner} whose lifecycle is the held registry.
     */
    static class LifecycleHolder implements LifecycleOwner {

        /**
         * The registry names this holder as its owner, which is why getLifecycle returns it.
         */
        private final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return getRegistry();
        }

        public LifecycleRegistry getRegistry() {
            return registry;
        }
    }
}
