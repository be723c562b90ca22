/*
 * Renders one OoiSnippet inside a ConstraintLayout. It inflates an outer layout chosen by an
 * integer view type and, for view types 1, 2 and 9, an inner content layout chosen by the OoiType,
 * paired with a SnippetDelegate that binds the type-specific fields. Setup runs once from a
 * constructor and caches the image, category icon and source views. bindSnippet then loads those
 * views through Glide, optionally wires an audio guide controller, and finally hands the snippet
 * to the delegate. When no OoiType is known at construction, the delegate is created on the first
 * bind from the snippet's own type.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.navigation.NavigationUtils;
import com.zendelix.showcase.MapSnapshotBitmapLoader;
import com.zendelix.showcase.content.OoiTitleFormatter;
import com.zendelix.showcase.content.SnippetBinder;
import com.zendelix.showcase.content.audioguide.controller.AudioGuideController;
import com.zendelix.showcase.content.audioguide.player.AudioGuideUtilsKt;
import com.zendelix.showcase.content.gallery.ImageLoader;
import com.zendelix.showcase.content.snippet.SnippetCallback;
import com.zendelix.showcase.framework.ColorParser;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.membership.ShowcaseExtensionsKt;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;

/**
 * Displays an OoiSnippet. The layout and content delegate are chosen by the view type
 * and, for list layouts, by the OoiType.
 */
public class OoiSnippetView extends ConstraintLayout implements SnippetBinder {

    /**
     * Binds the type-specific content. It is set in setup when the view type or OoiType allows,
     * otherwise on the first bindSnippet, and is never replaced once non-null.
     */
    @Nullable
    private SnippetDelegate delegate;
    /**
     * Looked up by id after both inflations. Each may be absent from a given layout, in which case
     * it stays null and the matching step of bindSnippet is skipped.
     */
    @Nullable
    private ImageView image, imageCategory, imageSource;
    @Nullable
    private TextView sourceText;
    /**
     * Created lazily on the first audio guide bind, and only when the inflated layout contains
     * R.id.audio_guide_content.
     */
    @Nullable
    private AudioGuideController audioGuidePlayer;

    /**
     * Selects the outer layout in setup and the image path in bindSnippet. Values 7, 8, 9 and 12
     * use loadImageById and are passed to DeviceUtils.disableHardwareAcceleration.
     */
    private int viewType;
    /**
     * Read only in the default branch of initContent, where it is passed to SnippetViewHolder.
     * Other delegates ignore it.
     */
    private boolean showOverlay;
    /**
     * Like showOverlay, this only reaches SnippetViewHolder in the default branch of initContent.
     */
    private boolean showLargeImage;
    /**
     * First of the gates for the audio guide in bindSnippet. The XML and two-argument constructors
     * always set it false.
     */
    private boolean audioGuideEnabled;

    /**
     * Used for inflation in xml code.
     *
     * @param context the current context
     * @param attrs   XML attributes
     */
    public OoiSnippetView(@NonNull Context context, @Nullable AttributeSet attrs) {
        // All configuration comes from XML here. setup runs inside readAttributes, so the layout
        // is inflated before the constructor returns.
        super(context, attrs);

        readAttributes(context, attrs);
    }

    /**
     * Used for inner content (inflate specific layout) or for having manual control of bindSnippet() calls!
     *
     * @param context           the current context
     * @param ooiType           the OoiType or null
     * @param viewType          viewType needed for inflation
     * @param showLargeImage    passed to the default content delegate
     * @param showOverlay       passed to the default content delegate
     * @param enableAudioGuides a boolean to indicate if the audio guide player needs to be initialized.
     */
    public OoiSnippetView(@NonNull Context context, @Nullable OoiType ooiType, int viewType,
                          boolean showLargeImage, boolean showOverlay, boolean enableAudioGuides) {
        super(context);

        // Layout and delegate are fixed here. A non-null ooiType lets the content delegate exist
        // before the first bind, so setDebugShowIds and setEventListener take effect immediately.
        setup(context, ooiType, viewType, showLargeImage, showOverlay, enableAudioGuides);
    }

    /**
     * Used for adapter code with manual call of bindSnippet() and default large image / show overlay and disabled audio guide feature.
     *
     * @param context  the current context
     * @param viewType viewType needed for inflation
     */
    public OoiSnippetView(@NonNull Context context, int viewType) {
        super(context);

        // Passing a null OoiType leaves the delegate null for view types 1, 2 and 9 until the
        // first bindSnippet, which then uses the snippet's type.
        setup(context, null, viewType, true, true, false);
    }

    /**
     * Parses the OoiType through OoiTitleFormatter and the view type from the styleable, then runs
     * setup with large image and overlay on and audio guides off. Without attributes it uses view
     * type 2 and no OoiType.
     */
    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.OoiSnippetView);
            OoiType ooiType = OoiTitleFormatter.parseType(ta);
            // Index 0 of the OoiSnippetView styleable holds the view type. A missing value falls
            // back to 2, the list-large layout.
            int viewType = ta.getInt(0, 2);
            setup(context, ooiType, viewType, true, true, false);
            // The TypedArray is recycled only after setup has used the values read from it, since
            // a recycled array must not be read again.
            ta.recycle();
        } else {
            setup(context, null, 2, true, true, false);
        }
    }

    /**
     * Stores the flags first because initContent reads viewType, showLargeImage and showOverlay
     * from the fields. It then inflates the outer layout and creates the content. The shared views
     * are looked up last, so views from the inner content layout are found as well.
     */
    private void setup(@NonNull Context context, @Nullable OoiType ooiType, int viewType,
                       boolean showLargeImage, boolean showOverlay, boolean enableAudioGuides) {
        this.viewType = viewType;
        this.showOverlay = showOverlay;
        this.showLargeImage = showLargeImage;
        this.audioGuideEnabled = enableAudioGuides;

        int layout;
        // Each case inflates a different layout into this view. Any value outside 1 to 12 gets the
        // list-large layout like 2. initContent, however, gives such a value the generic
        // SnippetViewHolder, because only 2 and 9 take the per-type large content.
        switch (viewType) {
            case 1:
                layout = R.layout.ooi_snippet_view_list_small;
                inflate(context, layout, this);
                break;
            case 2:
            default:
                layout = R.layout.ooi_snippet_view_list_large;
                inflate(context, layout, this);
                break;
            case 3:
                layout = R.layout.ooi_snippet_view_gallery_tile;
                inflate(context, layout, this);
                break;
            case 4:
                layout = R.layout.ooi_snippet_view_gallery_tile_dynamic;
                inflate(context, layout, this);
                break;
            case 5:
                layout = R.layout.ooi_snippet_view_gallery_small;
                inflate(context, layout, this);
                break;
            case 6:
                layout = R.layout.ooi_snippet_view_gallery_large;
                inflate(context, layout, this);
                break;
            case 7:
                layout = R.layout.ooi_snippet_view_gallery_fullscreen;
                inflate(context, layout, this);
                break;
            case 8:
                layout = R.layout.ooi_snippet_view_gallery_fullscreen_with_titles;
                inflate(context, layout, this);
                break;
            case 9:
                layout = R.layout.ooi_snippet_view_gallery_fullscreen_single;
                inflate(context, layout, this);
                break;
            case 10:
                layout = R.layout.ooi_snippet_view_list_small_with_category;
                inflate(context, layout, this);
                break;
            case 11:
                layout = R.layout.ooi_snippet_view_list_small_with_icon_and_count;
                inflate(context, layout, this);
                break;
            case 12:
                layout = R.layout.ooi_snippet_view_gallery_fullscreen_detailed;
                inflate(context, layout, this);
                break;
        }
        // Must follow the inflation above, because the content helpers look up R.id.content in the
        // layout just inflated.
        initContent(context, ooiType);

        sourceText = findViewById(R.id.text_source);
        image = findViewById(com.zendelix.skyline.R.id.image);
        imageCategory = findViewById(R.id.image_category);
        imageSource = findViewById(R.id.image_source);
        // These four view types also take the loadImageById path in bindSnippet instead of the
        // type-specific image logic.
        if (this.viewType == 7 ||
            this.viewType == 8 ||
            this.viewType == 9 ||
            this.viewType == 12) {
            DeviceUtils.disableHardwareAcceleration(image);
        }
    }

    /**
     * If the layout has no audio guide container, audioGuidePlayer stays null. bindSnippet then
     * calls this again on every later audio guide bind.
     */
    private void initAudioGuide(@NonNull Context context) {
        ConstraintLayout rootView = findViewById(R.id.audio_guide_content);
        if (rootView != null) {
            audioGuidePlayer = new AudioGuideController(
                context,
                rootView,
                AudioGuideController.PlayerType.REMOTE_AND_LOCAL);
        }
    }

    /**
     * 1 goes through the small content helper and 2 and 9 through the large one. 11 and 12 get
     * fixed view holders built over this whole view, and every other value gets SnippetViewHolder.
     * For 1, 2 and 9 a null OoiType leaves delegate null.
     */
    private void initContent(@NonNull Context context, @Nullable OoiType ooiType) {

        switch (viewType) {
            case 1:
                inflateSmallContent(context, ooiType);
                break;
            case 2:
            case 9:
                inflateLargeContent(context, ooiType);
                break;
            case 11:
                delegate = new BasketSnippetViewHolder(this);
                break;
            case 12:
                delegate = new ChallengeDetailViewHolder(this);
                break;
            default:
                delegate = new SnippetViewHolder(this, showLargeImage, showOverlay);
                break;
        }
    }

    /**
     * Inflates the per-type content layout into the R.id.content container and builds the delegate
     * over that container, so it works within the content area only. A null type returns early.
     * Unlisted types such as OTHER or ACCESSIBILITY_REPORT get the generic other layout and
     * OtherSnippetDelegate.
     */
    private void inflateLargeContent(@NonNull Context context, @Nullable OoiType type) {
        if (type == null) {
            return;
        }

        // For view types 2 and 9 the per-type content goes into this container rather than into
        // the root view.
        ConstraintLayout content = findViewById(R.id.content);
        int layout;
        switch (type) {
            case POI:
                layout = R.layout.ooi_snippet_view_list_large_content_poi;
                inflate(context, layout, content);
                delegate = new PoiSnippetDelegate(content);
                break;
            case TRACK:
                layout = R.layout.ooi_snippet_view_list_large_content_track;
                inflate(context, layout, content);
                delegate = new TrackSnippetDelegate(content);
                break;
            case TOUR:
                layout = R.layout.ooi_snippet_view_list_large_content_tour;
                inflate(context, layout, content);
                delegate = new TourSnippetDelegate(content);
                break;
            case WEBCAM:
                layout = R.layout.ooi_snippet_view_list_large_content_webcam;
                inflate(context, layout, content);
                delegate = new WebcamSnippetDelegate(content);
                break;
            case REGION:
                layout = R.layout.ooi_snippet_view_list_large_content_region;
                inflate(context, layout, content);
                delegate = new RegionSnippetDelegate(content);
                break;
            case AVALANCHE_REPORT:
                layout = R.layout.ooi_snippet_view_list_large_content_avalanche_report;
                inflate(context, layout, content);
                delegate = new AvalancheReportSnippetDelegate(content);
                break;
            case GASTRONOMY:
                layout = R.layout.ooi_snippet_view_list_large_content_gastronomy;
                inflate(context, layout, content);
                delegate = new GastronomySnippetDelegate(content);
                break;
            case LODGING:
                layout = R.layout.ooi_snippet_view_list_large_content_lodging;
                inflate(context, layout, content);
                delegate = new LodgingSnippetDelegate(content);
                break;
            case OFFER:
                layout = R.layout.ooi_snippet_view_list_large_content_offer;
                inflate(context, layout, content);
                delegate = new OfferSnippetDelegate(content);
                break;
            case EVENT:
                layout = R.layout.ooi_snippet_view_list_large_content_event;
                inflate(context, layout, content);
                delegate = new EventSnippetDelegate(content);
                break;
            case CONDITION:
                layout = R.layout.ooi_snippet_view_list_large_content_condition;
                inflate(context, layout, content);
                delegate = new ConditionSnippetDelegate(content);
                break;
            case LITERATURE:
                layout = R.layout.ooi_snippet_view_list_large_content_literature;
                inflate(context, layout, content);
                delegate = new LiteratureSnippetDelegate(content);
                break;
            // The same holder class that view type 11 builds over the whole view, here scoped to
            // the content container.
            case BASKET:
                layout = R.layout.ooi_snippet_view_list_large_content_basket;
                inflate(context, layout, content);
                delegate = new BasketSnippetViewHolder(content);
                break;
            case STORY:
                layout = R.layout.ooi_snippet_view_list_large_content_story;
                inflate(context, layout, content);
                delegate = new StorySnippetDelegate(content);
                break;
            case SKIRESORT:
                layout = R.layout.ooi_snippet_view_list_large_content_skiresort;
                inflate(context, layout, content);
                delegate = new SkiResortSnippetDelegate(content);
                break;
            case COMMENT:
                layout = R.layout.ooi_snippet_view_list_large_content_comment;
                inflate(context, layout, content);
                delegate = new CommentSnippetDelegate(content);
                break;
            case HUT:
                layout = R.layout.ooi_snippet_view_list_large_content_hut;
                inflate(context, layout, content);
                delegate = new HutSnippetDelegate(content);
                break;
            case USER:
                layout = R.layout.ooi_snippet_view_list_large_content_user;
                inflate(context, layout, content);
                delegate = new UserSnippetDelegate(content);
                break;
            case ORGANIZATION:
                layout = R.layout.ooi_snippet_view_list_large_content_organization;
                inflate(context, layout, content);
                delegate = new OrganizationSnippetDelegate(content);
                break;
            case GUIDE:
                layout = R.layout.ooi_snippet_view_list_large_content_guide;
                inflate(context, layout, content);
                delegate = new GuideSnippetDelegate(content);
                break;
            case LANDING_PAGE:
                layout = R.layout.ooi_snippet_view_list_large_content_landing_page;
                inflate(context, layout, content);
                delegate = new LandingPageSnippetDelegate(content);
                break;
            case CUSTOM_PAGE:
                layout = R.layout.ooi_snippet_view_list_large_content_custom_page;
                inflate(context, layout, content);
                delegate = new CustomPageSnippetDelegate(content);
                break;
            case FACILITY:
                layout = R.layout.ooi_snippet_view_list_large_content_facility;
                inflate(context, layout, content);
                delegate = new FacilitySnippetDelegate(content);
                break;
            case TASK:
                layout = R.layout.ooi_snippet_view_list_large_content_task;
                inflate(context, layout, content);
                delegate = new TaskSnippetDelegate(content);
                break;
            case IMAGE:
                layout = R.layout.ooi_snippet_view_list_large_content_image;
                inflate(context, layout, content);
                delegate = new ImageSnippetDelegate(content);
                break;
            // The same holder class that inflateSmallContent uses for challenges, here with the
            // large challenge layout.
            case CHALLENGE:
                layout = R.layout.ooi_snippet_view_list_large_content_challenge;
                inflate(context, layout, content);
                delegate = new ChallengeSnippetViewHolder(content);
                break;
            default:
                layout = R.layout.ooi_snippet_view_list_large_content_other;
                inflate(context, layout, content);
                delegate = new OtherSnippetDelegate(content);
                break;
        }
    }

    /**
     * Only CHALLENGE gets its own small content layout and a holder over the container. Every
     * other non-null type gets the generic small layout, and its SnippetViewHolder is built over
     * this whole view rather than over the content container.
     */
    private void inflateSmallContent(@NonNull Context context, @Nullable OoiType type) {
        if (type == null) {
            return;
        }

        ConstraintLayout content = findViewById(R.id.content);
        int layout;
        switch (type) {
            case CHALLENGE:
                layout = R.layout.ooi_snippet_view_list_small_content_challenge;
                inflate(context, layout, content);
                delegate = new ChallengeSnippetViewHolder(content);
                break;
            default:
                layout = R.layout.ooi_snippet_view_list_small_content_other;
                inflate(context, layout, content);
                delegate = new SnippetViewHolder(this);
                break;
        }
    }

    /**
     * Passes the debug id display flag on to the content delegate.
     *
     * @param show true or false
     */
    public void setDebugShowIds(boolean show) {
        // Before a delegate exists, which happens with a null OoiType for view types 1, 2 and 9
        // before the first bind, the flag is dropped rather than stored for later.
        if (delegate != null) {
            delegate.setDebugShowIds(show);
        }
    }

    /**
     * Runs five steps, each skipped when its views or conditions are absent: main image, category
     * icon, source name and favicon, audio guide, and finally the delegate. Glide requests are
     * built in a local variable and started with into only at the end of a step. A branch that
     * leaves the request null starts no load.
     */
    @Override
    public void bindSnippet(@NonNull OAX oa, @NonNull GlideRequests glide, @NonNull FormatterFactory formatterFactory, @NonNull OoiSnippet snippet) {

        if (image != null) {
            // Gives the image a transition name derived from the snippet id and primary image.
            // Android shared-element transitions match views by this name.
            ViewCompat.setTransitionName(image, TransitionUtils.buildImageKey(snippet.getId(), snippet.getPrimaryImage()));

            GlideRequest<Drawable> request = null;
            String changedByClientTimestamp = null;
            // Meta and its timestamp may each be null. In that case the timestamp passed to the
            // image loaders stays null.
            if (snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null) {
                changedByClientTimestamp = snippet.getMeta().getTimestamp().getChangedByClientAt();
            }

            // Full-screen view types skip all type-specific image logic and load by id with the
            // whole primary image object.
            if (viewType == 7 || viewType == 8 || viewType == 9 || viewType == 12) {
                request = ImageLoader.loadImageById(
                    getContext(), glide,
                    snippet.getId(), changedByClientTimestamp,
                    snippet.getPrimaryImage());
            } else {
                // USER, ORGANIZATION and buddy-beacon snippets take the profile or logo path in
                // the else branch. All other types choose among avalanche icon, offline map
                // preview, crossing sign and full image.
                if (snippet.getType() != OoiType.USER &&
                    snippet.getType() != OoiType.ORGANIZATION &&
                    !ShowcaseExtensionsKt.isOtherWithDataType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                    if (snippet.getType() == OoiType.AVALANCHE_REPORT) {
                        Danger danger = ShowcaseExtensionsKt.highestRiskDanger((AvalancheReportSnippet) snippet);
                        // The danger's top level becomes the warning level and its bottom level
                        // the current level. Example: top 3 and bottom 2 load the icon with
                        // current 2 and warning 3. With no danger, both are 0.
                        int warningLevel = danger != null ? danger.getDangerLevels().getTop() : 0;
                        int currentLevel = danger != null ? danger.getDangerLevels().getBottom() : 0;
                        request = ImageLoader.loadAvalancheIcon(getContext(), glide, currentLevel, warningLevel, null);
                    } else if (snippet.getType() == OoiType.OTHER && snippet instanceof OtherSnippet &&
                               ((OtherSnippet) snippet).getData() != null &&
                               ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {

                        // The cast relies on data of type OFFLINE_MAP always being an
                        // OfflineMapSnippetData.
                        OfflineMapSnippetData data = ((OfflineMapSnippetData) ((OtherSnippet) snippet).getData());

                        Uri offlineMapPreviewUrl = MapSnapshotBitmapLoader.buildOfflineMapUri(getContext(), data.getOfflineMap());
                        // When no preview URI can be built, request stays null and nothing is
                        // loaded into the image.
                        if (offlineMapPreviewUrl != null) {
                            request = glide.load(PluggableBitmapData.builder().uri(offlineMapPreviewUrl.toString()).build())
                                .priority(Priority.LOW)
                                .transition(DrawableTransitionOptions.withCrossFade());
                        }
                    } else if (ShowcaseExtensionsKt.isOtherWithDataType(snippet, OtherSnippetData.Type.CROSSING)) {
                        CrossingSnippetData crossingData = (CrossingSnippetData) ((OtherSnippet) snippet).getData();
                        if (crossingData != null && crossingData.getCrossing() != null &&
                            crossingData.getCrossing().getAnnouncement() != null) {
                            // The announcement's sign is mapped to a local drawable and still
                            // loaded through Glide, so the shared into call below applies. Without
                            // an announcement no request is made.
                            request = glide.load(ContextCompat.getDrawable(getContext(), NavigationUtils.drawableForSign(crossingData.getCrossing().getAnnouncement().getSign())))
                                .priority(Priority.LOW);
                        }
                    } else {
                        // Passes only the primary image id, not the image object. A snippet
                        // without a primary image passes null.
                        request = ImageLoader.loadFullImageById(
                            getContext(), glide,
                            snippet.getId(), changedByClientTimestamp,
                            snippet.getPrimaryImage() != null ? snippet.getPrimaryImage().getId() : null);
                    }
                } else {
                    // Users use the preview size and organizations the logo size, as the width for
                    // the aspect-preserving image. override with SIZE_ORIGINAL then stops Glide
                    // from resizing the result to the view bounds.
                    int imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
                    if (snippet.getType() == OoiType.ORGANIZATION) {
                        imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.organization_logo_image_size);
                    }

                    // Alpha is requested only for organizations, whose logos may be transparent.
                    request = glide.load(OAImage.builder(snippet.getPrimaryImage()).alpha(snippet.getType() == OoiType.ORGANIZATION).maintainAspectWidth(imageSize).build())
                        .priority(Priority.LOW)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .transition(DrawableTransitionOptions.withCrossFade());

                    // Organizations decode as ARGB_8888, which keeps the alpha channel requested
                    // above. Users get a default profile placeholder and error image and a
                    // circular crop.
                    if (snippet.getType() == OoiType.ORGANIZATION) {
                        request.format(DecodeFormat.PREFER_ARGB_8888);
                    } else {
                        request
                            .placeholder(R.drawable.user_profile_image_default)
                            .error(R.drawable.user_profile_image_default)
                            .transition(DrawableTransitionOptions.withCrossFade());
                        request.circleCrop();
                    }
                }
            }

            // Images that act as icons, namely users, organizations, avalanche reports and buddy
            // beacons, are fitted inside the view with no background. Baskets are cropped and keep
            // their existing background. All other types are cropped on a gray background with a
            // type-specific placeholder.
            if (snippet.getType() == OoiType.USER ||
                snippet.getType() == OoiType.ORGANIZATION ||
                snippet.getType() == OoiType.AVALANCHE_REPORT ||
                ShowcaseExtensionsKt.isOtherWithDataType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setBackground(null);
            } else if (snippet.getType() == OoiType.BASKET) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_background));
                // Placeholders are attached only when a request exists, so an offline map without
                // a preview shows just the gray background.
                if (request != null) {
                    if (snippet.getType() == OoiType.POI) {
                        request = request
                            .placeholder(R.drawable.ic_pin_snippet_fg_48dp)
                            .error(R.drawable.ic_pin_snippet_fg_48dp)
                            .transition(DrawableTransitionOptions.withCrossFade());
                    } else if (snippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
                        request = request
                            .placeholder(R.drawable.ic_info_snippet_fg_48dp)
                            .error(R.drawable.ic_info_snippet_fg_48dp)
                            .transition(DrawableTransitionOptions.withCrossFade());
                    } else if (snippet.getType() == OoiType.OTHER) {
                        // Here the snippet is assumed to be an OtherSnippet whenever its type is
                        // OTHER. Null data and other data types get no placeholder at all.
                        OtherSnippetData data = ((OtherSnippet) snippet).getData();
                        if (data != null && (data.getType() == OtherSnippetData.Type.LOCATION ||
                            data.getType() == OtherSnippetData.Type.SEGMENT_POINT ||
                            data.getType() == OtherSnippetData.Type.SEGMENT ||
                            data.getType() == OtherSnippetData.Type.WAYPOINT)) {
                            request = request
                                .placeholder(R.drawable.ic_pin_snippet_fg_48dp)
                                .error(R.drawable.ic_pin_snippet_fg_48dp)
                                .transition(DrawableTransitionOptions.withCrossFade());
                        }
                    } else {
                        // Every remaining type, including the full-image path, gets the generic
                        // image placeholder and error drawable.
                        request = request
                            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                            .error(R.drawable.ic_image_snippet_fg_48dp)
                            .transition(DrawableTransitionOptions.withCrossFade());
                    }
                }
            }
            if (request != null) {
                request.into(image);
            }
        }

        // Picks the category icon in order. WAYPOINT data uses the waypoint icon and SEGMENT data
        // a named waypoint icon. Otherwise it uses the category icon, replaced by the guide
        // category icon for guides or by the related object's category icon for offline maps. Each
        // branch that hides the view also clears its transition name, so a hidden view carries no
        // key.
        if (imageCategory != null) {
            GlideRequest<Drawable> request = null;

            // The outer condition already requires a waypoint, so the inner else runs only when
            // the waypoint has no icon. A waypoint snippet without a waypoint falls through to the
            // generic category branch below.
            if (ShowcaseExtensionsKt.isOtherWithDataType(snippet, OtherSnippetData.Type.WAYPOINT) &&
                ((WaypointSnippetData) ((OtherSnippet) snippet).getData()).getWaypoint() != null) {
                WaypointSnippetData waypointData = (WaypointSnippetData) ((OtherSnippet) snippet).getData();
                if (waypointData != null && waypointData.getWaypoint() != null &&
                    waypointData.getWaypoint().getIcon() != null) {

                    ViewCompat.setTransitionName(imageCategory, TransitionUtils.buildCategoryIconKey(snippet));

                    imageCategory.setVisibility(VISIBLE);
                    // Waypoint icons are requested in normalized white and shown on a black
                    // background.
                    imageCategory.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                    request = glide.load(
                        WaypointIconLoaderFactory.OAWaypointIcon.builder()
                            .from(waypointData.getWaypoint())
                            .color(ColorParser.normalize(ContextCompat.getColor(getContext(), R.color.oa_white)))
                            .build())
                        .priority(Priority.LOW);
                } else {
                    imageCategory.setVisibility(GONE);
                    ViewCompat.setTransitionName(imageCategory, null);
                }

            } else if (ShowcaseExtensionsKt.isOtherWithDataType(snippet, OtherSnippetData.Type.SEGMENT)) {
                SegmentSnippetData segmentData = (SegmentSnippetData) ((OtherSnippet) snippet).getData();

                // Segments carry only an icon name, so the icon is resolved by name instead of
                // from a waypoint object.
                if (segmentData != null && segmentData.getWaypointIconName() != null) {

                    ViewCompat.setTransitionName(imageCategory, TransitionUtils.buildCategoryIconKey(snippet));

                    imageCategory.setVisibility(VISIBLE);
                    imageCategory.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                    request = glide.load(
                        WaypointIconLoaderFactory.OAWaypointIcon.builder()
                            .iconName(segmentData.getWaypointIconName())
                            .color(ColorParser.normalize(ContextCompat.getColor(getContext(), R.color.oa_white)))
                            .build())
                        .priority(Priority.LOW);
                } else {
                    imageCategory.setVisibility(GONE);
                    ViewCompat.setTransitionName(imageCategory, null);
                }
            } else {
                // Starts from the snippet category. The guide and offline map overrides apply only
                // when their own category is present; otherwise this default is kept.
                Icon icon = snippet.getCategory() != null ? snippet.getCategory().getIcon() : null;
                if (snippet.getType() == OoiType.GUIDE && ((GuideSnippet) snippet).getGuideCategory() != null) {
                    icon = ((GuideSnippet) snippet).getGuideCategory().getIcon();
                } else if (snippet.getType() == OoiType.OTHER &&
                           snippet instanceof OtherSnippet &&
                           ((OtherSnippet) snippet).getData() != null &&
                           ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
                    OfflineMapSnippetData data = ((OfflineMapSnippetData) ((OtherSnippet) snippet).getData());
                    if (data != null && data.getOfflineMap() != null &&
                        data.getOfflineMap().getRelatedObject() != null &&
                        data.getOfflineMap().getRelatedObject().getCategory() != null) {
                        icon = data.getOfflineMap().getRelatedObject().getCategory().getIcon();
                    }
                }

                // Hidden for the types excluded by shouldShowCategoryIcon, and whenever no icon or
                // icon id is available.
                if (!shouldShowCategoryIcon(snippet) || icon == null || icon.getId() == null) {
                    imageCategory.setVisibility(GONE);
                    ViewCompat.setTransitionName(imageCategory, null);
                } else {

                    ViewCompat.setTransitionName(imageCategory, TransitionUtils.buildCategoryIconKey(snippet));

                    imageCategory.setVisibility(VISIBLE);
                    request = glide.load(OAImage.builder(icon.getId()).build())
                        .priority(Priority.LOW);
                    // Without an icon color the background is left unchanged.
                    if (icon.getColor() != null) {
                        imageCategory.setBackgroundColor(ColorParser.parseColor(icon.getColor()));
                    }
                }
            }
            if (request != null) {
                request.into(imageCategory);
            }
        }

        // Both views must exist for this step. The name and favicon are filled together, and for
        // challenges or a source without a name both are cleared.
        if (sourceText != null && imageSource != null) {
            Source source = snippet.getMeta() != null ? snippet.getMeta().getSource() : null;

            // Buddy beacons show the source of the buddy who sent the message
            if (ShowcaseExtensionsKt.isOtherWithDataType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                // Every object along this chain must be non-null for a buddy-beacon snippet, since
                // none of the links is checked.
                source = ((BuddyBeaconSnippetData) ((OtherSnippet) snippet).getData()).getBuddyBeacon().getMessage().getBuddy().getMeta().getSource();
            }

            if (source != null && source.getName() != null && shouldShowSource(snippet)) {
                sourceText.setText(source.getName());

                String faviconId = null;
                if (source.getFavicon() != null) {
                    faviconId = source.getFavicon().getId();
                }

                // The favicon is optional. A named source without one shows the text and hides the
                // icon.
                if (faviconId != null) {
                    imageSource.setVisibility(View.VISIBLE);
                    glide.load(OAImage.builder(faviconId).alpha(true).build())
                        .priority(Priority.LOW)
                        .into(imageSource);

                } else {
                    imageSource.setVisibility(View.GONE);
                }
            } else {
                imageSource.setVisibility(View.GONE);
                sourceText.setText("");
            }
        }

        // All four gates must pass: the constructor flag, the boolean resource, the content type
        // check, and the snippet being an OoiDetailed, which the controller receives.
        if (audioGuideEnabled && getResources().getBoolean(R.bool.audioguide__enabled) && AudioGuideUtilsKt.isPossibleAudioGuideContentType(snippet) && snippet instanceof OoiDetailed) {

            boolean isAudioGuide = AudioGuideUtilsKt.isAnAudioGuide((OoiDetailed) snippet);

            if (isAudioGuide) {
                // The controller is created once and reused. Each later audio guide bind only
                // passes it the new OoiDetailed.
                if (audioGuidePlayer == null) {
                    initAudioGuide(getContext());
                }

                if (audioGuidePlayer != null) {
                    audioGuidePlayer.setOoiDetailed((OoiDetailed) snippet);
                }
            }
        }

        // Covers a null OoiType at construction for view types 1, 2 and 9. The snippet's own type
        // now selects the content layout and delegate, and that delegate serves every later bind.
        if (delegate == null) {
            initContent(getContext(), snippet.getType());
        }

        if (delegate != null) {
            // Runs last, after the shared views are filled, so the delegate binds only the
            // type-specific fields.
            delegate.bindSnippet(oa, glide, formatterFactory, snippet);
        }
    }

    /**
     * Assign a snippet callback to the content delegate of this OoiSnippetView.
     *
     * @param callback a {@link SnippetCallback}
     */
    public void setEventListener(SnippetCallback callback) {
        // Like setDebugShowIds, a callback set before the delegate exists is dropped. With a
        // lazily created delegate, call this after the first bindSnippet.
        if (delegate != null) {
            delegate.setEventListener(callback);
        }
    }

    /**
     * Only challenges hide the source name and favicon.
     */
    private boolean shouldShowSource(OoiSnippet snippet) {
        return snippet.getType() != OoiType.CHALLENGE;
    }

    /**
     * Five types never show a category icon. USER, ORGANIZATION and AVALANCHE_REPORT are also
     * fitted without background as the main image.
     */
    private boolean shouldShowCategoryIcon(OoiSnippet snippet) {
        return snippet.getType() != OoiType.USER &&
               snippet.getType() != OoiType.ORGANIZATION &&
               snippet.getType() != OoiType.AVALANCHE_REPORT &&
               snippet.getType() != OoiType.BASKET &&
               snippet.getType() != OoiType.CHALLENGE;
    }
}
