/*
 * Detail-page module that shows one image: an organization's logo or the first badge image of a
 * challenge. bind stores the Glide request manager in a field and passes this view to ooi.apply.
 * Only the Organization and Challenge handle overloads have bodies; they read the image id. Logos
 * go through bindOoi to loadLogo, where logoLoaded limits each view instance to one logo load,
 * while badges load through loadChallengeBadge without that guard. The view stays GONE until one
 * of these loads starts.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.framework.animation.TransitionUtils;

public class OoiLogoImageView extends ConstraintLayout
	implements OoiDetailedAction, OoiDetailedHandler, OoiDetailedModule {

	//region Members

	@Nullable
	private GlideRequests glideRequests;
	/**
	 * Set by the first accepted loadLogo call and never reset, so later logo requests on this
	 * instance are ignored.
	 */
	private boolean logoLoaded;
	@Nullable
	private ImageView logoImage;

	//endregion

	//region Create

	public OoiLogoImageView(@NonNull Context context, @NonNull AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	//endregion

	//region Private

	private void init(@NonNull Context context, @NonNull AttributeSet attrs) {
		// The inflated layout's children become children of this ConstraintLayout, so the lookup
		// below finds the image.
		inflate(context, R.layout.view_logo_image, this);
		logoImage = findViewById(R.id.ooi_logo_image_image);
		// Starts hidden, so objects without a logo or badge take no space.
		setVisibility(View.GONE);
		logoLoaded = false;
	}

	private void loadChallengeBadge(@NonNull String id) {
		setVisibility(View.VISIBLE);

		// Reads the glideRequests field, so bind must have stored it first. The badge is cropped
		// to a circle, shows the default badge drawable while loading, and gets LOW priority
		// relative to other Glide requests.
		glideRequests
			.load(OAImage.builder(id)
				.build())
			.placeholder(R.drawable.ic_badge_default)
			.circleCrop()
			.priority(Priority.LOW)
			.into(logoImage);
	}

	//endregion

	//region OoiDetailedHandler

	@Override
	public void bindOoi(@NonNull GlideRequests requests, @NonNull String ooiId, @Nullable String ooiTitle,
		@NonNull OoiType ooiType, @Nullable String imageId, @Nullable ApiLocation location) {
		// Only an organization shows its logo, and only the first load counts (loadLogo checks both).
		if (imageId != null) {
			loadLogo(requests, ooiId, ooiTitle, ooiType, imageId, location);
		}
	}

	//endregion

	//region OoiDetailedModule

	@Override
	public void setListener(@NonNull ActionListener listener) {
		/* We don't need no action */
	}

	//endregion

	//region OoiDetailedModule bind

	@Override
	public void bind(OAX oa, GlideRequests requests, FormatterFactory formatterFactory,
		@NonNull OoiDetailed ooi) {
		// Stored before apply because handle(Organization) and loadChallengeBadge read this field
		// rather than a parameter.
		glideRequests = requests;
		ooi.apply(this);
	}

	@Override
	public void handle(@NonNull Organization organization) {
		String imageId = null;

		// An organization without a primary image, or whose image has no id, leaves the view
		// hidden.
		if (organization.getPrimaryImage() != null) {
			imageId = organization.getPrimaryImage().getId();
		}
		if (imageId != null) {
			bindOoi(glideRequests, organization.getId(), organization.getTitle(), organization.getType(), imageId, organization.getPoint());
		}
	}

	@Override
	public void handle(@NonNull AccessibilityReport accessibilityReport) {
	}

	@Override
	public void handle(@NonNull AvalancheReport avalancheReport) {
	}

	@Override
	public void handle(@NonNull Basket basket) {
	}

	@Override
	public void handle(@NonNull Challenge challenge) {
		// Only the first image of the first profile badge is used; a null or empty list at either
		// level skips the load.
		if (challenge.getProfileBadges() != null && !challenge.getProfileBadges().isEmpty()
			&& challenge.getProfileBadges().get(0).getImages() != null
			&& !challenge.getProfileBadges().get(0).getImages().isEmpty()) {

			String id = challenge.getProfileBadges().get(0).getImages().get(0).getId();

			if (id != null) {
				loadChallengeBadge(id);
			}
		}
	}

	@Override
	public void handle(@NonNull Comment comment) {
	}

	@Override
	public void handle(@NonNull Condition condition) {
	}

	@Override
	public void handle(@NonNull CustomPage customPage) {
	}

	@Override
	public void handle(@NonNull Document document) {
	}

	@Override
	public void handle(@NonNull Event event) {
	}

	@Override
	public void handle(@NonNull Facility facility) {
	}

	@Override
	public void handle(@NonNull Gastronomy gastronomy) {
	}

	@Override
	public void handle(@NonNull Guide guide) {
	}

	@Override
	public void handle(@NonNull Hut hut) {
	}

	@Override
	public void handle(@NonNull Image image) {
	}

	@Override
	public void handle(@NonNull KnowledgePage knowledgePage) {
	}

	@Override
	public void handle(@NonNull LandingPage landingPage) {
	}

	@Override
	public void handle(@NonNull Literature literature) {
	}

	@Override
	public void handle(@NonNull Lodging lodging) {
	}

	@Override
	public void handle(@NonNull Offer offer) {
	}

	@Override
	public void handle(@NonNull Poi poi) {
	}

	@Override
	public void handle(@NonNull Region region) {
	}

	@Override
	public void handle(@NonNull SkiResort skiResort) {
	}

	@Override
	public void handle(@NonNull Story story) {
	}

	@Override
	public void handle(@NonNull Task task) {
	}

	@Override
	public void handle(@NonNull Tour tour) {
	}

	@Override
	public void handle(@NonNull Track track) {
	}

	@Override
	public void handle(@NonNull User user) {
	}

	@Override
	public void handle(@NonNull Webcam webcam) {
	}

	public void loadLogo(GlideRequests glideRequests, @Nullable String locationName,
		@Nullable String locationTitle,
		@NonNull OoiType ooiType, @NonNull String logoId, @Nullable ApiLocation location) {

		// Non-organization types and every call after the first are ignored. For example, binding
		// one organization and then another keeps the first logo.
		if (ooiType == OoiType.ORGANIZATION && !logoLoaded) {
			logoLoaded = true;

			setVisibility(View.VISIBLE);

			// Sets a transition name derived from the logo id, used to pair this image in
			// shared-element transitions.
			ViewCompat.setTransitionName(logoImage, TransitionUtils.buildImageKey(null, logoId));

			// ARGB_8888 decoding keeps the logo's alpha channel. The request is sized through
			// maintainAspectWidth with the organization_logo_image_size dimension, SIZE_ORIGINAL
			// keeps Glide from resizing the result to the view, and a cross-fade replaces the
			// empty image.
			glideRequests
				.load(OAImage.builder(logoId)
					.alpha(true)
					.maintainAspectWidth(
						getContext().getResources().getDimensionPixelSize(R.dimen.organization_logo_image_size))
					.build())
				.priority(Priority.LOW)
				.format(DecodeFormat.PREFER_ARGB_8888)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into(logoImage);
		}
	}

	//endregion
}
