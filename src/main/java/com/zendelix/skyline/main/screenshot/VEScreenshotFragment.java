/*
 * Shows a captured screenshot in a full-size dialog, saves it to the gallery and lets the user
 * share it. onCreate pauses the virtual eye and reads the image file from the arguments.
 * onCreateView inflates the layout once and wires the buttons, and onViewCreated adds the back-key
 * handling and the gradient bars. onResume sizes the window and saves the file the first time
 * only; onStop restarts the virtual eye and re-enables rotation. The inflated view and the
 * saved-once flag persist across these callbacks.
 */
package com.zendelix.skyline.main.screenshot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.zendelix.map.model.Position;
import com.zendelix.skyline.Analytics;
import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.skyline.misc.ScreenUtils;
import com.zendelix.skyline.misc.VEUtils;

import java.io.File;

public class VEScreenshotFragment extends DialogFragment
{
    /**
     * Kept across onCreateView calls so the view and its listeners are built only once per
     * fragment instance.
     */
    private View mView;
    private Uri imageUri;
    private File imageFile;
    private ImageView actualImage;
    private ImageView shareButton;
    private ImageView twitterButton;
    private ImageView facebookButton;
    private ImageView saveButton;
    private Position position;

    /**
     * Set on the first onResume so a later resume does not save the same file again.
     */
    private boolean triedToSaveToGallery = false;

    public static VEScreenshotFragment newInstance(File file, Location location)
    {
        Bundle args = new Bundle();
        VEScreenshotFragment fragment = new VEScreenshotFragment();
        // Storing the file in the arguments lets it outlive re-creation of the fragment; onCreate
        // reads it back under the same key.
        args.putSerializable("file", file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The dialog's window has no title; set here, before its content exists.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        ((VEMainActivity)getActivity()).stopVirtualEye();

        // imageFile can be null here; onCreateView checks it before building the URI.
        imageFile = (File)getArguments().getSerializable("file");
        position = (Position)getArguments().getSerializable("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // reuse the already inflated view and detach it from its old parent
        if (mView == null)
        {
            mView = inflater.inflate(R.layout.fragment_ve_screenshot, container, false);
            actualImage = (ImageView)mView.findViewById(R.id.actualImage);

            if (imageFile != null)
            {
                imageUri = Uri.fromFile(imageFile);
                actualImage.setImageURI(imageUri);
            }

            shareButton = (ImageView)mView.findViewById(R.id.shareButton);
            shareButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent share = new Intent(Intent.ACTION_SEND);

                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.skyline_screenshot_title));

                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.skyline_screenshot_share_text));
                    // If the fragment is detached or the URI has no path, the click does nothing
                    // and nothing is recorded.
                    if (getActivity() == null || imageUri.getPath() == null)
                    {
                        return;
                    }

                    String shareFileProvider = UserSettings.getInstance().getFileProviderAuthority();
                    // FileProvider turns the file path into a content URI under the configured
                    // authority, which other apps can open where a raw file URI is refused.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), shareFileProvider, new File(imageUri.getPath()));
                    share.setType("image/jpeg");

                    share.putExtra(Intent.EXTRA_STREAM, photoURI);
                    // The read grant lets the receiving app open the content URI without any
                    // storage permission of its own.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().startActivity(share);

                    // Counted only after the share chooser has been started.
                    Analytics.userSharedSkylinePhoto();
                }
            });
            twitterButton = (ImageView)mView.findViewById(R.id.twitterButton);
            twitterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Uri uri = imageUri;
                }
            });
            facebookButton = (ImageView)mView.findViewById(R.id.facebookButton);
            facebookButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Uri uri = imageUri;
                }
            });
        }
        else
        {
            // A reused view may still be attached to its old parent, and adding a view that
            // already has a parent throws, so it is detached first.
            if (container != null)
            {
                container.removeView(mView);
            }
            if (mView.getParent() != null)
            {
                ((ViewGroup)mView.getParent()).removeView(mView);
            }
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Runs here because it needs getDialog(), which exists once the view has been created.
        backDismissed();

        // Both bars fade from translucent black at the outer edge to transparent toward the
        // middle, darkening the area behind the top and bottom controls.
        GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xcc000000, 0x00000000});
        View topGroup = view.findViewById(R.id.topGroup);
        topGroup.setBackground(topGradient);

        GradientDrawable bottomGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xcc000000, 0x00000000});
        View bottomGroup = view.findViewById(R.id.bottomGroup);
        bottomGroup.setBackground(bottomGradient);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        ((VEMainActivity)getActivity()).startVirtualEye();
        VEUtils.enableRotation(getActivity());
    }

    @Override
    public void onResume()
    {
        // The window is sized and styled before super.onResume so the dialog appears in its final
        // form.
        resizeDialog();
        Window window = getDialog().getWindow();

        window.setBackgroundDrawableResource(android.R.color.black);
        // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog's window through to windows
        // behind it, and clearing FLAG_DIM_BEHIND removes the usual dimming.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        super.onResume();

        if (!triedToSaveToGallery)
        {
            triedToSaveToGallery = true;
            saveToMediaFolder(imageFile);
        }
    }

    private void saveToMediaFolder(File file)
    {
        try
        {
            // The saved notice is touched only when savephotos returns true; a false result shows
            // nothing at all.
            boolean issaved = VEScreenshotManager.savephotos(getActivity(), file);
            if (issaved)
            {
                TextView text = (TextView)mView.findViewById(R.id.screenshot_saved_text);
                // On Android Q and newer the notice slides in; older versions keep it hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    text.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down);
                    text.startAnimation(animation);
                } else
                {
                    text.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception from saving is printed and reported in an alert whose single button
            // just closes it.
            e.printStackTrace();
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.skyline_screenshot_save_error)
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void resizeDialog()
    {
        Dialog dialog = getDialog();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int dialogWidth;
        int dialogHeight;

        Window window = dialog.getWindow();

        // Portrait trims 8dp from both dimensions, while landscape trims 4dp from the width and
        // 8dp from the height; any other orientation leaves the layout as it is.
        switch (getActivity().getResources().getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                dialogWidth = Math.min(-1,
                        displayMetrics.widthPixels - ScreenUtils.dp(8, getActivity()));
                dialogHeight = Math.min(-1,
                        displayMetrics.heightPixels - ScreenUtils.dp(8, getActivity()));

                dialog.getWindow().setLayout(dialogWidth, dialogHeight);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                dialogWidth = Math.min(-1,
                        displayMetrics.widthPixels - ScreenUtils.dp(4, getActivity()));
                dialogHeight = Math.min(-1,
                        displayMetrics.heightPixels - ScreenUtils.dp(8, getActivity()));

                dialog.getWindow().setLayout(dialogWidth, dialogHeight);

                break;
            default:
                break;
        }

        // Centring applies whichever branch ran, including the default.
        window.setGravity(Gravity.CENTER);
    }

    private void backDismissed()
    {
        ((VEMainActivity)getActivity()).hideLoadingSpinner();
        // Back dismisses the dialog, and the listener returns true for every key, so each key
        // event is reported as handled.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    getDialog().dismiss();
                }
                return true;
            }
        });
    }
}
