/*
 * Fragment that shows an optional header title and subtitle above a horizontal, snapping strip of
 * images, all read from its arguments. Each item loads its image using the portrait flag from the
 * arguments, gets a transition name built from the image, and shows a video icon when the image
 * has a YouTube id. Taps go to a listener that receives the fragment, the full list and the tapped
 * image. The static showImageDetail can handle that tap: it opens YouTube or an
 * ImageViewerFragment, and asks the slider for the tapped image's view by id to use as the shared
 * element. The strip is hidden when there are no images.
 */
package com.zendelix.showcase.content.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.showcase.framework.animation.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageSliderFragment extends BaseFragment
        implements TransitionUtils.SharedElementProvider
{

    /**
     * Receives the slider itself so that the handler can later call loadSharedElements on it, as
     * showImageDetail does.
     */
    public interface OnSliderImageClickListener
    {
        void onImageClick(ImageSliderFragment imageSliderFragment, List<Image> images, Image image);
    }

    private RecyclerView recyclerView;
    private SliderAdapter adapter;

    /**
     * Read only when an item is clicked; while it is null, clicks do nothing.
     */
    @BaseFragment.ChildListener private OnSliderImageClickListener listener;

    public static ImageSliderFragment newInstance(
            boolean portraitImage,
            String headerTitle,
            String headerSubTitle,
            @Nullable List<Image> images)
    {
        // An alignment of -1 is not one of the constants onCreateView applies, so the header keeps
        // the alignment from its layout.
        return newInstance(portraitImage, headerTitle, headerSubTitle, images, -1);
    }

    public static ImageSliderFragment newInstance(
            boolean portraitImage,
            String headerTitle,
            String headerSubTitle,
            @Nullable List<Image> images,
            int textAlignment)
    {
        // Images are stored only when the list is non-empty, so an empty list and null end up the
        // same: no "images" key in the bundle.
        Bundle args = new Bundle();
        args.putBoolean("keep_portrait_images", portraitImage);
        args.putString("header_title", headerTitle);
        args.putString("header_subtitle", headerSubTitle);
        args.putInt("text_alignment", textAlignment);
        if (images != null && !images.isEmpty()) {
            BundleUtils.put(args, "images", images);
        }

        ImageSliderFragment fragment = new ImageSliderFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_image_slider, inflater, container);

        ViewGroup headerLayout = holder.findView(R.id.header_layout);
        TextView headerTitle = holder.findView(R.id.header_text_title);
        TextView headerSubTitle = holder.findView(R.id.header_text_subtitle);
        // The header button is hidden in every case.
        holder.findView(R.id.header_button).setVisibility(View.GONE);

        // These defaults stay in effect when the fragment has no arguments: no header text,
        // default alignment and no images.
        boolean portraitImage = false;
        int textAlignment = -1;
        String title = null;
        String subTitle = null;
        List<Image> images = null;
        if (getArguments() != null) {
            portraitImage = getArguments().getBoolean("keep_portrait_images", false);
            textAlignment = getArguments().getInt("text_alignment", -1);
            title = getArguments().getString("header_title");
            subTitle = getArguments().getString("header_subtitle");
            images = BundleUtils.getImages(getArguments(), "images");
        }

        TextViewUtils.setTextOrHide(headerTitle, title);
        TextViewUtils.setTextOrHide(headerSubTitle, subTitle);

        // Only these five alignment constants are applied. The default -1, or any other value,
        // leaves the alignment set in the layout untouched.
        if (textAlignment == View.TEXT_ALIGNMENT_CENTER || textAlignment == View.TEXT_ALIGNMENT_TEXT_START ||
                textAlignment == View.TEXT_ALIGNMENT_VIEW_START || textAlignment == View.TEXT_ALIGNMENT_TEXT_END ||
                textAlignment == View.TEXT_ALIGNMENT_VIEW_END) {
            headerTitle.setTextAlignment(textAlignment);
            headerSubTitle.setTextAlignment(textAlignment);
        }

        // Both setTextOrHide calls have run by this point; if both text views ended up GONE, the
        // whole header collapses with them.
        if ((headerTitle.getVisibility() == View.GONE) && (headerSubTitle.getVisibility() == View.GONE)) {
            headerLayout.setVisibility(View.GONE);
        }

        recyclerView = holder.findView(com.zendelix.skyline.R.id.recycler_view);

        // With null or empty images the list is hidden and the adapter stays null, and
        // loadSharedElements checks for that.
        if (images != null && !images.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new SliderAdapter(
                    OAGlide.with(this),
                    images,
                    portraitImage);
            recyclerView.setAdapter(adapter);
            // The snap helper settles the horizontal scroll on the item nearest the centre.
            new LinearSnapHelper().attachToRecyclerView(recyclerView);
        }
        else {
            recyclerView.setVisibility(View.GONE);
        }

        return holder.getRoot();
    }

    /**
     * Expects exactly one String parameter, the image id. It returns at most one pair, and only
     * when that image's cell is currently laid out; every other case returns an empty list.
     */
    @Override
    public List<androidx.core.util.Pair<View, String>> loadSharedElements(Object... requestParams)
    {
        List<androidx.core.util.Pair<View, String>> shareElements = new ArrayList<>();

        if ((recyclerView == null) || (adapter == null) || !(requestParams != null && requestParams.length == 1 && requestParams[0] instanceof String)) {
            return shareElements;
        }

        String imageId = (String) requestParams[0];
        // indexOfId gives -1 when the id is not in the adapter's list, and an empty result
        // follows.
        int imagePosition = adapter.indexOfId(imageId);
        if (imagePosition == -1) {
            return shareElements;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return shareElements;
        }

        // A position that has scrolled off screen has no view, so no shared element is offered for
        // it.
        View child = layoutManager.findViewByPosition(imagePosition);
        if (child == null) {
            return shareElements;
        }

        View coverImage = child.findViewById(com.zendelix.skyline.R.id.image);
        if (coverImage == null) {
            return shareElements;
        }
        String transitionName = ViewCompat.getTransitionName(coverImage);
        if (transitionName != null) {
            shareElements.add(androidx.core.util.Pair.create(coverImage, transitionName));
        }

        return shareElements;
    }

    private static class SliderViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView image, videoIcon;

        SliderViewHolder(FrameLayout itemView)
        {
            super(itemView);

            image = itemView.findViewById(com.zendelix.skyline.R.id.image);
            DeviceUtils.adjustImageView(image);
            videoIcon = itemView.findViewById(R.id.video_icon);
        }
    }

    private class SliderAdapter extends RecyclerView.Adapter<SliderViewHolder>
    {
        /**
         * Passed to the image loader on every bind, together with the image.
         */
        private final boolean keepPortrait;
        private final List<Image> images;
        /**
         * Assigned once in the constructor and used for every bind in this adapter.
         */
        private GlideRequests glideRequests;

        SliderAdapter(GlideRequests glideRequests, List<Image> images, boolean keepPortrait)
        {
            this.glideRequests = glideRequests;
            this.images = CollectionUtils.safeCopy(images);
            this.keepPortrait = keepPortrait;
        }

        @Override
        public SliderViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            FrameLayout imageView = (FrameLayout) inflater.inflate(R.layout.fragment_image_slider_item,
                    parent,
                    false);
            return new SliderViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(SliderViewHolder holder, int position)
        {
            ImageView imageView = holder.image;

            final Image image = images.get(position);
            // This uses the buildImageKey overload that takes the whole image; loadSharedElements
            // simply reads back whatever name is set here.
            ViewCompat.setTransitionName(imageView, TransitionUtils.buildImageKey(null, image));
            ImageLoader.loadListImageFor(imageView.getContext(), glideRequests, null, null, image, keepPortrait)
                    .into(imageView);

            // The listener field is read when the click happens, not at bind time, so a listener
            // assigned after binding still gets the call.
            holder.itemView.setOnClickListener(v -> onImageClicked(image, v));

            String youtubeId = image.getVideoInfo() != null ? image.getVideoInfo().getYoutubeId() : null;
            if (youtubeId != null) {
                holder.videoIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.videoIcon.setVisibility(View.GONE);
            }
        }

        private void onImageClicked(Image image, View v)
        {
            if (listener != null) {
                // The adapter's own list is passed, so its order matches the displayed positions
                // that showImageDetail later looks up with indexOf.
                listener.onImageClick(ImageSliderFragment.this, images, image);
            }
        }

        @Override
        public int getItemCount()
        {
            return images.size();
        }

        /**
         * Linear scan that returns the first index whose id equals imageId. It calls equals on
         * each image's id, so an image with a null id throws here.
         */
        private int indexOfId(String imageId)
        {
            for (int i = 0; i < images.size(); i++) {
                Image image = images.get(i);
                if (image.getId().equals(imageId)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Meant as a handler for the slider's click callback. The image is expected to be in images;
     * otherwise indexOf yields -1 as the viewer's start position.
     */
    public static void showImageDetail(
            BaseFragment fragment,
            ImageSliderFragment sliderFragment,
            List<Image> images,
            Image image)
    {
        String youtubeId = (image.getVideoInfo() != null) ? image.getVideoInfo().getYoutubeId() : null;
        if (youtubeId != null) {
            fragment.startActivity(IntentFactory.createYoutubeIntent(youtubeId));
        }
        else {
            final ImageViewerFragment imageViewer = ImageViewerFragment.newInstance(images, images.indexOf(image));
            // The image id is passed as the single String parameter that the slider's
            // loadSharedElements requires.
            fragment.navigator().showFragment(imageViewer, sliderFragment.loadSharedElements(image.getId()));
        }
    }

}
