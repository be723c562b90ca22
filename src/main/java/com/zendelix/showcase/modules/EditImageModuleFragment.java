/*
 * Shows one user image on an editing screen. One button slides in a license sub-screen as a child
 * fragment, and another opens a web help page. The user snippet and image come from the arguments
 * built by newInstance, but a saved image takes precedence on recreation. Glide loads the image on
 * every resume, and also on each local image-created broadcast while the fragment is started,
 * until one load succeeds for the current view. Image changes reported by the child screen are
 * stored here and passed on to the listener field.
 */
package com.zendelix.showcase.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.framework.views.SelectionButton;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ProjectModuleX;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;

public class EditImageModuleFragment extends NavigationRequest
	implements ImageLicenseFragment.ImageChangeListener
{
	public enum ImageType
	{
		GALLERY,
		PRIMARY,
		PROFILE,
		BACKGROUND
	}

	private Image image;
	/**
	 * Receives the changes forwarded by onImageChanged; while it is null those changes are dropped
	 * entirely, including the update of image.
	 */
	@BaseFragment.ChildListener
	private ImageLicenseFragment.ImageChangeListener listener;
	/**
	 * Set true only by Glide's success callback and reset on every view creation; loadImage does
	 * nothing while it is true.
	 */
	private boolean imageLoaded;
	private ImageView imageView;
	private UserSnippet userSnippet;
	private BroadcastReceiver imageReceiver;

	/**
	 * Both values must be non-null, because onCreate throws when the snippet or image cannot be
	 * read back from these arguments.
	 */
	public static EditImageModuleFragment newInstance(@NonNull UserSnippet userSnippet,
		@NonNull String title, @NonNull Image image)
	{
		final Bundle arguments = new Bundle();
		BundleUtils.put(arguments, "ooi_snippet", (OoiSnippet) userSnippet);
		arguments.putString("module_title", title);
		BundleUtils.put(arguments, "image", image);

		final EditImageModuleFragment fragment = new EditImageModuleFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		userSnippet = (UserSnippet) BundleUtils.getOoiSnippet(getArguments(), "ooi_snippet");
		// Saved state wins over the arguments, so an image replaced through onImageChanged
		// survives recreation instead of reverting to the one passed to newInstance.
		if (savedInstanceState != null) {
			image = BundleUtils.getImage(savedInstanceState, "image");
		} else {
			image = BundleUtils.getImage(getArguments(), "image");
		}

		if (userSnippet == null || image == null) {
			throw new IllegalStateException(
				"Cannot be started without user and image parameter");
		}

		// Created once per fragment instance and registered only between onStart and onStop, so
		// broadcasts trigger reloads only while the fragment is started.
		imageReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if ("com.zendelix.sdk.api.sync.ACTION_IMAGE_CREATED".equals(intent.getAction())) {
					loadImage();
				}
			}
		};
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		final LayoutHolder holder =
			LayoutHolder.inflate(R.layout.fragment_edit_image_module, inflater, container);

		setToolbar((Toolbar) holder.findViewById(R.id.toolbar));

		imageView = (ImageView) holder.findViewById(com.zendelix.skyline.R.id.image);
		// A freshly inflated ImageView is empty, so the flag is cleared; without this a view
		// recreated after returning from the back stack would never be loaded again.
		imageLoaded = false;

		DeviceUtils.applyDefaultStyle(imageView);

		final SelectionButton editImageButton = (SelectionButton) holder.findViewById(R.id.edit_button);
		final SelectionButton tipsButton = (SelectionButton) holder.findViewById(R.id.tips_button);

		editImageButton.setOnClickListener(
			this::showLicenseInformation);
		tipsButton.setOnClickListener(
			this::showImageHandlingHelp);

		View root = holder.getRootView();
		setupContentView(root);
		return root;
	}

	private void showLicenseInformation(View view)
	{
		final ImageLicenseFragment imageLicenseFragment = ImageLicenseFragment.newInstance(userSnippet,
			getString(R.string.license_information), image);
		imageLicenseFragment.setEnterTransition(
			TransitionUtils.createSlideTransition(requireContext(), Gravity.END));

		// When canExecuteTransaction returns false the tap is ignored and no sub-screen is shown.
		if (FragmentTransactionKt.canExecuteTransaction(this)) {
			// The replacement goes on the child back stack so Back removes the license screen and
			// returns to this one.
			getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container_sub_module, imageLicenseFragment)
				.addToBackStack(null)
				.commit();
		}
	}

	private void showImageHandlingHelp(View view)
	{
		getNavigationDelegate().navigate(
			ModuleFragment.createWebViewModule(
				new OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.IMAGE_HANDLING)),
			null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Restored in onCreate, which keeps any image set through onImageChanged.
		BundleUtils.put(outState, "image", image);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		LocalBroadcastManager.getInstance(requireContext())
			.registerReceiver(imageReceiver,
				new IntentFilter("com.zendelix.sdk.api.sync.ACTION_IMAGE_CREATED"));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume but is a no-op once a load for the current view has succeeded.
		loadImage();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(imageReceiver);
	}

	private void loadImage()
	{
		if (!imageLoaded) {
			// Profile images fall back to the default profile picture; gallery, primary and
			// background images fall back to the default background, both while loading and on
			// error.
			int placeholderImageResourceId = image.hasRelation(ImageSnippet.Relation.IS_PROFILE) ?
				R.drawable.user_profile_image_default : R.drawable.user_profile_background_default;

			OAGlide.with(this)
				.load(OAImage.builder(image)
					.build())
				.priority(Priority.LOW)
				.placeholder(placeholderImageResourceId)
				.error(placeholderImageResourceId)
				.listener(new RequestListener<Drawable>()
				{
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model,
						Target<Drawable> target, boolean isFirstResource)
					{
						// Leaving the flag false lets the next resume or image-created broadcast
						// retry; returning false lets Glide still show the error drawable.
						imageLoaded = false;
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model,
						Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
					{
						// Returning false lets Glide place the drawable into imageView as usual.
						imageLoaded = true;
						return false;
					}
				})
				.into(imageView);
		}
	}

	@Override
	public void onImageChanged(Image image)
	{
		if (listener == null) {
			return;
		}

		// Stored before forwarding so the next license screen and onSaveInstanceState use the new
		// image.
		this.image = image;

		listener.onImageChanged(image);
	}
}
