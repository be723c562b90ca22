/*
 * Base for the content area of a comment row. It shows up to three preview images with a count
 * label, offers the visible ones as shared transition elements, and reports taps as slot indices.
 * The constructor binds the image views from the parent and wires their clicks. renderDetailed
 * creates a fresh Labels in session, fills the images and then calls ooi.apply(this), which
 * reaches one of the handle overloads. Every handle overload here is empty, so a subclass
 * overrides only the type it displays and can use session while doing so.
 */
package com.zendelix.showcase.content.comment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.format.FormattedText;
import com.zendelix.format.NumberFormat;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.formatting.Labels;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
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
import com.zendelix.showcase.content.OoiDetailedRenderer;
import com.zendelix.showcase.content.comment.CommentListItemView.ImageClickListener;
import com.zendelix.showcase.content.gallery.ImageLoader;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.animation.TransitionUtils.SharedElementProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class DetailedContentBase implements OoiDetailedAction, OoiDetailedRenderer, SharedElementProvider {

    /**
     * Replaced on every render; subclasses read it inside their handle methods.
     */
    @Nullable // set after first render, can be null if never rendered
    Labels session;

    private final ImageView imageOne;
    private final ImageView imageTwo;
    private final ImageView imageThree;
    private final TextView imageCountView;
    private final ViewGroup imageContainer;

    @Nullable
    private ImageClickListener imageClickListener;

    /**
     * The parent must contain the three image views, because click listeners are attached to them
     * here without a null check. The container and the count view are only checked for null later,
     * during rendering.
     */
    public DetailedContentBase(@NonNull ViewGroup parent) {
        imageContainer = parent.findViewById(R.id.layout_images);
        imageOne = parent.findViewById(R.id.image_one);
        imageTwo = parent.findViewById(R.id.image_two);
        imageThree = parent.findViewById(R.id.image_three);
        imageCountView = parent.findViewById(R.id.text_image_count);

        imageOne.setOnClickListener(this::onImageOneClick);
        imageTwo.setOnClickListener(this::onImageTwoClick);
        imageThree.setOnClickListener(this::onImageThreeClick);
    }

    //region OnClick

    private void onImageOneClick(@NonNull View view) {
        // Slot indices are fixed (0, 1, 2), whatever number of images the object has.
        if (imageClickListener != null) {
            imageClickListener.onImageClick(0);
        }
    }

    private void onImageTwoClick(@NonNull View view) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(1);
        }
    }

    private void onImageThreeClick(@NonNull View view) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(2);
        }
    }

    //endregion

    //region Event Setter

    public void setImageClickListener(@Nullable ImageClickListener listener) {
        imageClickListener = listener;
    }

    //endregion

    //region Render

    @Override
    public void renderDetailed(@NonNull OAX oax, @NonNull GlideRequests glide, @NonNull FormatterFactory formatterFactory, @NonNull OoiDetailed ooi) {
        // A new Labels object is created per render, from the factory passed in, before any
        // subclass handler runs.
        session = formatterFactory.createLabels();

        // If any image view is missing, the image section is skipped, but ooi.apply still runs
        // below.
        if (imageContainer != null && imageOne != null && imageTwo != null && imageThree != null && imageCountView != null) {
            // An object without images hides the container and all three slots.
            if (ooi.getImages().isEmpty()) {
                imageContainer.setVisibility(View.GONE);
                imageOne.setVisibility(View.GONE);
                imageTwo.setVisibility(View.GONE);
                imageThree.setVisibility(View.GONE);
            } else {
                imageContainer.setVisibility(View.VISIBLE);

                imageOne.setVisibility(View.VISIBLE);
                Image sharedImageOne = ooi.getImages().get(0);
                // The transition key comes only from the image, so the same image gets the same
                // key in any row.
                ViewCompat.setTransitionName(imageOne, TransitionUtils.buildImageKey(null, sharedImageOne));
                ImageLoader.loadListImage(imageOne.getContext(), glide, null, null, sharedImageOne)
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .error(R.drawable.ic_image_snippet_fg_48dp)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageOne);

                // The second slot is filled only when there are at least two images, and the third
                // only when there are at least three; otherwise they are removed so a recycled row
                // shows no stale picture.
                if (ooi.getImages().size() > 1) {
                    imageTwo.setVisibility(View.VISIBLE);
                    Image sharedImageTwo = ooi.getImages().get(1);
                    ViewCompat.setTransitionName(imageTwo, TransitionUtils.buildImageKey(null, sharedImageTwo));
                    ImageLoader.loadListImage(imageTwo.getContext(), glide, null, null, sharedImageTwo)
                            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                            .error(R.drawable.ic_image_snippet_fg_48dp)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageTwo);
                } else {
                    imageTwo.setVisibility(View.GONE);
                }

                if (ooi.getImages().size() > 2) {
                    imageThree.setVisibility(View.VISIBLE);
                    Image sharedImageThree = ooi.getImages().get(2);
                    ViewCompat.setTransitionName(imageThree, TransitionUtils.buildImageKey(null, sharedImageThree));
                    ImageLoader.loadListImage(imageThree.getContext(), glide, null, null, sharedImageThree)
                            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                            .error(R.drawable.ic_image_snippet_fg_48dp)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(imageThree);
                } else {
                    imageThree.setVisibility(View.GONE);
                }

                // The count label appears only above three images, with the value size minus 2.
                // For example, 5 images show three previews and the value 3.
                if (ooi.getImages().size() > 3) {
                    imageCountView.setVisibility(View.VISIBLE);
                    imageCountView.setText(
                            FormattedText.ofResource(imageCountView.getContext(), R.string.count_plus)
                                    .withValue(NumberFormat.wholeNumber().format(Locale.getDefault(), ooi.getImages().size() - 2))
                                    .getText());
                } else {
                    imageCountView.setVisibility(View.GONE);
                }
            }
        }

        // Dispatch happens last, after session and the images are set, so a subclass handler can
        // rely on both.
        ooi.apply(this);
    }

    @NonNull
    @Override
    public List<Pair<View, String>> loadSharedElements(Object... args) {
        // Only visible slots with a transition name are returned, in slot order, so slots hidden
        // for this object are never offered for a transition.
        List<Pair<View, String>> result = new ArrayList<>();

        String imageOneKey = imageOne != null && imageOne.getVisibility() == View.VISIBLE
                ? ViewCompat.getTransitionName(imageOne)
                : null;
        if (imageOneKey != null) {
            result.add(new Pair<>(imageOne, imageOneKey));
        }

        String imageTwoKey = imageTwo != null && imageTwo.getVisibility() == View.VISIBLE
                ? ViewCompat.getTransitionName(imageTwo)
                : null;
        if (imageTwoKey != null) {
            result.add(new Pair<>(imageTwo, imageTwoKey));
        }

        String imageThreeKey = imageThree != null && imageThree.getVisibility() == View.VISIBLE
                ? ViewCompat.getTransitionName(imageThree)
                : null;
        if (imageThreeKey != null) {
            result.add(new Pair<>(imageThree, imageThreeKey));
        }

        return result;
    }

    //endregion

    //region implements OoiDetailedAction

    @Override
    public void handle(@NonNull Tour tour) {
        // intentionally empty
    }

    /**
     * Like every handle overload in this class, this one does nothing, so objects of this type
     * show only their preview images.
     */
    @Override
    public void handle(@NonNull Track track) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Event event) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Hut hut) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Image image) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Organization organization) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Poi poi) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Region region) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull SkiResort skiResort) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull User user) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Webcam webcam) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Guide guide) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull KnowledgePage knowledgePage) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Literature literature) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Lodging lodging) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Offer offer) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Basket basket) {
        // intentionally empty
    }

    /**
     * CommentContentView overrides this and calls it first through super.
     */
    @Override
    public void handle(@NonNull Comment comment) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Task task) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Condition condition) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Challenge challenge) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull CustomPage customPage) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull LandingPage landingPage) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Document document) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Story story) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull Facility facility) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull AvalancheReport avalancheReport) {
        // intentionally empty
    }

    @Override
    public void handle(@NonNull AccessibilityReport accessibilityReport) {
        // intentionally empty
    }

    /**
     * Last of the empty overloads; a new type added to OoiDetailedAction also needs an overload
     * here, or every subclass must implement it.
     */
    @Override
    public void handle(@NonNull Gastronomy gastronomy) {
        // intentionally empty
    }

    //endregion
}
