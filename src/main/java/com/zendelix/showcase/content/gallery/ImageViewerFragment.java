/*
 * Shows a list of images full-screen in a ViewPager, with a page counter, title, photo credit and
 * an optional audio guide. newInstance copies snippets into Image objects and stores them in the
 * arguments with a clamped start index. onCreate builds the adapter before onCreateView attaches
 * it, and in right-to-left layouts it reverses the list and mirrors the index. Taps toggle the
 * toolbar and overlays by animating translations, which are kept in fields and saved state. Page
 * changes refresh the texts and audio, and audio selections scroll the pager back through
 * indexOfImageId.
 */
package com.zendelix.showcase.content.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.zendelix.format.FormattedText;
import com.zendelix.format.NumberFormat;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.content.audioguide.controller.AudioGuideController;
import com.zendelix.showcase.content.audioguide.controller.MediaSelectionListener;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.TextViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ImageViewerFragment extends NavigationRequest implements ViewPager.OnPageChangeListener, MediaSelectionListener {

    private ImagePagerAdapter adapter;
    private Toolbar toolbar;
    private ViewGroup metaLayout;
    private TextView titleView, authorView;
    private ViewPager viewPager;
    private ConstraintLayout audioGuideLayout;

    /**
     * A translation of 0 means the view is shown and a nonzero value means it is slid off screen.
     * currentIndex holds the adapter position, which is mirrored in right-to-left layouts.
     */
    private int toolbarTranslation, metaTranslation, audioTranslation;
    private int currentIndex;

    private AudioGuideController audioGuidePlayer;

    private boolean rightToLeft;

    public static <T extends ImageSnippet> ImageViewerFragment newInstance(final List<T> images) {
        return newInstance(images, 0);
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstance(final List<T> images, final int position) {
        Bundle arguments = new Bundle();
        List<Image> arrayList = new ArrayList<>();
        for (T image : images) {
            arrayList.add(new Image.Builder(image).build());
        }

        // Clamps to the list: position 5 with 3 images gives 2, and -1 gives 0. An empty list
        // yields -1.
        final int index = Math.min(Math.max(0, position), (images.size() - 1));
        BundleUtils.put(arguments, "images", arrayList).putInt("start_index", index);
        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rightToLeft = getResources().getBoolean(R.bool.is_right_to_left);

        // Both shared-element directions use 250 ms bounds and transform changes that run
        // together.
        TransitionSet transitionSet = new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .setDuration(250);
        setSharedElementEnterTransition(transitionSet);
        setSharedElementReturnTransition(transitionSet);

        if (getArguments() == null || !getArguments().containsKey("images")) {
            throw new RuntimeException("Can't be started without images parameter");
        }

        // The saved index is logical, like the one in the arguments, so both paths pass through
        // the right-to-left mirroring below. Restored translations keep hidden overlays hidden
        // after recreation.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("start_index");
            toolbarTranslation = savedInstanceState.getInt("translation_toolbar", 0);
            metaTranslation = savedInstanceState.getInt("translation_meta_layout", 0);
            audioTranslation = savedInstanceState.getInt("translation_audio_player_layout", 0);
        } else {
            currentIndex = getArguments().getInt("start_index", 0);
            toolbarTranslation = 0;
            metaTranslation = 0;
            audioTranslation = 0;
        }

        List<Image> arguments = BundleUtils.getImages(getArguments(),"images");

        // Handle images order based on layout direction.

        if (rightToLeft) {
            // Mirroring example: with 5 images, logical index 1 becomes adapter position 5 - 1 - 1
            // = 3.
            Collections.reverse(arguments);
            currentIndex = arguments.size() - 1 - currentIndex;
        }

        adapter = new ImagePagerAdapter(this, arguments);
        adapter.setTapListener((image, outside) -> {
            onImageClicked(image, outside); // a tap beside the image only toggles the overlays
        });
    }

    /**
     * YouTube opens only when the tap flag is false and the image carries a YouTube id; any other
     * tap toggles the overlays.
     */
    private void onImageClicked(Image image, boolean canDisplayVideo) {
        String youtubeId = null;
        if (image.getVideoInfo() != null) {
            youtubeId = image.getVideoInfo().getYoutubeId();
        }
        if (!canDisplayVideo && youtubeId != null) {
            startActivity(IntentFactory.createYoutubeIntent(youtubeId));
        } else {
            updateOverlays();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_image_fullscreen, inflater, container);

        toolbar = holder.findView(R.id.toolbar);
        // The saved offset is applied directly, without animation, so a restored fragment starts
        // in its previous overlay state.
        toolbar.setTranslationY(toolbarTranslation);
        toolbar.setNavigationOnClickListener(v -> {
            onNavigationClicked(v);
        });

        metaLayout = holder.findView(R.id.meta_layout);
        metaLayout.setTranslationY(metaTranslation);
        titleView = holder.findView(R.id.text_title);
        authorView = holder.findView(R.id.text_author);
        viewPager = holder.findView(R.id.view_pager);
        viewPager.setOffscreenPageLimit(1); // Keep one page on each side loaded
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex, false);
        viewPager.addOnPageChangeListener(this);
        // The listener is added after setCurrentItem, so the first page is never reported to it.
        // This one-shot layout callback binds the first page once views are measured, then removes
        // itself.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onPageSelected(currentIndex);
            }
        } );

        audioGuideLayout = holder.findView(R.id.audio_guide_content);
        setupAudioGuide();

        attachView(viewPager);

        return holder.getRoot();
    }

    private void onNavigationClicked(View v) {
        navigator().navigateBack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The logical index is saved, since in right-to-left mode it is mirrored again in
        // onCreate. currentIndex holds the adapter position.
        outState.putInt("start_index", rightToLeft ? adapter.getCount() - 1 - currentIndex : currentIndex);
        outState.putInt("translation_toolbar", toolbarTranslation);
        outState.putInt("translation_meta_layout", metaTranslation);
        outState.putInt("translation_audio_player_layout", audioTranslation);
        super.onSaveInstanceState(outState);
    }

    /**
     * To hide, the toolbar moves up by its own height, the meta layout moves down by its height,
     * and the audio layout moves down by both heights combined. For example, a 56 px toolbar gets
     * -56. To show, everything returns to 0.
     */
    private void updateOverlays() {
        if (!areOverlaysHidden()) {
            toolbarTranslation = -toolbar.getMeasuredHeight();
            metaTranslation = metaLayout.getMeasuredHeight();
            if (audioGuideLayout != null) {
                audioTranslation = metaTranslation + audioGuideLayout.getMeasuredHeight();
            }
        } else {
            toolbarTranslation = 0;
            metaTranslation = 0;
            if (audioGuideLayout != null) {
                audioTranslation = 0;
            }
        }

        toolbar.animate().translationY(toolbarTranslation).start();
        metaLayout.animate().translationY(metaTranslation).start();
        if (audioGuideLayout != null) {
            audioGuideLayout.animate().translationY(audioTranslation).start();
        }
    }

    private boolean areOverlaysHidden() {
        // Only the toolbar and meta offsets decide the state; the audio offset is not consulted.
        return !(toolbarTranslation == 0) || !(metaTranslation == 0);
    }

    /**
     * Collects the images whose audio info is valid, dropping repeats through List.contains, and
     * creates the controller only when at least one such image exists. Otherwise the audio layout
     * is hidden and audioGuidePlayer stays null.
     */
    private void setupAudioGuide() {
        if (getArguments() == null) {
            return;
        }

        List<Image> arguments = BundleUtils.getImages(getArguments(),"images");
        List<Image> audioImages = new ArrayList<>();
        // Check if audio guide information is available.
        boolean isAvailable = false;
        for (Image image : arguments) {
            // Take care of duplicates.
            boolean valid;
            if (image.getAudioInfo() != null) {
                valid = image.getAudioInfo().isValid();
            } else {
                valid = false;
            }

            if (valid && !audioImages.contains(image)) {
                audioImages.add(image);
                isAvailable = true;
            }
        }

        if (isAvailable) {

            // Prepare list of available audios.

            audioGuidePlayer = new AudioGuideController(requireContext(), audioGuideLayout,
                    AudioGuideController.PlayerType.LOCAL_ONLY, true);
            audioGuidePlayer.setLocalImages(audioImages);
            audioGuidePlayer.setListener(this);

            audioGuideLayout.setVisibility(View.VISIBLE);
            audioGuideLayout.setTranslationY(audioTranslation);
        } else {
            audioGuideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For right-to-left layouts the adapter position is turned into a logical one, which the
     * adapter, the counter and the description all use. With 5 images, adapter position 4 becomes
     * logical 0 and shows as "1" of 5. The image itself was fetched before the conversion, by
     * adapter position.
     */
    @Override
    public void onPageSelected(int position) {
        Image image = adapter.getImage(position);
        if (rightToLeft) {
            position = adapter.getCount() - position - 1;
        }

        adapter.setSelectedPosition(position);

        // Changing page brings hidden overlays back.
        if (areOverlaysHidden()) {
            updateOverlays();
        }
        // Mirrored back, so currentIndex keeps holding the adapter position.
        currentIndex = rightToLeft ? adapter.getCount() - position - 1 : position;

        titleView.setText(
                FormattedText.ofResource(requireContext(), R.string.rate_first_second)
                        .withFirst(NumberFormat.wholeNumber().format(Locale.getDefault(), position + 1))
                        .withSecond(NumberFormat.wholeNumber().format(Locale.getDefault(), adapter.getCount()))
                        .getText()
        );

        String title = null;
        if (image != null) {
            title = image.getTitle();
        }
        if (title != null && !title.isEmpty()) {
            titleView.append(": " + title);
        }

        String author = null;
        List<String> authorParts = new ArrayList<>();
        // Credit parts are the author name, the short license and the source name, in that order;
        // for example "A, CC BY, B" after joining.
        if (image.getMeta() != null && image.getMeta().getAuthor() != null) {
            authorParts.add(image.getMeta().getAuthor().getName());
        }
        if (image.getMeta() != null && image.getMeta().getLicense() != null
                && image.getMeta().getLicense().getShort() != null) {
            authorParts.add(image.getMeta().getLicense().getShort());
        }
        if (image.getMeta() != null && image.getMeta().getSource() != null) {
            authorParts.add(image.getMeta().getSource().getName());
        }

        if (authorParts.size() > 0) {
            author = TextUtils.join(", ", authorParts);
            // When setTextWithLinks reports false, the view becomes INVISIBLE rather than GONE, so
            // it keeps its layout space either way.
            if (TextViewUtils.setTextWithLinks(authorView,
                    FormattedText.ofResource(requireContext(), R.string.photo_credit).withValue(author).getText())) {
                authorView.setVisibility(View.VISIBLE);
            } else {
                authorView.setVisibility(View.INVISIBLE);
            }
        } else {
            authorView.setVisibility(View.INVISIBLE);
        }

        // The accessibility text is built from the same counter, title and credit. A title is
        // added whenever it is non-null, so an empty title adds only a space.
        String descriptionString = getContext().getString(R.string.image)
                + " " + FormattedText.ofResource(requireContext(), R.string.accessibility_x_outof_y)
                .withFirst(NumberFormat.wholeNumber().format(Locale.getDefault(), position + 1))
                .withSecond(NumberFormat.wholeNumber().format(Locale.getDefault(), adapter.getCount()))
                .getText();

        if (title != null) {
            descriptionString = descriptionString + " " + title;
        }
        if (authorParts.size() > 0) {
            descriptionString = descriptionString + " " + FormattedText
                    .ofResource(requireContext(), R.string.photo_credit)
                    .withValue(TextUtils.join(", ", authorParts)).getText();
        }

        metaLayout.setContentDescription(descriptionString);

        // audioGuidePlayer exists here because setupAudioGuide created it whenever any image had
        // valid audio, and this image is one of them.
        if (image.getAudioInfo() != null && image.getAudioInfo().isValid()) {
            audioGuideLayout.setVisibility(View.VISIBLE);
            audioGuidePlayer.playMedia(image.getId(), false);
        } else {
            audioGuideLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    // Audio.

    @Override
    public void onMediaSelected(String mediaId) {
        // A null media id is ignored; any other id scrolls the pager with animation, which in turn
        // runs onPageSelected.
        if (mediaId == null) {
            return;
        }

        scrollToImageId(mediaId);
    }

    private void scrollToImageId(String id) {
        final int position = indexOfImageId(id);
        // -1 means no image has that id, and the pager stays where it is.
        if (position > -1) {
            viewPager.setCurrentItem(position, true);
        }
    }

    /**
     * Searches the stored argument order, which is not reversed for right-to-left, so the returned
     * index is mirrored for that layout.
     */
    private int indexOfImageId(String id) {
        if (getArguments() != null) {
            final List<Image> images = BundleUtils.getImages(getArguments(),"images");
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getId().equals(id)) {
                    // Example: with 5 images, the argument at index 0 maps to adapter position 4
                    // in right-to-left layouts.
                    return rightToLeft ? images.size() - 1 - i : i;
                }
            }
        }

        return -1;
    }
}
