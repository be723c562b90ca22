/*
 * Shows content in a BottomSheetDialog and shapes the sheet once the dialog is shown, based on
 * fragment arguments. onSheetShown sets soft-input resizing, sizes the window in landscape
 * ("full_width"), caps the height ("max_height_portrait" or "max_height_landscape"), optionally
 * swaps in a lockable behavior ("lock_bottom_sheet"), and then calls expandIfRequested. That
 * method reads the behavior stored in sheetBehavior, which stays null until the first show.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.skyline.R;

public class BottomSheetFragment
        extends BaseDialogFragment {

    /**
     * Set in onSheetShown; until then expandIfRequested does nothing.
     */
    private BottomSheetBehavior sheetBehavior;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog sheetDialog = new BottomSheetDialog(
            requireContext(),
            getTheme()
        );
        // The sheet is shaped on show because its layout is looked up in the dialog's views at
        // that point; BaseDialogFragment.onDismiss clears this listener again.
        sheetDialog.setOnShowListener(this::onSheetShown);

        return sheetDialog;
    }

    private void onSheetShown(DialogInterface di) {
        BottomSheetDialog sheetDialog = (BottomSheetDialog) di;
        FrameLayout sheetLayout = sheetDialog.findViewById(R.id.design_bottom_sheet);
        // Without the sheet layout nothing is adjusted and sheetBehavior stays as it was.
        if (sheetLayout == null) {
            return;
        }

        // resize the sheet dialog when the soft input is shown
        Window sheetWindow = sheetDialog.getWindow();
        if (sheetWindow != null) {
            sheetWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (DeviceUtils.isLandscape(sheetDialog.getContext())) {
            // Override the sheet dialog window size: full width if requested, otherwise wrap the content.
            if (sheetWindow != null) {
                // Only an explicit "full_width" true fills the screen; missing arguments or a
                // missing key wrap the content width.
                if (getArguments() != null && getArguments().getBoolean("full_width", false)) {
                    sheetWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                else {
                    sheetWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }

            // The minimum width keeps a wrap-content sheet from becoming too narrow in landscape.
            sheetLayout.setMinimumWidth(DeviceUtils.getMinimumSheetWidth(sheetDialog.getContext()));
        }

        if (!DeviceUtils.isLandscape(sheetDialog.getContext()) && getArguments() != null && getArguments().containsKey("max_height_portrait")) {
            ViewGroup.LayoutParams params = sheetLayout.getLayoutParams();
            // The visible top is subtracted from the requested height; for example
            // "max_height_portrait" 1600 with a visible top of 80 gives a sheet height of 1520.
            // The MATCH_PARENT default is never used since the key was checked to exist.
            params.height = getArguments().getInt("max_height_portrait", ViewGroup.LayoutParams.MATCH_PARENT) - DisplayUtils.getVisibleTop(getActivity());
            sheetLayout.setLayoutParams(params);
        }

        if (DeviceUtils.isLandscape(sheetDialog.getContext()) && getArguments() != null && getArguments().containsKey("max_height_landscape")) {
            ViewGroup.LayoutParams params = sheetLayout.getLayoutParams();
            // Same height rule as in portrait, but reading "max_height_landscape".
            params.height = getArguments().getInt("max_height_landscape", ViewGroup.LayoutParams.MATCH_PARENT) - DisplayUtils.getVisibleTop(getActivity());
            sheetLayout.setLayoutParams(params);
        }

        // Locking needs CoordinatorLayout params, since the behavior is attached through them;
        // otherwise the existing behavior is used even when locking was requested.
        if (getArguments() != null && getArguments().getBoolean("lock_bottom_sheet", false) && sheetLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            // Replace the sheet's behavior with a lockable one
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheetLayout.getLayoutParams();
            sheetBehavior = new LockableBottomSheetBehavior();
            params.setBehavior(sheetBehavior);
            sheetLayout.setLayoutParams(params);
        }
        else {
            // Use the behavior already attached to the sheet's layout params
            sheetBehavior = BottomSheetBehavior.from(sheetLayout);
        }

        expandIfRequested();
    }

    /**
     * Expand the sheet to its full height if requested in the fragment arguments.
     */
    protected void expandIfRequested() {
        // "start_expanded" defaults to true, so sheets with arguments expand unless it is set
        // false; a fragment with no arguments is never expanded here. Skipping the collapsed state
        // makes the sheet go straight from expanded to hidden.
        if (sheetBehavior != null && getArguments() != null && getArguments().getBoolean("start_expanded", true)) {
            sheetBehavior.setSkipCollapsed(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findViewById returns null when the view has no app bar with that id, and that null is
        // what setupAppBar then receives.
        DeviceUtils.setupAppBar((AppBarLayout) view.findViewById(com.zendelix.hohetauern.R.id.app_bar));
    }

}
