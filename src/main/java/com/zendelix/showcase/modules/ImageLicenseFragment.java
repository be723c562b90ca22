/*
 * Edits the author, source and license of an image for the given user. The image is read from the
 * saved state, or else from the arguments, and is rebuilt through its builder for every change.
 * Licenses are loaded asynchronously. showLicenses then adds one radio option for "no license"
 * plus one per loaded license. Picking an option updates the image and reports it to the listener
 * at once. Author and source edits are only gathered in onPause, while the fragment is being
 * removed, and are reported if they differ from the image's current values. The user snippet
 * supplies the default author and source names, which are shown as hints.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.display.StringUtils2;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.License;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.community.userprofile.views.LicenseOptionView;
import com.zendelix.showcase.auth.LoaderHelper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.List;

import static com.zendelix.showcase.framework.views.LoadingStateView.State.BUSY;
import static com.zendelix.showcase.framework.views.LoadingStateView.State.ERRONEOUS;
import static com.zendelix.showcase.framework.views.LoadingStateView.State.IDLE;

public class ImageLicenseFragment extends NavigationRequest implements ResultListener<List<PlatformDataObject>> {

    private LoadingStateView loadingState;

    /**
     * May be null; each use below checks it before reporting a changed image.
     */
    @BaseFragment.ChildListener
    private ImageChangeListener listener;

    /**
     * Supplies the user's own author and source names and ids. They are used as hints, as defaults
     * and for linking the user id.
     */
    private UserSnippet userSnippet;
    /**
     * Replaced by a rebuilt instance on every license, author or source change, and saved in
     * onSaveInstanceState so those changes survive recreation.
     */
    private Image image;

    private EditText authorEditText;
    private EditText sourceEditText;

    private RadioButton authorFreeTextRadio;
    private RadioButton noAuthorRadio;
    private RadioButton sourceFreeTextRadio;
    private RadioButton noSourceRadio;

    /**
     * Kept so option clicks can pass the list size to updateRadioSelection.
     */
    private List<PlatformDataObject> platformDataObjects;

    private LinearLayout licenseLayout;

    public static ImageLicenseFragment newInstance(UserSnippet snippet, String moduleTitle, Image image) {
        Bundle bundle = new Bundle();

        BundleUtils.put(bundle, "ooi_snippet", (OoiSnippet) snippet);

        bundle.putString("module_title", moduleTitle);
        BundleUtils.put(bundle, "image", image);

        ImageLicenseFragment fragment = new ImageLicenseFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred for the image because it may already carry license changes. The
        // user snippet never changes, so it always comes from the arguments.
        userSnippet = (UserSnippet) BundleUtils.getOoiSnippet(getArguments(), "ooi_snippet");
        if (savedInstanceState != null) {
            image = BundleUtils.getImage(savedInstanceState, "image");
        } else {
            image = BundleUtils.getImage(getArguments(), "image");
        }

        // Every later step reads both values, so a missing one fails at creation.
        if (userSnippet == null || image == null) {
            throw new IllegalArgumentException("Can not be started without user and image argument");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_image_license_module, inflater, container);

        setupToolbar((Toolbar) layoutHolder.findView(R.id.toolbar));

        loadingState = (LoadingStateView) layoutHolder.findView(R.id.loading_state);
        authorEditText = layoutHolder.findView(R.id.author);
        authorFreeTextRadio = layoutHolder.findView(R.id.checkbox_author_free_text);
        noAuthorRadio = layoutHolder.findView(R.id.checkbox_no_author);

        String userAuthorName = getUserAuthorName();
        String imageAuthorName = getImageAuthorName();

        // The hint shows the user's own name. The field text is set only when the image's author
        // differs from it, so a matching or absent author leaves the field empty with the hint
        // visible.
        authorEditText.setHint(userAuthorName != null ? userAuthorName : "");
        if (!StringUtils2.areEqual(userAuthorName, imageAuthorName)) {
            authorEditText.setText(imageAuthorName);
        }
        // Focusing the field selects the free-text option automatically.
        authorEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setAuthorChecked(true);
                }
            }
        });
        // Starts on the free-text option when the image already has an author, otherwise on "no
        // author".
        setAuthorChecked(imageAuthorName != null);

        authorFreeTextRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two radios act as a pair: setAuthorChecked checks one and unchecks the
                // other.
                setAuthorChecked(authorFreeTextRadio.isChecked());
            }
        });
        noAuthorRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAuthorChecked(!noAuthorRadio.isChecked());
            }
        });

        sourceEditText = layoutHolder.findView(R.id.source);
        sourceFreeTextRadio = layoutHolder.findView(R.id.checkbox_source_free_text);
        noSourceRadio = layoutHolder.findView(R.id.checkbox_no_source);

        String userSourceName = getUserSourceName();
        String imageSourceName = getImageSourceName();

        // Follows the same rules as the author field: text only when the image's source differs
        // from the user's own, with the user's name as the hint.
        if (!StringUtils2.areEqual(userSourceName, imageSourceName)) {
            sourceEditText.setText(imageSourceName);
        }
        sourceEditText.setHint(userSourceName != null ? userSourceName : "");
        sourceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setSourceChecked(true);
                }
            }
        });
        // Starts on the free-text source option when the image already has a source.
        setSourceChecked(imageSourceName != null);

        sourceFreeTextRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSourceChecked(sourceFreeTextRadio.isChecked());
            }
        });
        noSourceRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSourceChecked(!noSourceRadio.isChecked());
            }
        });

        licenseLayout = (LinearLayout) layoutHolder.findView(R.id.license_layout);

        View fragmentView = layoutHolder.getRootView();
        setupView(fragmentView);
        return fragmentView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the current image, including license changes, so onCreate can restore it.
        BundleUtils.put(outState, "image", image);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadingState.setState(BUSY);
        // The view already exists here, so showLicenses can add options to licenseLayout when the
        // result arrives.
        LoaderHelper.loadImageLicenses(this, this);
    }

    @Override
    public void onResult(List<PlatformDataObject> platformDataObjects) {
        showLicenses(platformDataObjects);
    }

    public void showLicenses(List<PlatformDataObject> platformDataObjects) {
        this.platformDataObjects = platformDataObjects;

        // A null list shows the error state, and its reload button retries the load. An empty list
        // still shows idle with only the "no license" option.
        if (platformDataObjects != null) {
            loadingState.setState(IDLE);
        } else {
            loadingState.setState(ERRONEOUS);
            loadingState.setOnReloadClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoaderHelper.loadImageLicensesWithRetry(ImageLicenseFragment.this, true, ImageLicenseFragment.this);
                }
            });
            return;
        }

        LicenseOptionView licenseOptionView = new LicenseOptionView(getContext());
        licenseOptionView.setText(getString(R.string.placeholder_multiFileExtended_imageLicense));
        // Tag 1 is kept for "no license". Licenses get tags 2 to size+1, which is the range that
        // updateRadioSelection scans.
        licenseOptionView.setTag(1);
        // Checked when the image currently has no license.
        licenseOptionView.setRadioButton(image.getMeta().getLicense() == null);
        licenseOptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRadioSelection(v, ImageLicenseFragment.this.platformDataObjects);
                Image.Builder imageBuilder = image.newBuilder();
                // Builds a new meta from the existing one when there is one, so the author and
                // source stay unchanged and only the license is cleared.
                Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
                image = imageBuilder.meta(metaBuilder.license(null).build()).build();
                if (listener != null) {
                    listener.onImageChanged(image);
                }
            }
        });

        licenseLayout.addView(licenseOptionView);

        // i is incremented before use, so with three licenses the tags are 2, 3 and 4.
        int i = 1;
        for (final PlatformDataObject license : platformDataObjects) {
            i++;
            LicenseOptionView optionView = new LicenseOptionView(getContext());

            optionView.setText(license.getTitle());
            optionView.setTag(i);
            // Checked when the image's license id equals this license's id.
            optionView.setRadioButton(image.getMeta().getLicense() != null && license.getId().equals(image.getMeta().getLicense().getId()));
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateRadioSelection(v, ImageLicenseFragment.this.platformDataObjects);
                    Image.Builder imageBuilder = image.newBuilder();
                    Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();
                    // The new license keeps only the id and the title of the chosen entry, with
                    // the title used as its short title.
                    Meta meta = metaBuilder.license(License.builder().id(license.getId()).shortTitle(license.getTitle()).build()).build();

                    image = imageBuilder.meta(meta).build();

                    if (listener != null) {
                        listener.onImageChanged(image);
                    }
                }
            });

            licenseLayout.addView(optionView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only when leaving for good, not when simply paused, are the author and source edits
        // applied.
        if (isRemoving()) {
            if (listener != null) {
                // Free-text with an empty field falls back to the user's own name, which the hint
                // shows. "No author" gives null, which removes the author. Typed text wins and is
                // trimmed, so "  abc " becomes "abc".
                String userAuthorName = authorFreeTextRadio.isChecked() ? getUserAuthorName() : null;
                String userSourceName = sourceFreeTextRadio.isChecked() ? getUserSourceName() : null;
                if (authorFreeTextRadio.isChecked() && authorEditText.getText().length() > 0) {
                    userAuthorName = authorEditText.getText().toString();
                }
                if (sourceFreeTextRadio.isChecked() && sourceEditText.getText().length() > 0) {
                    userSourceName = sourceEditText.getText().toString();
                }
                if (userAuthorName != null) {
                    userAuthorName = userAuthorName.trim();
                }
                if (userSourceName != null) {
                    userSourceName = userSourceName.trim();
                }

                String imageAuthorName = getImageAuthorName();
                String imageSourceName = getImageSourceName();

                // The image is rebuilt and reported only if at least one name differs from what
                // the image already holds; otherwise the listener hears nothing.
                if (!StringUtils2.areEqual(userAuthorName, imageAuthorName) || !StringUtils2.areEqual(userSourceName, imageSourceName)) {
                    Image.Builder imageBuilder = image.newBuilder();
                    Meta.Builder metaBuilder = image.getMeta() != null ? image.getMeta().newBuilder() : Meta.builder();

                    if (!StringUtils2.areEqual(userAuthorName, imageAuthorName)) {
                        String userId = null;

                        // check if given credentials match current user credentials.
                        if (getUserAuthorName() != null && getUserAuthorName().equals(userAuthorName)) {
                            userId = userSnippet.getMeta().getAuthor().getId();
                        }
                        Author author = null;
                        if (userAuthorName != null) {
                            author = Author.builder().name(userAuthorName).id(userId).build();
                        }
                        // A null author clears the image's author.
                        metaBuilder.author(author);
                    }
                    if (!StringUtils2.areEqual(userSourceName, imageSourceName)) {
                        String userId = null;
                        // check if given credentials match current user credentials.
                        if (getUserSourceName() != null && getUserSourceName().equals(userSourceName)) {
                            userId = userSnippet.getMeta().getSource().getId();
                        }
                        Source source = null;
                        if (userSourceName != null) {
                            source = Source.builder().name(userSourceName).id(userId).build();
                        }
                        metaBuilder.source(source);
                    }

                    image = imageBuilder.meta(metaBuilder.build()).build();
                    listener.onImageChanged(image);
                }
            }
        }
    }

    /**
     * Keeps the free-text and "no author" radios opposite. Unchecking free text also drops focus
     * from the field, so the focus listener cannot select it again straight away.
     */
    private void setAuthorChecked(boolean isChecked) {
        authorFreeTextRadio.setChecked(isChecked);
        noAuthorRadio.setChecked(!isChecked);
        if (!isChecked) {
            authorEditText.clearFocus();
        }
    }

    private void setSourceChecked(boolean isChecked) {
        sourceFreeTextRadio.setChecked(isChecked);
        noSourceRadio.setChecked(!isChecked);
        if (!isChecked) {
            sourceEditText.clearFocus();
        }
    }

    /**
     * Tags run from 1 ("no license") to size+1. Only the clicked option's tag is checked and every
     * other option is unchecked. For example, clicking tag 3 of 1 to 4 checks only 3.
     */
    private void updateRadioSelection(View currentSelection, List<PlatformDataObject> platformDataObjects) {
        // clear previous selection
        for (int i = 1; i <= platformDataObjects.size() + 1; i++) {
            LicenseOptionView line = licenseLayout.findViewWithTag(i);
            if (currentSelection.getTag().equals(i)) {
                line.setRadioButton(true);
            } else {
                line.setRadioButton(false);
            }
        }
    }

    /**
     * The image, author and source getters return null when meta, author or source is missing, so
     * callers compare names with the null-aware areEqual.
     */
    private String getImageAuthorName() {
        return image.getMeta() != null && image.getMeta().getAuthor() != null ? image.getMeta().getAuthor().getName() : null;
    }

    private String getImageSourceName() {
        return image.getMeta() != null && image.getMeta().getSource() != null ? image.getMeta().getSource().getName() : null;
    }

    private String getUserAuthorName() {
        return userSnippet.getMeta() != null && userSnippet.getMeta().getAuthor() != null ? userSnippet.getMeta().getAuthor().getName() : null;
    }

    private String getUserSourceName() {
        return userSnippet.getMeta() != null && userSnippet.getMeta().getSource() != null ? userSnippet.getMeta().getSource().getName() : null;
    }

    /**
     * Receives the rebuilt image after each license change, and after author or source edits when
     * the fragment is removed.
     */
    public interface ImageChangeListener {
        void onImageChanged(Image image);
    }
}
