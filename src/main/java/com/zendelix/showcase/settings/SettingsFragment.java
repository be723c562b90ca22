/*
 * Builds the app's settings screens from one preference XML resource and wires each preference to
 * a handler that checks the change, copies it to other stores, or opens a screen or dialog.
 * Navigation and dialogs are not handled here: they go to the parent fragment, cast to
 * SettingsModuleFragment, and do nothing when there is no parent. On the root screen and a few
 * sub-screens the fragment observes the view model's user profile through its own view-scoped
 * LifecycleOwner. updateForUser then switches the account preferences between the signed-out and
 * signed-in sets. A loading overlay added in onCreateView hides the list while the profile loads,
 * or while a LogoutFragment added after an API server change is running; onLogoutResult removes
 * that fragment and asks the view model to refresh.
 */
package com.zendelix.showcase.settings;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import de.psdev.licensesdialog.LicensesDialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.format.FormattedText;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.CrashlyticsAccess;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.viewmodel.UserProfileViewModel;
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences;
import com.zendelix.showcase.community.login.LogoutFragment;
import com.zendelix.showcase.community.image.ImageIntentHelper;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.BuddyBeaconModuleFragment;
import com.zendelix.showcase.modules.ChangePasswordModule;
import com.zendelix.showcase.modules.NotificationSettingsFragment;
import com.zendelix.showcase.modules.OfflineSnippetFragment;
import com.zendelix.showcase.modules.PrivacySettingsFragment;
import com.zendelix.showcase.offline.OfflineMapDownloadTask;
import com.zendelix.showcase.purchase.PurchaseSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows app settings.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Observer, LogoutFragment.LogoutListener {

    /**
     * Created in onCreate from a ViewModelProvider scoped to this fragment. It supplies the user
     * profile LiveData, receives the chosen translation preference and is refreshed after logout.
     */
    private UserProfileViewModel viewModel;
    /**
     * The list view built by the superclass, which setLoading hides while loadingView shows its
     * busy state. Both stay null until onCreateView runs, and setLoading does nothing before then.
     */
    private View fragmentView;
    private LoadingStateView loadingView;
    /**
     * Lifecycle owner scoped to the fragment's view rather than the fragment itself. onDestroyView
     * replaces it with a fresh holder, because a registry that has reached DESTROYED cannot move
     * to CREATED again.
     */
    private LifecycleHolder lifecycleHolder = new LifecycleHolder();

    @Override
    public void onChanged(Object user) {
        // Receives each user profile value from the LiveData observed in onActivityCreated. The
        // value is cast to User, and updateForUser treats null as no signed-in user.
        updateForUser((User) user);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, which is where PreferenceFragmentCompat builds the
        // preference tree; the listeners that use the view model only fire on later user changes.
        viewModel = new ViewModelProvider(this).get(UserProfileViewModel.class);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey selects which nested screen becomes the root, so the same XML serves the root
        // and each sub-screen. Any lookup below may therefore return null on a screen that lacks
        // that key.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        // hide all account preferences until the login status is known
        if (accountCategory != null) {
            // Only direct children of the category are hidden; updateForUser reveals the right
            // subset once the first profile value arrives.
            for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                accountCategory.getPreference(i).setVisible(false);
            }
            // With community features off, both the account and the app categories are hidden. The
            // cast on the next line assumes the app category exists whenever the account category
            // does.
            if (!getResources().getBoolean(R.bool.community__enabled)) {
                accountCategory.setVisible(false);
                ((PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_category))).setVisible(false);
            }
            // Runs only when the buddy beacon flag is on and the account category survived the
            // community check; the entry is then hidden by key lookup and is assumed to exist.
            if (getResources().getBoolean(R.bool.buddy_beacon__enabled) && accountCategory.isVisible()) {
                Preference buddyBeaconPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_buddybeacon_screen));
                buddyBeaconPreference.setVisible(false);
            }
        }

        // Unit system choices get a summary that mirrors the stored value, and the summary
        // listener keeps it in step with later changes.
        Preference killPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_distance_unit_system));
        if (killPref != null) {
            bindSummary(killPref);
        }

        killPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_temperature_unit_system));
        if (killPref != null) {
            bindSummary(killPref);
        }

        killPref = findPreference(getString(R.string.preference_key_app_general_language_filter));
        if (killPref != null) {
            // Language changes are checked and passed to the view model; a false return from the
            // handler leaves the stored value unchanged.
            killPref.setOnPreferenceChangeListener((preference, value) -> SettingsFragment.this.onLanguageFilterChanged(preference, value));
        }

        SwitchPreference checkboxPreference = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage));
        if (checkboxPreference != null) {
            checkboxPreference.setOnPreferenceChangeListener((preference, newValue) -> SettingsFragment.this.onSaveImagesChanged(preference, newValue));
        }
        // Called once here as well, so the hint is filled before the switch is ever toggled.
        updateSaveImagesHint();

        checkboxPreference = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
        if (checkboxPreference != null) {
            checkboxPreference.setOnPreferenceChangeListener((preference, newValue) -> SettingsFragment.this.onMobileDataSyncChanged(preference, newValue));
        }

        Preference commandPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
        if (commandPreference != null) {
            // The handler clears the stored dialog and onboarding flags and confirms with a toast.
            commandPreference.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onResetDialogsClicked(p0));
        }

        commandPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
        if (commandPreference != null) {
            commandPreference.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onResyncClicked(p0));
        }

        // Kept final so the listener can disable and re-enable this same preference while the
        // cache clear runs.
        final Preference clearCachePreference = findPreference(getString(R.string.preference_key_app_storage_clear_map_cache));
        if (clearCachePreference != null) {
            clearCachePreference.setOnPreferenceClickListener(p0 -> SettingsFragment.this.clearMapCache(clearCachePreference, p0));
        }

        commandPreference = findPreference(getString(R.string.preference_key_app_storage_offline_content));
        if (commandPreference != null) {
            // Both offline entries open the same fragment and differ only in the download type
            // passed to it.
            commandPreference.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onOfflineContentClicked(p0));
        }

        commandPreference = findPreference(getString(R.string.preference_key_app_storage_offline_maps));
        if (commandPreference != null) {
            commandPreference.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onOfflineMapsClicked(p0));
        }

        commandPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
        if (commandPreference != null) {
            final AppConfig config = OAApplication.getAppConfig(getContext());
            // Shown only when an app config exists and reports developer mode; a null config hides
            // the developer screen.
            commandPreference.setVisible(config != null && config.isDeveloperMode());
        }

        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_write_log));
        boolean useSplitScreen = getResources().getBoolean(R.bool.use_split_screen);

        // Only the split screen override that changes the resource default is offered: force when
        // the layout does not use split screen, suppress when it does.
        checkBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));
        if (checkBoxPreference != null && useSplitScreen) {
            checkBoxPreference.setVisible(false);
        }

        checkBoxPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));
        if (checkBoxPreference != null && !useSplitScreen) {
            checkBoxPreference.setVisible(false);
        }

        ListPreference listPreference = (ListPreference) findPreference(getString(R.string.preference_key_app_developer_offline_directory));
        if (listPreference != null) {
            // Sets the current cache path as the first summary; bindSummaryListener below replaces
            // it right away with the label of the stored value, or with null when the stored value
            // matches no entry.
            listPreference.setSummary(FileSource.getResourcesCachePath(requireContext()));
            Map<String, File> fileMap = new LinkedHashMap<>();
            fileMap.put("Internal", requireContext().getFilesDir());
            // getExternalFilesDirs returns one entry per shared storage volume, and an entry is
            // null when that volume is unavailable.
            File[] dirList = requireContext().getExternalFilesDirs(null);

            // Each external dir is stored under its own key, so every volume is offered. A
            // LinkedHashMap keeps "Internal" listed first.
            if (dirList != null && dirList.length > 0) {
                for (int i = 0; i < dirList.length; i++) {
                    // For three volumes the keys become External, External 2 and External 3, all
                    // after Internal.
                    fileMap.put(i == 0 ? "External" : "External " + (i + 1), dirList[i]);
                }
            }

            List<CharSequence> entries = new ArrayList<>();
            List<CharSequence> entryValues = new ArrayList<>();

            for (Map.Entry<String, File> entry : fileMap.entrySet()) {
                // Volumes that returned a null directory are dropped, so the entries and values
                // lists keep the same length and stay index-aligned.
                if (entry == null || entry.getValue() == null) {
                    continue;
                }
                // The label shows the key and the path, for example Internal followed by the files
                // directory path. The stored value is the bare absolute path, which is the form
                // FileSource.setResourcesCachePath receives.
                entries.add(entry.getKey().concat(": ").concat(entry.getValue().getAbsolutePath()));
                entryValues.add(entry.getValue().getAbsolutePath());
            }

            listPreference.setEntries(entries.toArray(new CharSequence[0]));
            listPreference.setEntryValues(entryValues.toArray(new CharSequence[0]));
            // The extra listener runs before the summary is applied; its true return lets the new
            // path be stored and shown.
            bindSummaryListener(listPreference, (preference, value) -> SettingsFragment.this.onOfflineDirectoryChanged(listPreference, preference, value));
        }

        ListPreference apiServerPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server));
        EditTextPreference otherHostnamePreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));
        // Both preferences are needed, because the list's summary logic and change handling also
        // update the hostname field.
        if (apiServerPreference != null && otherHostnamePreference != null) {
            bindSummary(otherHostnamePreference);
            // Sets the initial summaries and installs the asynchronous change handler for the
            // server list.
            updateApiServerPreference(apiServerPreference, otherHostnamePreference);
        }

        EditTextPreference hostnameField = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));
        if (hostnameField != null) {
            // The field's listener treats the typed text as a command and never stores it.
            bindHostnameField(hostnameField);
        }

        ListPreference assetPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));
        if (assetPreference != null) {
            bindSummary(assetPreference);
        }
        assetPreference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_theme));
        if (assetPreference != null) {
            bindSummary(assetPreference);
        }

        Preference pref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));
        if (pref != null) {
            pref.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onPermissionsClicked(p0));
        }

        pref = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));
        if (pref != null) {
            // The summary shows the version name, and a click opens a dialog with the fuller app
            // info.
            pref.setSummary(VersionInfo.Companion.getVersionName());
            pref.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onVersionClicked(p0));
        }

        pref = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));
        if (pref != null) {
            pref.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onLicensesClicked(p0));
        }
    }

    private boolean onLanguageFilterChanged(Preference preference, Object newValue) {
        // The value must be the exact name of a TranslationPreference constant, which is the form
        // updateForUser writes with name(). Any other value, including a non-String, is rejected
        // and not stored.
        if (newValue instanceof String) {
            try {
                final TranslationPreference modeValue = TranslationPreference.valueOf((String) newValue);
                viewModel.setTranslationPreference(modeValue);
                return true;
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
        return false;
    }

    private boolean onSaveImagesChanged(Preference preference, Object newValue) {
        // The change listener runs before the new value is saved, so the hint update is posted to
        // run afterwards on the current thread's looper.
        new Handler().post(() -> updateSaveImagesHint());
        return true;
    }

    private boolean onMobileDataSyncChanged(Preference preference, Object newValue) {
        // A switch preference delivers a Boolean. The setting is also written to the repository
        // manager, and the true return lets the preference store it.
        boolean checked = (boolean) newValue;
        RepositoryManager.instance(getContext()).set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, checked);
        return true;
    }

    private boolean onResetDialogsClicked(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            // Each onboarding and suppressed-dialog store is rebuilt on the application context
            // and reset. Nothing happens when the fragment has no activity, and the false return
            // reports the click as not handled.
            new DialogSuppressionStore(getActivity().getApplicationContext()).clearSuppressedDialogs();
            new OnboardingPreferences(getActivity().getApplicationContext()).resetOnboardingShown();
            new BuddyBeaconPreferences(getActivity().getApplicationContext()).resetKnowledgePagesShown();
            new ChallengeOnboardingPreferences(getActivity().getApplicationContext()).resetOnboarding();
            new AudioGuidePreferences(getActivity().getApplicationContext()).resetKnowledgePagesShown();
            Toast.makeText(getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private boolean onResyncClicked(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            // Only shows a confirmation dialog, tagged reset_sync, through the parent fragment;
            // nothing is reset in this method.
            showDialog(AlertDialogFragment.newBuilder()
                    .setCancelableOnTouchOutside(true)
                    .setTitle(getString(R.string.reset))
                    .setMessage(getString(R.string.dialog_resync))
                    .setPositiveButton(getString(R.string.ok))
                    .setNeutralButton(getString(R.string.cancel)).build(), "reset_sync");
        }
        return false;
    }

    private boolean clearMapCache(final Preference cachePref, Preference preference) {
        // Disabled while the asynchronous clear runs so it cannot be started twice; both callbacks
        // re-enable it.
        cachePref.setEnabled(false);

        OfflineManager.getInstance(SettingsFragment.this.getContext()).clearAmbientCache(new OfflineManager.FileSourceCallback() {
            @Override
            public void onSuccess() {
                // The callback may arrive after the fragment has detached. getContext() is then
                // null, and the toast is skipped.
                Context context = SettingsFragment.this.getContext();
                if (context != null) {
                    Toast.makeText(context, context.getString(R.string.cache_setting_cleared), Toast.LENGTH_LONG).show();
                }
                cachePref.setEnabled(true);
            }

            @Override
            public void onError(String message) {
                // On an error the preference is re-enabled without any message to the user.
                cachePref.setEnabled(true);
            }
        });
        return false;
    }

    private boolean onOfflineContentClicked(Preference preference) {
        navigate(OfflineSnippetFragment.newInstance(requireContext(), OfflineMapDownloadTask.DownloadType.OOI));
        return true;
    }

    private boolean onOfflineMapsClicked(Preference preference) {
        navigate(OfflineSnippetFragment.newInstance(requireContext(), OfflineMapDownloadTask.DownloadType.MAP));
        return true;
    }

    private boolean onOfflineDirectoryChanged(final ListPreference listPreference, Preference preference, Object newValue) {
        // Runs before the preference stores the value; returning true stores it at once, while the
        // outcome of the path change arrives later in a callback.
        FileSource.setResourcesCachePath(newValue.toString(), new FileSource.ResourcesCachePathChangeCallback() {
            @Override
            public void onSuccess(String absoluteFilePath) {
            }

            @Override
            public void onError(String message) {
                AppConfig config = OAApplication.getAppConfig(getContext());
                if (config != null && config.isDeveloperMode()) {
                    // The raw error message is shown only in developer mode.
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
                if (getContext() != null) {
                    // On failure the list is set back to the cache path that FileSource still
                    // reports, undoing the value stored by the true return.
                    listPreference.setValue(FileSource.getResourcesCachePath(requireContext()));
                }
            }
        });

        return true;
    }

    private boolean onPermissionsClicked(Preference preference) {
        final Intent i = new Intent();
        // Opens the system's app details screen for this package, where runtime permissions are
        // managed.
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        if (getActivity() != null) {
            // Without an activity there is no package name for the package: URI, so nothing is
            // started.
            i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            requireContext().startActivity(i);
        }
        return false;
    }

    private boolean onVersionClicked(Preference preference) {
        // The dialog goes to the parent under the tag version_info_dialog_fragment; its neutral
        // button is labelled copy to clipboard.
        showDialog(AlertDialogFragment.newBuilder()
                .setCancelableOnTouchOutside(true)
                .setTitle(getString(R.string.version_info))
                .setMessage(VersionInfo.getAppInfo(requireContext()))
                .setPositiveButton(getString(R.string.ok))
                .setNeutralButton(getString(R.string.action_copy_to_clipboard))
                .build(), "version_info_dialog_fragment");

        return true;
    }

    private boolean onLicensesClicked(Preference preference) {
        // The notices come from a raw resource, and the preference key is used as the dialog's
        // fragment tag.
        new LicensesDialogFragment.Builder(requireContext())
                .setNotices(R.raw.notices)
                .build()
                .show(getChildFragmentManager(), preference.getKey());

        return true;
    }

    private BaseFragment.NavigationDelegate getFragmentCallback() {
        // Navigation and dialogs are routed through the parent fragment, which must be a
        // SettingsModuleFragment. With no parent, null is returned and callers do nothing.
        SettingsModuleFragment callback = (SettingsModuleFragment) getCallbackFragment();
        return (callback != null) ? callback.getNavigationDelegate() : null;
    }

    private void navigate(NavigationRequest request) {
        BaseFragment.NavigationDelegate callback = getFragmentCallback();
        if (callback != null) {
            callback.navigate(request, null);
        }
    }

    private void showDialog(BaseDialogFragment dialogFragment, String tag) {
        // A missing parent makes this a no-op, so the dialog is silently not shown.
        SettingsModuleFragment callback = (SettingsModuleFragment) getCallbackFragment();
        if (callback != null) {
            callback.showDialog(dialogFragment, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the superclass list view so setLoading can hide it; getListView is usable after
        // this call.
        fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Wraps the list and a centred loading view in one FrameLayout, with the loading view
        // added last so it draws on top.
        FrameLayout frameLayout = new FrameLayout(requireContext());
        frameLayout.addView(fragmentView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        loadingView = new LoadingStateView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        frameLayout.addView(loadingView, layoutParams);

        if (getListView().getItemAnimator() != null) {
            // switch off the list's item animations
            getListView().getItemAnimator().setAddDuration(0);
            // With zero durations, the visibility changes made by updateForUser take effect at
            // once.
            getListView().getItemAnimator().setChangeDuration(0);
            getListView().getItemAnimator().setMoveDuration(0);
            getListView().getItemAnimator().setRemoveDuration(0);
        }

        return frameLayout;
    }

    public void setLoading(boolean loading) {
        if (fragmentView != null && loadingView != null) {
            if (loading) {
                // INVISIBLE keeps the list's layout space while the busy state is shown in its
                // place.
                fragmentView.setVisibility(View.INVISIBLE);
                loadingView.setState(LoadingStateView.LoadingState.BUSY);
            } else {
                fragmentView.setVisibility(View.VISIBLE);
                loadingView.setState(LoadingStateView.LoadingState.IDLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // observe the user profile only on the screens listed in getRootScreenKeys()
        if (getRootScreenKeys().contains(getPreferenceScreen().getKey())) {
            // Observes through the view-scoped holder, which reached CREATED in onViewCreated, so
            // LiveData starts delivering at onStart and drops the observer when the view is
            // destroyed. Loading stays on until the first value reaches updateForUser.
            if (getLifecycleOwner() != null) {
                setLoading(true);
                viewModel.getUserProfile().observe(getLifecycleOwner(), this);
            }
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returns the parent fragment; every caller casts it to SettingsModuleFragment.
        return getParentFragment();
    }

    private static void bindSummary(Preference preference) {
        bindSummaryListener(preference, null);
    }

    private static void bindSummaryListener(Preference preference, Preference.OnPreferenceChangeListener extraListener) {
        // Set the listener to watch for value changes.
        Preference.OnPreferenceChangeListener listener = createSummaryListener(extraListener);
        // Setting a listener replaces any earlier one, so extraListener is the only way to chain
        // another handler. The summary is then applied once from the stored value, read as a
        // String with an empty default; on a ListPreference an empty value matches no entry and
        // gives a null summary.
        preference.setOnPreferenceChangeListener(listener);

        // Apply the summary immediately with the preference's current value.
        applySummary(null,
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    private static Preference.OnPreferenceChangeListener createSummaryListener(Preference.OnPreferenceChangeListener extraListener) {
        // Each call builds a new lambda that captures its own extraListener, so different
        // preferences can carry different extra handlers.
        return (preference, value) -> applySummary(extraListener, preference, value);
    }

    private static boolean applySummary(Preference.OnPreferenceChangeListener extraListener, Preference preference, Object value) {
        // An extra listener can veto the change: false is returned before the summary is touched,
        // and the framework then does not store the value.
        if (extraListener != null) {
            if (!extraListener.onPreferenceChange(preference, value)) {
                return false;
            }
        }
        String stringValue = value.toString();

        // A list shows the entry label at the index of the matching value, so a value at position
        // 1 of the entry values shows entry 1; an unknown value clears the summary. Any other
        // preference shows the raw string.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(
                    prefIndex >= 0
                            ? listPreference.getEntries()[prefIndex]
                            : null);
        } else {
            preference.setSummary(stringValue);
        }
        return true;
    }

    private void updateSaveImagesHint() {
        Preference hintPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage_hint));
        if (hintPreference != null) {
            // The hint names the folder images are saved to; when there is no folder, the summary
            // is empty.
            File mediaFolder = ImageIntentHelper.getMediaFolder(this, false);
            String hintText = mediaFolder != null
                    ? FormattedText.ofResource(requireContext(), R.string.settings_save_photo_android_hint).
                    withValue(mediaFolder.getPath()).getText()
                    : "";
            hintPreference.setSummary(hintText);
        }
    }

    private void updateApiServerPreference(ListPreference listPreference, EditTextPreference otherHostnamePreference) {
        final Configuration configuration = OA.getSharedConfiguration();
        // Production is assumed when there is no shared configuration.
        final Configuration.ApiServer apiServer = configuration != null ? configuration.getApiServer() : Configuration.ApiServer.production();
        final String apiDefault = getString(R.string.preference_value_app_developer_api_server_default);
        final String apiProduction = getString(R.string.preference_value_app_developer_api_server_production);
        final String apiApproval = getString(R.string.preference_value_app_developer_api_server_approval);
        final String apiDevelopment = getString(R.string.preference_value_app_developer_api_server_development);
        final String apiOther = getString(R.string.preference_value_app_developer_api_server_other);

        // name of the api server the configuration currently uses
        final String apiName;
        // Production is checked first, then approval, then development; any other server gets the
        // other label.
        if (!apiServer.isProduction()) {
            if (apiServer.isApproval()) {
                apiName = apiApproval;
            } else if (apiServer.isDevelopment()) {
                apiName = apiDevelopment;
            } else {
                apiName = apiOther;
            }
        } else {
            apiName = apiProduction;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Summaries follow the value stored in the list, not the live configuration. Only the
        // default entry shows the configured server: the hostname field shows its value, and the
        // list shows the default label followed by apiName in parentheses.
        if (listPreference.getValue().equals(apiDefault)) {
            otherHostnamePreference.setEnabled(false);
            otherHostnamePreference.setSummary(apiServer.getValue());
            listPreference.setSummary(apiDefault.concat(" (").concat(apiName).concat(")"));

        } else if (listPreference.getValue().equals(apiApproval)) {
            otherHostnamePreference.setEnabled(false);
            otherHostnamePreference.setSummary(Configuration.ApiServer.approval().getValue());
            listPreference.setSummary(listPreference.getValue());

        } else if (listPreference.getValue().equals(apiDevelopment)) {
            otherHostnamePreference.setEnabled(false);
            otherHostnamePreference.setSummary(Configuration.ApiServer.development().getValue());
            listPreference.setSummary(listPreference.getValue());

        } else if (listPreference.getValue().equals(apiOther)) {
            // The custom hostname is editable only in developer mode; a null config leaves the
            // enabled state as it was.
            final AppConfig config = OAApplication.getAppConfig(getContext());
            if (config != null) {
                otherHostnamePreference.setEnabled(config.isDeveloperMode());
            }
            otherHostnamePreference.setSummary(sharedPreferences.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null));
            listPreference.setSummary(listPreference.getValue());

        } else {
            otherHostnamePreference.setEnabled(false);
            otherHostnamePreference.setSummary(Configuration.ApiServer.production().getValue());
            listPreference.setSummary(listPreference.getValue());
        }

        // apiServer and apiName are captured now, so after a change the default entry's summary
        // still reflects the configuration read at binding time.
        listPreference.setOnPreferenceChangeListener((p, s) -> onApiServerChanged(listPreference, apiDefault, otherHostnamePreference, apiServer, apiName, apiApproval, apiDevelopment, apiOther, p, s));
    }

    private boolean onApiServerChanged(ListPreference listPreference, String apiDefault, EditTextPreference otherHostnamePreference, Configuration.ApiServer apiServer, String apiName, String apiApproval, String apiDevelopment, String apiOther, Preference preference, Object newValue) {
        // The change is refused synchronously with false and applied later in applyApiServerChange
        // once the canAutoLogin check answers; that method then stores the value itself.
        new OAX(getContext()).communityX().user().canAutoLogin().async(login ->
                applyApiServerChange(listPreference, newValue, apiDefault, otherHostnamePreference, apiServer, apiName, apiApproval, apiDevelopment, apiOther, login));
        return false;
    }

    private void applyApiServerChange(ListPreference listPreference, Object newValue, String apiDefault, EditTextPreference otherHostnamePreference, Configuration.ApiServer apiServer, String apiName, String apiApproval, String apiDevelopment, String apiOther, Boolean login) {
        // login is the Boolean from canAutoLogin, and null counts as not logged in. The change is
        // rejected only when the DMS flag is off and login is true.
        if (!getResources().getBoolean(R.bool.dms__enabled)
                && login != null && login) {
            // if the DMS is disabled, the api server cannot be changed as long as a user is logged-in
            Toast.makeText(getContext(),
                    "Error: you must logout from your user-account before changing the server",
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            // Stored explicitly because onApiServerChanged returned false; setValue does not call
            // the change listener, so this does not loop.
            listPreference.setValue(newValue.toString());
            if (newValue.equals(apiDefault)) {
                otherHostnamePreference.setEnabled(false);
                otherHostnamePreference.setSummary(apiServer.getValue());
                listPreference.setSummary(newValue.toString().concat(" (").concat(apiName).concat(")"));

            } else if (newValue.equals(apiApproval)) {
                otherHostnamePreference.setEnabled(false);
                otherHostnamePreference.setSummary(Configuration.ApiServer.approval().getValue());
                listPreference.setSummary(newValue.toString());

            } else if (newValue.equals(apiDevelopment)) {
                otherHostnamePreference.setEnabled(false);
                otherHostnamePreference.setSummary(Configuration.ApiServer.development().getValue());
                listPreference.setSummary(newValue.toString());

            } else if (newValue.equals(apiOther)) {
                // Unlike the initial binding, the hostname field is enabled here without a
                // developer mode check, and its summary shows the text the field currently holds.
                otherHostnamePreference.setEnabled(true);
                otherHostnamePreference.setSummary(otherHostnamePreference.getText());
                listPreference.setSummary(newValue.toString());

            } else {
                otherHostnamePreference.setEnabled(false);
                otherHostnamePreference.setSummary(Configuration.ApiServer.production().getValue());
                listPreference.setSummary(newValue.toString());
            }

            Toast.makeText(getContext(),
                    "Api-Server changed: You should force-restart the application",
                    Toast.LENGTH_LONG)
                    .show();

            // A logged-in user is logged out by a headless LogoutFragment tagged logout_fragment.
            // updateForUser keeps the loading view on while that tag is found, and onLogoutResult
            // removes the fragment.
            if (login != null && login) {
                setLoading(true);
                getChildFragmentManager()
                        .beginTransaction()
                        .add(LogoutFragment.newInstance(), "logout_fragment")
                        .commit();
            }
        }
    }

    private void bindHostnameField(EditTextPreference hostnameField) {
        hostnameField.setOnPreferenceChangeListener((p, s) -> onChuckCommand(p, s));
    }

    /**
     * Typed text is matched against fixed command strings. The false return keeps any text from
     * being stored, and the toast appears for every input, including non-String values.
     */
    private boolean onChuckCommand(Preference preference, Object newValue) {
        if (newValue instanceof String) {
            switch ((String) newValue) {
                case "#Chuck#Crash":
                    // Matching the crash command triggers a deliberate crash through
                    // CrashlyticsAccess.
                    CrashlyticsAccess.produceCrash();
                    break;
                case "#Chuck#DumpSession":
                    // Runs an asynchronous auto-login and passes its result to
                    // copySessionToClipboard.
                    new OAX(getContext()).communityX().user().autoLogin().async(loginResult -> copySessionToClipboard(loginResult));
                default:
                    // nothing here
            }
        }

        Toast.makeText(getContext(), "Chuck Norris knows what happened", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void copySessionToClipboard(LoginResult loginResult) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = null;

        // A null or failed result copies a fixed message. A successful result with a null session
        // leaves clip null, so the clipboard is left as it was.
        if (loginResult == null || !loginResult.isSuccess()) {
            clip = ClipData.newPlainText("Copied Text", "No valid session");

        } else if (loginResult.getSession() != null) {
            Session session = loginResult.getSession();
            // The session fields are written as key=value lines separated by newlines.
            String content = "token=" + session.getToken() +
                    "\nusername=" + session.getUsername() +
                    "\nuserId=" + session.getUserId() +
                    "\naccountId=" + session.getAccountId() +
                    "\nlastLogin=" + session.getLastLogin();
            clip = ClipData.newPlainText("Copied Text", content);
        }

        if (clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    public void updateForUser(final User user) {
        // Loading stays on only while a logout fragment is still attached; otherwise this profile
        // value ends it.
        setLoading(getChildFragmentManager().findFragmentByTag("logout_fragment") != null);

        final String prefKeySigninButton = getString(R.string.preference_key_account_sign_in);
        final PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        final ListPreference prefLanguage = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_language_filter));

        // The account category exists on the root screen. The language filter branch runs only on
        // screens without that category.
        if (accountCategory != null) {
            if (user == null) {
                Preference preference;
                for (int counter = 0; counter < accountCategory.getPreferenceCount(); counter++) {
                    preference = accountCategory.getPreference(counter);
                    // Signed out: only the sign-in entry stays visible. Every direct child needs a
                    // non-null key for this comparison.
                    preference.setVisible(preference.getKey().equals(prefKeySigninButton));
                }
                final ButtonPreference buttonPref = (ButtonPreference) accountCategory.findPreference(getString(R.string.preference_key_account_sign_in));
                // Not selectable, so the row itself ignores taps and only the embedded button
                // reacts through its button listener.
                buttonPref.setSelectable(false);
                buttonPref.setOnButtonClickListener(v -> SettingsFragment.this.onSignInClicked(v));

            } else {
                Preference preference;
                for (int counter = 0; counter < accountCategory.getPreferenceCount(); counter++) {
                    preference = accountCategory.getPreference(counter);
                    // Signed in: every direct child except sign-in is shown, and the membership
                    // entry is then narrowed further.
                    preference.setVisible(!preference.getKey().equals(prefKeySigninButton));
                }

                final Preference membershipPref = accountCategory.findPreference(getString(R.string.preference_key_account_membership_screen));
                // Membership is offered only when pro account upgrades are enabled.
                membershipPref.setVisible(PurchaseSettings.areProAccountUpgradesEnabled(requireContext()));
                membershipPref.setOnPreferenceClickListener(p0 -> SettingsFragment.this.onMembershipClicked(p0));

                ButtonPreference buttonPref = (ButtonPreference) accountCategory.findPreference(getString(R.string.preference_key_account_sign_out));
                buttonPref.setSelectable(false);
                buttonPref.setOnButtonClickListener(v -> SettingsFragment.this.onSignOutClicked(v));
                // Listeners are set again on every profile value; each call replaces the previous
                // listener.
                accountCategory.findPreference(getString(R.string.preference_key_account_change_password)).setOnPreferenceClickListener(p0 -> SettingsFragment.this.onChangePasswordClicked(p0));
                accountCategory.findPreference(getString(R.string.preference_key_account_notifications)).setOnPreferenceClickListener(p0 -> SettingsFragment.this.onNotificationsClicked(p0));
                accountCategory.findPreference(getString(R.string.preference_key_app_privacy_screen)).setOnPreferenceClickListener(p0 -> SettingsFragment.this.onPrivacyClicked(p0));
                accountCategory.findPreference(getString(R.string.preference_key_app_buddybeacon_screen)).setOnPreferenceClickListener(p0 -> SettingsFragment.this.onBuddyBeaconClicked(p0));
            }

        } else if (prefLanguage != null) {
            if (user != null && user.getAccountSettings() != null) {
                // The list value becomes the account's TranslationPreference name, the same string
                // onLanguageFilterChanged parses back. setValue does not call the change listener,
                // so nothing is written back to the view model.
                prefLanguage.setValue(user.getAccountSettings().getTranslationPreference().name());
                prefLanguage.setSummary(prefLanguage.getEntry());
            } else {
                // Without a user or account settings, the whole language filter category is
                // hidden.
                final MultilinePreferenceCategory category = (MultilinePreferenceCategory) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_language_filter_category));
                category.setVisible(false);
            }
        }
    }

    private void onSignInClicked(final View view) {
        SettingsModuleFragment callback = (SettingsModuleFragment) getCallbackFragment();
        if (callback != null) {
            // Opens the community dialog through the parent fragment, and only when a parent
            // exists.
            NavigationActions.showCommunityDialogWithTitle(callback, false, "community", null);
        }
    }

    private boolean onMembershipClicked(final Preference preference) {
        navigate(MembershipModuleFragment.create());
        return false;
    }

    private void onSignOutClicked(final View view) {
        // Only asks for confirmation in a dialog tagged logout_dialog; the sign-out itself is not
        // started here.
        showDialog(AlertDialogFragment.newBuilder()
                .setMessage(getResources().getString(R.string.alert_signout))
                .setPositiveButton(getString(R.string.yes))
                .setNeutralButton(getString(R.string.no)).build(), "logout_dialog");
    }

    /** The portal's change-password page, for the session of the signed-in user. */
    private boolean onChangePasswordClicked(final Preference preference) {
        final OAX oax = new OAX(requireContext());
        oax.communityX().user().autoLogin().async(result -> {
            // Navigates only after a successful auto-login, using the session token; otherwise
            // nothing happens. The method has already returned true before this callback runs.
            if (result != null && result.isSuccess()) {
                navigate(ChangePasswordModule.newInstance(oax, result.getSession().getToken()));
            }
        });
        return true;
    }

    private boolean onNotificationsClicked(final Preference preference) {
        navigate(NotificationSettingsFragment.newInstance());
        return true;
    }

    private boolean onPrivacyClicked(final Preference preference) {
        navigate(PrivacySettingsFragment.newInstance());
        return true;
    }

    private boolean onBuddyBeaconClicked(final Preference preference) {
        navigate(BuddyBeaconModuleFragment.create());
        return true;
    }

    @Override
    public void onLogoutResult(LogoutFragment fragment, LogoutResult result) {
        // Removes the finished logout fragment, so later updateForUser calls, once the removal has
        // run, turn loading off. The refresh then produces a new profile value.
        getChildFragmentManager().beginTransaction().remove(fragment).commit();
        setLoading(true);
        viewModel.refresh();
    }

    private Set<String> getRootScreenKeys() {
        // Screen keys on which the user profile is observed; a sub-screen that needs account or
        // language data only gets it if its key is listed here.
        final Set<String> result = new HashSet<>();
        result.add(getString(R.string.preference_key_root_screen));
        result.add(getString(R.string.preference_key_account_membership_screen));
        result.add(getString(R.string.preference_key_account_change_password));
        result.add(getString(R.string.preference_key_account_notifications));
        result.add(getString(R.string.preference_key_app_general_screen));
        return result;
    }

    // Lifecycle handling
    public LifecycleOwner getLifecycleOwner() {
        // Returns the current holder, which changes after each onDestroyView, so callers fetch it
        // again rather than keep a reference.
        return lifecycleHolder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On the way up, each event is forwarded after the superclass callback, so the holder runs
        // from CREATED in onViewCreated to RESUMED in onResume.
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
        // On the way down, events are dispatched before the superclass call, mirroring the order
        // used on the way up.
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
        // DESTROYED removes the observers registered with this holder; the fresh holder starts in
        // INITIALIZED for the next view.
        lifecycleHolder.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        lifecycleHolder = new LifecycleHolder();
        super.onDestroyView();
    }

    /**
     * Minimal LifecycleOwner whose state is driven by hand from the fragment callbacks above.
     */
    static class LifecycleHolder implements LifecycleOwner {

        private final LifecycleRegistry registry;

        LifecycleHolder() {
            // The registry is created with this holder as its owner and starts in INITIALIZED.
            registry = new LifecycleRegistry(this);
        }

        @Override
        public Lifecycle getLifecycle() {
            return getRegistry();
        }

        public LifecycleRegistry getRegistry() {
            return registry;
        }
    }
}
