/*
 * Hosts one screen of settings in a child settings fragment and opens nested preference screens as
 * new instances of itself through the navigation delegate. A loading value from the view model is
 * observed and pushed into the child, which is also put into loading state when logout starts.
 * Dialog clicks are told apart by dialog tag: the version info dialog copies app info to the
 * clipboard, the logout dialog starts a logout fragment, and the reset dialog asks the view model
 * to reset and sync. onActivityCreated relies on onCreate having built the view model first.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.showcase.viewmodel.CacheResetViewModel;
import com.zendelix.showcase.community.login.LogoutFragment;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;

public class SettingsModuleFragment extends NavigationRequest implements Observer, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AlertDialogFragment.OnButtonClickListener {

  private CacheResetViewModel viewModel;
  /**
   * Either the child restored by the child manager or the one added in onCreateView.
   */
  private SettingsFragment settingsFragment;

  public SettingsModuleFragment() {
  }

  @Override
  public void onChanged(Object o) {
    // Registered only on the view model's loading data, so values are cast to Boolean; a null
    // value passes through and onSettingsChanged ignores it.
    onSettingsChanged((Boolean) o);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewModel = new ViewModelProvider(this).get(CacheResetViewModel.class);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Tied to the view lifecycle, so updates stop when the view is destroyed and each new view
    // registers afresh.
    viewModel.getLoading().observe(getViewLifecycleOwner(), this);
  }

  /**
   * Puts the root key under the argument key PreferenceFragmentCompat reads, so the child settings
   * fragment, which gets these same arguments, starts at that subtree; a null title leaves
   * module_title out.
   */
  public static SettingsModuleFragment newInstance(String rootKey, String title) {
    SettingsModuleFragment fragment = new SettingsModuleFragment();
    Bundle args = new Bundle();
    args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
    if (title != null) {
      args.putString("module_title", title);
    }
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutHolder layoutHolder = LayoutHolder.create(R.layout.fragment_settings_module, inflater, container);

    // After a recreate the child manager restores the settings fragment itself, so it is looked up
    // first to avoid adding a second copy.
    settingsFragment = (SettingsFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
    // When no transaction can run, settingsFragment stays null, and onSettingsChanged then leaves
    // the loading state alone.
    if (settingsFragment == null && FragmentTransactionKt.canExecuteTransaction(this)) {
      settingsFragment = new SettingsFragment();
      settingsFragment.setArguments(getArguments());
      getChildFragmentManager().beginTransaction()
        .add(R.id.fragment_container, settingsFragment)
        .commit();
    }

    setupToolbar((Toolbar) layoutHolder.findView(R.id.toolbar));

    View view = layoutHolder.getRootView();
    setupView(view);
    return view;
  }

  /**
   * The nested screen's key becomes the new module's root and its title the module title.
   */
  @Override
  public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
    // Open the nested preference screen as a new module fragment
    getNavigationDelegate().showFragment(SettingsModuleFragment.newInstance(preferenceScreen.getKey(), preferenceScreen.getTitle().toString()), null);
    return false;
  }

  @Override
  public void onClick2(AlertDialogFragment dialog, int button) {
    // Clicks from dialogs with any other tag are ignored.
    if ("version_info_dialog_fragment".equals(dialog.getTag())) {
      // -3 is the neutral button, which here copies the app info text to the clipboard.
      if (button == -3/*Neutral button*/) {
        // The clipboard needs an attached activity; requireContext below relies on the same
        // attachment.
        if (getActivity() != null) {
          ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText("Copied Text", VersionInfo.getAppInfo(requireContext()));
          if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
          }
        }
      }
    } else if ("logout_dialog".equals(dialog.getTag())) {
      // Dismissed before the button check, so any button closes the dialog.
      dialog.dismiss();
      if (button == -1/*Positive button*/) {
        // Set loading flag for logout process
        settingsFragment.setLoading(true);

        // Start logout process
        if (FragmentTransactionKt.canExecuteTransaction(this)) {
          // Added without a container, so the logout fragment has no view and runs under this
          // fragment's child manager.
          getChildFragmentManager().beginTransaction()
            .add(LogoutFragment.newInstance(), "logout_fragment")
            .commit();
        }
      }
    } else if ("reset_sync".equals(dialog.getTag())) {
      dialog.dismiss();
      if (button == -1/*Positive button*/) {
        // Only the positive button starts the reset; any other button just closes the dialog.
        viewModel.resetAndSync();
      }
    }
  }

  /**
   * Ignores null values and calls made while no settings child exists.
   */
  public void onSettingsChanged(Boolean loading) {
    if (loading != null && settingsFragment != null) {
      settingsFragment.setLoading(loading);
    }
  }
}
