/*
 * Fragment that shows the images from its arguments as a grid. onCreate sets up the shared-element
 * and enter transitions and builds the adapter from the argument bundle, throwing when there are
 * no arguments. onCreateView works out the column count and cell size from the screen width and
 * hands them to the adapter, which only shows items after that. A tap opens a YouTube intent when
 * the image has a YouTube id. Otherwise it shows an ImageViewerFragment at the tapped position,
 * passing the image views of the visible cells as shared elements.
 */
package com.zendelix.showcase.content.gallery;

import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.animation.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a gallery for the passed {@link Image}s by displaying a grid of small
 * previews of the images.
 */
public class ImageGalleryFragment extends NavigationRequest
        implements ImageGalleryAdapter.OnItemClickListener, TransitionUtils.SharedElementProvider
{

    /**
     * Null until onCreateView runs, a case that loadSharedElements checks before using it.
     */
    private RecyclerView recyclerView;
    /**
     * Created in onCreate, so it survives view recreation; each onCreateView call sets its cell
     * size again.
     */
    private ImageGalleryAdapter adapter;

    /**
     * Uses the default gallery title.
     */
    public static ImageGalleryFragment newInstance(List<Image> images)
    {
        // A null title makes the other overload store the gallery string resource id instead of a
        // text title.
        return newInstance(images, null);
    }

    /**
     * @param title If not {@code null} use this as title otherwise the default gallery
     *              title is used.
     */
    public static ImageGalleryFragment newInstance(List<Image> images, @Nullable String title)
    {
        // Exactly one title key is written: the text title when one is given, otherwise the
        // resource id. The images go under "images", which onCreate and onItemClick read back.
        Bundle args = new Bundle();
        BundleUtils.put(args, "images", images);
        if (title != null) {
            args.putString("module_title", title);
        }
        else {
            args.putInt("module_title_id", R.string.gallery);
        }

        ImageGalleryFragment imageGalleryFragment = new ImageGalleryFragment();
        imageGalleryFragment.setArguments(args);

        return imageGalleryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same set is used for enter and return, so the image animates its bounds and
        // transform together over 250 ms in both directions.
        TransitionSet transitionSet = new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .setDuration(250);
        setSharedElementEnterTransition(transitionSet);
        setSharedElementReturnTransition(transitionSet);

        // addTarget limits the fade and slide to the grid list view, so the toolbar takes no part
        // in this enter animation.
        TransitionSet enterFromLeftTransition = new TransitionSet()
                .addTransition(new Fade())
                .addTransition(TransitionUtils.createSlideTransition(requireContext(), Gravity.END))
                .addTarget(R.id.image_gallery_list);
        setEnterTransition(enterFromLeftTransition);

        if (getArguments() == null) {
            throw new RuntimeException("Can't be started without arguments");
        }
        // The adapter keeps its own copy of the list read from the arguments, in the same order as
        // the bundle.
        adapter = new ImageGalleryAdapter(this, BundleUtils.getImages(getArguments(), "images"));
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_image_gallery, inflater, container);

        Toolbar toolbar = holder.findView(R.id.toolbar);
        setupToolbar(toolbar);

        recyclerView = holder.findView(R.id.image_gallery_list);

        // Worked example with entireWidth 300 px, a 12 px margin and a 1440 px screen:
        // availableWidth is 1416, and 1416 / 324 gives 4 columns. Each cell is then 1416 / 4 - 24
        // = 330 px wide, and its height is round(330 / 1.7777778) = 186 px.
        int entireWidth = getResources().getDimensionPixelSize(R.dimen.snippet_mode_list_large_image_width_max);
        int marginOutside = DisplayUtils.dpToPxInt(requireContext(), 4f);
        int totalWidth = getResources().getDisplayMetrics().widthPixels;

        int availableWidth = totalWidth - 2 * marginOutside;
        // Both operands are ints, so the division truncates before Math.floor sees it. Math.max
        // keeps one column when the screen is narrower than a single cell plus its margins.
        int viewsInLineCount = Math.max(1, (int) Math.floor(availableWidth / (entireWidth + 2 * marginOutside)));
        // The cell's own margins are taken off both sides, so the cells plus their margins fill
        // each column exactly.
        int width = (availableWidth / viewsInLineCount) - (2 * marginOutside);
        int height = Math.round(width / 1.7777778f);

        // Until this call the adapter reports no items; this is what makes the grid fill.
        adapter.updateItemSize(width, height, marginOutside);

        // The padding matches the outer margin that was subtracted twice from the total width when
        // computing availableWidth.
        recyclerView.setPadding(marginOutside, marginOutside, marginOutside, marginOutside);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), viewsInLineCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        attachView(recyclerView);

        return holder.getRoot();
    }

    /**
     * YouTube images leave the app through an intent. Any other image opens the viewer with the
     * full list read again from the arguments. The adapter position indexes into that list, which
     * holds the same images in the same order the adapter was built with.
     */
    @Override
    public void onItemClick(Image image, int adapterPosition)
    {
        @Nullable String YouTubeId = (image.getVideoInfo() != null) ? image.getVideoInfo().getYoutubeId() : null;

        if (YouTubeId != null) {
            startActivity(IntentFactory.createYoutubeIntent(YouTubeId));
        }
        else {
            if (getArguments() == null) {
                // With the arguments gone there is no list to hand to the viewer, so the tap is
                // ignored.
                return;
            }
            ImageViewerFragment viewerFragment = ImageViewerFragment.newInstance(
                    BundleUtils.getImages(getArguments(), "images"),
                    adapterPosition);
            // Called with no parameters, so every visible cell's image view is offered as a shared
            // element.
            navigator().showFragment(viewerFragment, loadSharedElements());
        }
    }

    /**
     * requestParams is ignored here. Every visible position from first to last is checked, and any
     * position without a laid-out view, an image view or a transition name is skipped, so the list
     * can come back empty.
     */
    @Override
    public List<androidx.core.util.Pair<View, String>> loadSharedElements(Object... requestParams)
    {
        List<androidx.core.util.Pair<View, String>> shareElements = new ArrayList<>();
        if (recyclerView != null) {
            // The cast relies on onCreateView having installed a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            for (int i = firstVisiblePosition; i <= lastVisiblePosition; ++i) {
                View child = layoutManager.findViewByPosition(i);
                if (child == null) {
                    continue;
                }
                View coverImage = child.findViewById(com.zendelix.skyline.R.id.image);
                if (coverImage == null) {
                    continue;
                }
                String transitionName = ViewCompat.getTransitionName(coverImage);
                if (transitionName != null) {
                    shareElements.add(androidx.core.util.Pair.create(coverImage, transitionName));
                }
            }
        }
        return shareElements;
    }
}
