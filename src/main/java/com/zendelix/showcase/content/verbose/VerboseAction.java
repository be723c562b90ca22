/*
 * Defines the actions a user can take on a detailed content item and carries them out.
 * fromMenuItemId turns menu item ids into actions. isAvailableFor decides whether an action
 * applies to an item, based on its type, workflow state, ownership, premium access, login state
 * and boolean resource flags. perform then opens pages, dialogs, intents or services, or issues
 * repository requests. Membership-dependent branches go through UserFeatureGate observers, which
 * call back a private handler with a Boolean. Async repository results go to listener factories
 * that hold the fragment only weakly and request a repository sync afterwards.
 */
package com.zendelix.showcase.content.verbose;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.NetworkUtils;
import com.zendelix.framework.display.StringFormatter;
import com.zendelix.framework.display.StringUtils2;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.AuthorsContentQuery;
import com.zendelix.sdk.api.community.BasketsContentQuery;
import com.zendelix.sdk.api.community.ConditionsContentQuery;
import com.zendelix.sdk.api.community.HutsContentQuery;
import com.zendelix.sdk.api.community.LodgingsContentQuery;
import com.zendelix.sdk.api.community.PoisContentQuery;
import com.zendelix.sdk.api.community.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.StarredBasketsRepository;
import com.zendelix.sdk.api.sync.Utils;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.UrlUtils;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.DocumentDialogFragment;
import com.zendelix.showcase.GpxDialogFragment;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.user.UserFeatureGate;
import com.zendelix.showcase.livedata.OfflineMapsLiveData;
import com.zendelix.showcase.livedata.UserProfileLiveData;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.content.DescriptionDialogFragment;
import com.zendelix.showcase.content.challenge.ChallengeLeaderboardModule;
import com.zendelix.showcase.content.challenge.ChallengeTracksModule;
import com.zendelix.showcase.content.gallery.ImageGalleryFragment;
import com.zendelix.showcase.content.gallery.ImageViewerFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.detail.ContactFragment;
import com.zendelix.showcase.content.verbose.detail.CurrentInfoFragment;
import com.zendelix.showcase.content.verbose.detail.DirectionsFragment;
import com.zendelix.showcase.content.verbose.detail.EventDatesFragment;
import com.zendelix.showcase.content.verbose.detail.LiteratureFragment;
import com.zendelix.showcase.content.verbose.detail.AccommodationDetailsFragment;
import com.zendelix.showcase.content.verbose.detail.RiskDescriptionFragment;
import com.zendelix.showcase.content.verbose.detail.SignpostFragment;
import com.zendelix.showcase.content.verbose.sections.SkiPassesFragment;
import com.zendelix.showcase.content.verbose.detail.SkiResortInfoFragment;
import com.zendelix.showcase.content.verbose.detail.StatisticsFragment;
import com.zendelix.showcase.content.verbose.detail.TransitInfoFragment;
import com.zendelix.showcase.content.verbose.detail.WeatherDescriptionFragment;
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileDialogFragment;
import com.zendelix.showcase.framework.Logger;
import com.zendelix.showcase.framework.MenuUtils;
import com.zendelix.showcase.framework.NavigationItems;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.navigation.PopupMenuBuilder;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.icon.MapPointFactory;
import com.zendelix.showcase.modules.ContentRequests;
import com.zendelix.showcase.modules.EditCommentFragment;
import com.zendelix.showcase.modules.EditConditionFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.Ooi3DFragment;
import com.zendelix.showcase.modules.OoiRelatedModuleFragment;
import com.zendelix.showcase.modules.SnippetListModuleFragment;
import com.zendelix.showcase.modules.TaskEditFragment;
import com.zendelix.showcase.modules.TourEditFragment;
import com.zendelix.showcase.modules.TrackRecorderModuleFragment;
import com.zendelix.showcase.modules.UserProfileModule;
import com.zendelix.showcase.modules.WebViewModule;
import com.zendelix.showcase.offline.OfflineMapManager;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.trackrecorder.TrackRecorder;
import com.zendelix.showcase.utils.LayoutUtils;
import com.zendelix.format.FormattedText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Actions that can be performed on verbose contents.
 */
public enum VerboseAction {
    BOOKMARK,
    CALL_CELL_PHONE,
    CALL_PHONE,
    FOLLOW,
    /**
     * The REQUEST_CONVERT_* constants only show a confirmation dialog in perform, tagged with
     * their own name. The matching CONVERT_* constants send the repository request.
     */
    REQUEST_CONVERT_PLAN_TO_ROUTE,
    CONVERT_PLAN_TO_ROUTE,
    REQUEST_CONVERT_TRACK_TO_ROUTE,
    CONVERT_TRACK_TO_ROUTE,
    DOWNLOAD,
    DOWNLOAD_WITHOUT_IMAGES,
    EMAIL,
    EXPORT_GPX,
    EXTENDED_ELEVATION_PROFILE,
    FLIGHT_3D,
    NEW_REVIEW,
    NEW_QUESTION,
    NEW_CONDITION,
    NEW_INSPECTION,
    NEW_TASK,
    OPEN_ACCESS_TOURS,
    OPEN_ACCESSIBILITY_REPORT,
    OPEN_ALL_DATES,
    OPEN_AUTHOR,
    OPEN_AUTHORS,
    OPEN_BOOKING,
    OPEN_REVIEWS,
    OPEN_QUESTIONS,
    OPEN_CONDITIONS,
    OPEN_ORGANIZATION_CONDITIONS,
    OPEN_CONTACT,
    OPEN_SKI_RESORT_CURRENT_INFORMATION,
    OPEN_CURRENT_RISKS,
    OPEN_CURRENT_WEATHER,
    OPEN_DESCRIPTION,
    OPEN_DETAILS,
    OPEN_FACILITY_DOCUMENTS,
    OPEN_GALLERY,
    OPEN_GETTING_THERE_MODULE,
    OPEN_GETTING_THERE_DIALOG,
    OPEN_HOMEPAGE,
    OPEN_HUTS,
    OPEN_ORGANIZATION_LISTS,
    OPEN_LITERATURE,
    OPEN_LODGINGS,
    OPEN_MAP,
    OPEN_OOIS,
    OPEN_POIS,
    OPEN_CURRENT_INFORMATION,
    OPEN_REST_STOPS,
    OPEN_RISK_DESCRIPTION,
    OPEN_ROADBOOK,
    OPEN_SHOP_URL,
    OPEN_SIGNPOST_DETAILS,
    OPEN_SKI_LODGINGS,
    OPEN_SKI_RESORT_REST_STOPS,
    OPEN_SKIPASSES,
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_GOOGLE,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_STAGES,
    OPEN_PART_OF_STAGES,
    OPEN_STATISTICS,
    OPEN_TASKS,
    OPEN_TECHNIQUE_DESCRIPTION,
    OPEN_TOUR_PLANNER,
    OPEN_TOUR_RECOMMENDATIONS,
    OPEN_ORGANIZATION_TOURS,
    OPEN_TRANSIT_TOURS,
    OPEN_WEBSITE,
    PLAN_A_ROUTE,
    PRINT_OR_SEND_PDF,
    REMOVE_DOWNLOAD,
    REQUEST_DOWNLOAD,
    SEND_QR_CODE,
    SET_PUBLIC,
    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE,
    SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER,
    SHOW_MORE_MENU,
    START_NAVIGATION,
    TOGGLE_ON_MY_MAP,
    USE_AS_TEMPLATE,
    CHALLENGE_SIGNUP,
    REQUEST_CHALLENGE_SIGNUP,
    CHALLENGE_LEAVE,
    REQUEST_CHALLENGE_LEAVE,
    OPEN_RELATED_TRACKS,
    OPEN_CHALLENGES_LEADERBOARD,
    OPEN_ORGANIZATION,
    OPEN_CHALLENGES_REWARDS;

    /**
     * Tag for the getting-there dialog shown by OPEN_GETTING_THERE_DIALOG. It is public so other
     * code can look the dialog up by the same tag.
     */
    public static final String TAG_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog";

    /**
     * Only a fixed set of menu ids map to actions; any other id returns null, and showMoreMenu
     * uses that to drop the item. Several menu entries map to a confirming or indirect action
     * rather than the direct one: download maps to REQUEST_DOWNLOAD, the convert entries to their
     * REQUEST_ variants, and plan-a-route to OPEN_GETTING_THERE_DIALOG instead of PLAN_A_ROUTE.
     */
    @Nullable
    public static VerboseAction fromMenuItemId(int id) {
        switch (id) {
            case R.id.ooi_menu_bookmark:
                return BOOKMARK;
            case R.id.ooi_menu_convert_plan_to_route:
                return REQUEST_CONVERT_PLAN_TO_ROUTE;
            case R.id.ooi_menu_convert_track_to_route:
                return REQUEST_CONVERT_TRACK_TO_ROUTE;
            case R.id.ooi_menu_following:
                return FOLLOW;
            case R.id.ooi_menu_download:
                return REQUEST_DOWNLOAD;
            case R.id.ooi_menu_export_gpx:
                return EXPORT_GPX;
            case R.id.ooi_menu_new_task:
                return NEW_TASK;
            case R.id.ooi_menu_new_inspection:
                return NEW_INSPECTION;
            case R.id.ooi_menu_rate:
                return NEW_REVIEW;
            case R.id.ooi_create_question:
                return NEW_QUESTION;
            case R.id.ooi_menu_condition:
                return NEW_CONDITION;
            case R.id.ooi_menu_plan_a_route:
                return OPEN_GETTING_THERE_DIALOG;
            case R.id.ooi_menu_start_navigation:
                return START_NAVIGATION;
            case R.id.ooi_menu_start_3D_flight:
                return FLIGHT_3D;
            case R.id.ooi_menu_add_to_my_map:
                return TOGGLE_ON_MY_MAP;
            case R.id.ooi_menu_use_as_template:
                return USE_AS_TEMPLATE;
            default:
                return null;
        }
    }

    /**
     * An item with no meta counts as unpublished, so every availability rule that needs "published
     * or owned" falls back to the ownership check in that case.
     */
    private boolean isPublished(@NonNull OoiDetailed listItem) {
        return listItem.getMeta() != null && listItem.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED;
    }

    /**
     * Ownership is decided by the repository utilities for the given context, not by anything
     * stored on the item itself.
     */
    private boolean isOwned(@NonNull Context context, @NonNull OoiDetailed listItem) {
        return RepositoryManager.instance(context).utils().isOwnedContent(listItem);
    }

    /**
     * Access is denied only when the item carries premium info whose user-access flag is false. A
     * missing meta or missing premium block means the item is freely accessible.
     */
    private boolean isPremiumAccessible(@NonNull OoiDetailed listItem) {
        return listItem.getMeta() == null || listItem.getMeta().getPremium() == null || listItem.getMeta().getPremium().isUserAccess();
    }

    /**
     * A user is treated as logged in whenever the application-wide profile LiveData currently
     * holds a non-null value. The context is cast to Application via getApplicationContext to
     * reach that holder.
     */
    private boolean isLoggedIn(@NonNull Context context) {
        return UserProfileLiveData.holder.getInstance((Application) context.getApplicationContext()).getValue() != null;
    }

    private boolean isUnsynced(@NonNull Context context, @NonNull OoiDetailed detailed) {
        return RepositoryManager.instance(context).utils().isUnsyncedContent(detailed);
    }

    /**
     * True when either the membership level or the business level exceeds 1. For example, level 1
     * with business level 2 passes, while level 1 with business level 1 fails. A null profile or
     * membership is treated as no pro membership.
     */
    private boolean hasProMembership(@NonNull Context context) {
        final User value = UserProfileLiveData.holder.getInstance((Application) context.getApplicationContext()).getValue();
        return value != null
                && value.getMembership() != null
                && (value.getMembership().getLevel() > 1 || value.getMembership().getBusinessLevel() > 1);
    }

    /**
     * Prefers an external view intent for the URL. When the factory returns null for it, the URL
     * opens in the in-app WebViewModule through the request's navigator instead.
     */
    public static void openUrl(@NonNull NavigationRequest request, String url) {
        Intent intent = IntentFactory.createViewIntent(request.getContext(), url);

        if (intent != null) {
            request.startActivity(intent);
        } else {
            request.navigator().navigateTo(WebViewModule.newInstance(url), null);
        }
    }

    /**
     * Each case checks only what its perform branch relies on, such as a type before a cast or a
     * non-empty id list before opening it. Actions with no case here fall through to the final
     * return and count as available, for example OPEN_MAP, SHOW_MORE_MENU, EMAIL and the
     * social-profile actions.
     */
    public boolean isAvailableFor(@NonNull Context context, @NonNull OoiDetailed detailed) {
        switch (this) {
            case FOLLOW:
                // Following only applies to published baskets that the current user does not own.
                return detailed.getType() == OoiType.BASKET && isPublished(detailed) && !isOwned(context, detailed);
            case CONVERT_PLAN_TO_ROUTE:
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                // The Tour cast runs only after the type check passes, because && short-circuits.
                // A tour must still carry the PLAN label to be convertible.
                return detailed.getType() == OoiType.TOUR && ((Tour) detailed).hasLabel(Label.PLAN) && isPremiumAccessible(detailed);
            case CONVERT_TRACK_TO_ROUTE:
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                // Any track can be converted, with no publish, ownership or premium condition.
                return detailed.getType() == OoiType.TRACK;
            case TOGGLE_ON_MY_MAP:
                // Drafts can be put on the map only by their owner; anyone can add published
                // items.
                return isPublished(detailed) || isOwned(context, detailed);
            case OPEN_GALLERY:
                // Both the raw image list and the filtered list from VerboseContentUtils are
                // checked, so an item whose images are all filtered out shows no gallery.
                return detailed.getImages() != null && !VerboseContentUtils.getImages(detailed).isEmpty();
            case OPEN_DESCRIPTION:
                // Either a short or a long text is enough to offer the description dialog.
                return detailed.getTexts() != null && (StringUtils2.hasText(detailed.getTexts().getShort()) || StringUtils2.hasText(detailed.getTexts().getLong()));
            case OPEN_DETAILS:
                return AccommodationDetailsFragment.canShow(detailed);
            case OPEN_ROADBOOK:
                return DirectionsFragment.isApplicable(detailed);
            case OPEN_GETTING_THERE_MODULE:
                // Transit info also needs premium access, unlike most of the other detail pages,
                // which only check for content.
                return TransitInfoFragment.hasContent(detailed) && isPremiumAccessible(detailed);
            case OPEN_CURRENT_RISKS:
                return RiskDescriptionFragment.hasRiskDescription(detailed);
            case OPEN_CURRENT_WEATHER:
                return WeatherDescriptionFragment.hasWeatherDescription(detailed);
            case OPEN_LITERATURE:
                return LiteratureFragment.isApplicable(detailed);
            case OPEN_REVIEWS:
            case OPEN_QUESTIONS:
                // Reviews and questions are listed only for published items the user can access.
                return isPublished(detailed) && isPremiumAccessible(detailed);
            case OPEN_STATISTICS:
                return StatisticsFragment.hasContent(detailed);
            case OPEN_SHOP_URL:
                // The Literature cast is guarded by the preceding type check.
                return detailed.getType() == OoiType.LITERATURE && ((Literature) detailed).getShopUrl() != null;
            case OPEN_STAGES:
                return !VerboseContentUtils.getStageIds(detailed).isEmpty();
            case OPEN_PART_OF_STAGES:
                return !VerboseContentUtils.getPartOfStageIds(detailed).isEmpty();
            case OPEN_OOIS:
                return !VerboseContentUtils.getRelatedOoiIds(detailed).isEmpty();
            case OPEN_CURRENT_INFORMATION:
                return CurrentInfoFragment.isShownFor(detailed);
            case OPEN_SKIPASSES:
                return SkiPassesFragment.hasContent(detailed);
            case OPEN_SKI_RESORT_REST_STOPS:
            case OPEN_REST_STOPS:
                // Both rest-stop actions read the same id list; they differ only in the page title
                // used in perform.
                return !VerboseContentUtils.getRestStopIds(detailed).isEmpty();
            case OPEN_SKI_LODGINGS:
                return !VerboseContentUtils.getLodgingIds(detailed).isEmpty();
            case OPEN_TOUR_RECOMMENDATIONS:
                return !VerboseContentUtils.getRecommendedTourIds(detailed).isEmpty();
            case OPEN_TRANSIT_TOURS:
                return !VerboseContentUtils.getTransitTourIds(detailed).isEmpty();
            case OPEN_ACCESS_TOURS:
                return !VerboseContentUtils.getAccessTourIds(detailed).isEmpty();
            case OPEN_ACCESSIBILITY_REPORT:
                return !VerboseContentUtils.getAccessibilityReportIds(detailed).isEmpty();
            case OPEN_CONTACT:
                return ContactFragment.isApplicable(detailed);
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                return SkiResortInfoFragment.hasContent(detailed);
            case OPEN_AUTHOR:
                // An author link needs a non-null author id and a published item; perform relies
                // on this when it dereferences the meta and author directly.
                return detailed.getMeta() != null && detailed.getMeta().getAuthor() != null && detailed.getMeta().getAuthor().getId() != null && isPublished(detailed);
            case OPEN_SOURCE:
                return detailed.getMeta() != null && detailed.getMeta().getSource() != null && detailed.getMeta().getSource().getId() != null && isPublished(detailed);
            case OPEN_BOOKING:
                Pair<String, ?> booking = VerboseContentUtils.getBookingLink(detailed);
                // Only the link string in the pair's first slot is checked; the second slot is
                // ignored.
                return booking != null && booking.first != null && !booking.first.isEmpty();
            case OPEN_WEBSITE:
                String website = VerboseContentUtils.getWebsiteUrl(detailed);
                return website != null && !website.isEmpty();
            case OPEN_ALL_DATES:
                return EventDatesFragment.isApplicable(detailed);
            case EXPORT_GPX:
                // GPX export needs a tour or track that is accessible and already synced. It must
                // also be published or owned by the user.
                return (detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK)
                        && isPremiumAccessible(detailed)
                        && !isUnsynced(context, detailed)
                        && (isPublished(detailed) || isOwned(context, detailed));
            case REQUEST_DOWNLOAD:
            case DOWNLOAD:
            case DOWNLOAD_WITHOUT_IMAGES:
            case REMOVE_DOWNLOAD:
                // Shared by all four download actions.
                final User user = UserProfileLiveData.holder.getInstance((Application) context.getApplicationContext()).getValue();

                // Because && binds tighter than ||, an item already saved offline is always
                // available, whatever the other conditions are; this keeps REMOVE_DOWNLOAD
                // reachable. Otherwise all of these must hold: the offline flag, published or
                // owned, synced, one of the listed types, premium access, and one of three
                // entitlements (destination app, pro upgrades enabled, or a pro user).
                return OfflineMapsLiveData.containsOoi(context, detailed.getId())
                        || context.getResources().getBoolean(R.bool.offline__enabled)
                        && (isPublished(detailed) || isOwned(context, detailed))
                        && !RepositoryManager.instance(context).utils().isUnsyncedContent(detailed)
                        && (detailed.getType() == OoiType.TOUR
                        || detailed.getType() == OoiType.TRACK
                        || detailed.getType() == OoiType.POI
                        || detailed.getType() == OoiType.EVENT
                        || detailed.getType() == OoiType.LODGING
                        || detailed.getType() == OoiType.HUT
                        || detailed.getType() == OoiType.SKIRESORT
                        || detailed.getType() == OoiType.OFFER
                        || detailed.getType() == OoiType.FACILITY)
                        && (context.getResources().getBoolean(R.bool.destination_app__enabled)
                        || PurchaseSettings.areProAccountUpgradesEnabled(context)
                        || (user != null && user.getMembership() != null && user.getMembership().isProUser())
                )
                        && isPremiumAccessible(detailed);

            case FLIGHT_3D:
                // The two resource flags are grouped by && precedence: a destination app needs the
                // 3D flight flag too. Enabled pro upgrades or a pro membership are each enough on
                // their own. The type and premium checks apply in every case.
                return (detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.SKIRESORT || detailed.getType() == OoiType.TRACK)
                        && isPremiumAccessible(detailed)
                        && (context.getResources().getBoolean(R.bool.destination_app__enabled) && context.getResources().getBoolean(R.bool.flight_3d__enabled)
                        || PurchaseSettings.areProAccountUpgradesEnabled(context)
                        || hasProMembership(context)
                );
            case OPEN_ORGANIZATION_CONDITIONS:
            case OPEN_ORGANIZATION_LISTS:
            case OPEN_ORGANIZATION_TOURS:
            case OPEN_AUTHORS:
            case OPEN_LODGINGS:
            case OPEN_HUTS:
            case OPEN_POIS:
                // These list actions query by organization id in perform, so they only make sense
                // on organizations.
                return detailed.getType() == OoiType.ORGANIZATION;
            case OPEN_CONDITIONS:
                // Conditions are offered only when the community info reports at least one
                // condition; a null community info counts as none.
                return detailed.getCommunityInfo() != null && detailed.getCommunityInfo().getConditionCount() > 0;
            case PLAN_A_ROUTE:
            case OPEN_GETTING_THERE_DIALOG:
                // Route planning needs a point to send to the directions intent.
                return detailed.getPoint() != null && isPremiumAccessible(detailed);
            case OPEN_FACILITY_DOCUMENTS:
                // The Facility cast is guarded by the type check; an empty document list hides the
                // action.
                return detailed.getType() == OoiType.FACILITY && !((Facility) detailed).getDocuments().isEmpty();
            case OPEN_SIGNPOST_DETAILS:
                return SignpostFragment.isApplicable(detailed);
            case NEW_CONDITION:
                // Besides the type and premium checks, a logged-in user is required here. perform
                // still passes the request through a user gate.
                return (detailed.getType() == OoiType.TOUR
                        || detailed.getType() == OoiType.TRACK
                        || detailed.getType() == OoiType.POI
                        || detailed.getType() == OoiType.HUT
                        || detailed.getType() == OoiType.SKIRESORT)
                        && isLoggedIn(context)
                        && isPremiumAccessible(detailed);

            case NEW_REVIEW:
            case NEW_QUESTION:
                // Reviews and questions can be written for any type except organizations; no login
                // is checked here, because perform gates it.
                return detailed.getType() != OoiType.ORGANIZATION && isPremiumAccessible(detailed);
            case NEW_TASK:
            case NEW_INSPECTION:
                // Tasks and inspections need the resource flag and a facility.
                return context.getResources().getBoolean(R.bool.dms__enabled) && detailed.getType() == OoiType.FACILITY;
            case START_NAVIGATION:
                AppConfig appConfig = OAApplication.getConfig(context);
                // Navigation is offered only on phone layouts and only for tours and tracks. It
                // also needs an app config that does not disable navigation; a null config hides
                // it.
                return LayoutUtils.isPhone(context) && (detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK) && isPremiumAccessible(detailed) && appConfig != null && !appConfig.isNavigationDisabled();
            case USE_AS_TEMPLATE:
                // Using an item as a recording template needs the track-recorder resource flag.
                return context.getResources().getBoolean(R.bool.track_recorder__enabled)
                        && (detailed.getType() == OoiType.TRACK || detailed.getType() == OoiType.TOUR)
                        && isPremiumAccessible(detailed);
            case SET_PUBLIC:
                // Any tour qualifies, whatever its current workflow state.
                return detailed.getType() == OoiType.TOUR;
            case BOOKMARK:
                // Bookmarking is allowed for every type except the excluded ones, and only for
                // items that are published or owned.
                return detailed.getType() != OoiType.IMAGE
                        && detailed.getType() != OoiType.USER
                        && detailed.getType() != OoiType.ORGANIZATION
                        && detailed.getType() != OoiType.LANDING_PAGE
                        && detailed.getType() != OoiType.CUSTOM_PAGE
                        && detailed.getType() != OoiType.KNOWLEDGE_PAGE
                        && detailed.getType() != OoiType.COMMENT
                        && (isPublished(detailed) || isOwned(context, detailed));

            case CHALLENGE_SIGNUP:
            case CHALLENGE_LEAVE:
            case OPEN_RELATED_TRACKS:
            case OPEN_CHALLENGES_LEADERBOARD:
            case OPEN_ORGANIZATION:
            case REQUEST_CHALLENGE_LEAVE:
                // Challenge-only actions need nothing beyond the type.
                return (detailed.getType() == OoiType.CHALLENGE);
            case OPEN_CHALLENGES_REWARDS:
                // Rewards need a prize URL, which perform opens.
                return (detailed.getType() == OoiType.CHALLENGE) && (((Challenge) detailed).getPrizeButtonUrl() != null);
            case REQUEST_CHALLENGE_SIGNUP:
                // Signing up needs terms text, because perform shows those terms in the
                // confirmation dialog.
                return (detailed.getType() == OoiType.CHALLENGE)
                        && (detailed.getTexts() != null)
                        && (detailed.getTexts().getTerms() != null);
        }
        // Reached by every action without a case above, which are therefore always offered.
        return true;
    }

    /**
     * Does nothing once the fragment's state is saved or it is detached. After that point dialogs
     * and fragment transactions could not be committed. It also does nothing without a context and
     * activity. The sharedViewPairs are passed only to navigations that support shared-element
     * transitions.
     */
    public void perform(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, @NonNull List<Pair<View, String>> sharedViewPairs) {
        if (fragment.isStateSaved() || fragment.isDetached()) {
            return;
        }

        Context context = fragment.getContext();

        FragmentActivity activity = fragment.getActivity();
        if (context == null || activity == null) {
            return;
        }

        switch (this) {
            case FOLLOW:
                // Non-basket items are ignored silently; the gate callback stars or unstars the
                // basket.
                if (detailed instanceof Basket) {
                    UserFeatureGate.observeHasUser(fragment,
                            (isMember) -> toggleStarredBasket(context, detailed, fragment, isMember));
                }
                break;
            case CONVERT_PLAN_TO_ROUTE: {
                final Tour tour = (Tour) detailed;
                final Set<Label> oldLabels = tour.getLabels();
                // Copies the labels into a new set before removing PLAN, so the tour's own label
                // set is left as it was. A null label set becomes an empty set.
                final Set<Label> newLabels = (oldLabels != null) ? new HashSet<>(oldLabels) : new HashSet<>();
                newLabels.remove(Label.PLAN);

                // Tags are regenerated for the updated tour. A null request means nothing is sent
                // and no edit screen opens.
                final BaseRequest<Tour> updateTourRequest = RepositoryManager.instance(context).getTours()
                        .update(tour.newBuilder()
                                .labels(newLabels)
                                .properties(Utils.generateTagsFor(context, tour))
                                .build());
                if (updateTourRequest != null) {
                    // On success, the listener opens the tour editor with the EDIT_TOUR origin and
                    // requests a tours sync.
                    updateTourRequest.async(createTourActionListener(fragment, TourEditFragment.Origin.EDIT_TOUR));
                }
                break;
            }
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                final AlertDialogFragment convertPlanDialog = AlertDialogFragment.newBuilder()
                        .message(fragment.getString(R.string.createRoute_check))
                        .positiveButton(fragment.getString(R.string.complete_tour))
                        .negativeButton(fragment.getString(R.string.cancel))
                        .build();

                // Only shows the confirmation; the dialog is tagged with this action's name.
                fragment.showDialog(convertPlanDialog, REQUEST_CONVERT_PLAN_TO_ROUTE.name());
                break;
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                final AlertDialogFragment convertTrackDialog = AlertDialogFragment.newBuilder()
                        .message(fragment.getString(R.string.createRoute_text))
                        .positiveButton(fragment.getString(R.string.createRoute))
                        .negativeButton(fragment.getString(R.string.cancel))
                        .build();

                // Same confirmation pattern as the plan conversion, with track-specific texts.
                fragment.showDialog(convertTrackDialog, REQUEST_CONVERT_TRACK_TO_ROUTE.name());
                break;
            case CONVERT_TRACK_TO_ROUTE:
                final Track track = (Track) detailed;

                // Imports the track as a new tour through the application-context repository. The
                // listener then opens that tour in the editor with the CONVERT_TRACK origin.
                final BaseRequest<Tour> importRoutingTourRequest = RepositoryManager.instance(context.getApplicationContext())
                        .getTours()
                        .importTrack(track.getId());

                if (importRoutingTourRequest != null) {
                    importRoutingTourRequest.async(createTourActionListener(fragment, TourEditFragment.Origin.CONVERT_TRACK));
                }
                break;
            case TOGGLE_ON_MY_MAP:
                // Membership is checked asynchronously. toggleOnMyMap either adds or removes the
                // item, or shows the My Map help page.
                UserFeatureGate.observeMyMap(fragment,
                        (isMember) -> toggleOnMyMap(context, detailed, fragment, isMember));
                break;
            case OPEN_GALLERY:
                // Uses a raw List because the image viewer factories accept the same list the
                // helper returns.
                final List images = VerboseContentUtils.getImages(detailed);

                if (images.isEmpty()) {
                    return;
                }

                // Use the gallery only for multiple images, otherwise a single image viewer.
                NavigationRequest galleryFragment = images.size() == 1
                        ? ImageViewerFragment.newInstance(images)
                        : ImageGalleryFragment.newInstance(images);

                // The shared views let the gallery or viewer animate from the tapped image.
                fragment.getNavigator().navigateTo(galleryFragment, sharedViewPairs);
                break;
            case OPEN_DESCRIPTION:
                // The last argument marks knowledge pages, which the description dialog treats
                // differently.
                fragment.showDialog(DescriptionDialogFragment.newInstanceForDetailed(
                        context, detailed, detailed.getType() == OoiType.KNOWLEDGE_PAGE
                ), OPEN_DESCRIPTION.name());
                break;
            case OPEN_DETAILS:
                // The detail pages below are built from the context alone and opened through the
                // fragment's openPage.
                fragment.openPage(AccommodationDetailsFragment.newInstance(context));
                break;
            case OPEN_ROADBOOK:
                fragment.openPage(DirectionsFragment.newInstance(context));
                break;
            case OPEN_GETTING_THERE_MODULE:
                fragment.openPage(TransitInfoFragment.create(context));
                break;
            case OPEN_CURRENT_RISKS:
                fragment.openPage(RiskDescriptionFragment.newInstance(context));
                break;
            case OPEN_CURRENT_WEATHER:
                fragment.openPage(WeatherDescriptionFragment.newInstance(context));
                break;
            case OPEN_LITERATURE:
                // The literature page gets both the literature entries and the map entries of the
                // item.
                fragment.openPage(LiteratureFragment.newInstance(context, VerboseContentUtils.getLiterature(detailed), VerboseContentUtils.getMaps(detailed)));
                break;
            case OPEN_REVIEWS:
                fragment.openPage(OoiRelatedModuleFragment.newInstance(OoiRelatedModuleFragment.ModuleType.REVIEWS, detailed));
                break;
            case OPEN_QUESTIONS:
                fragment.openPage(OoiRelatedModuleFragment.newInstance(OoiRelatedModuleFragment.ModuleType.QUESTIONS, detailed));
                break;
            case OPEN_STATISTICS:
                fragment.openPage(StatisticsFragment.newInstance(context, detailed.getId()));
                break;
            case OPEN_SHOP_URL:
                final String shopUrl = ((Literature) detailed).getShopUrl();
                // Records the shop URL against the category title before leaving the app.
                // ensureHttpUrl normalizes the URL into an http form before it reaches the intent.
                // If no intent can be created, nothing happens.
                Analytics.setCustomDimension(detailed.getCategory().getTitle(), shopUrl);
                final Intent shopIntent = IntentFactory.createViewIntent(fragment.requireContext(), UrlUtils.ensureHttpUrl(shopUrl));
                if (shopIntent != null) {
                    fragment.startActivity(shopIntent);
                }
                break;
            case OPEN_STAGES:
                fragment.openPage(SnippetListModuleFragment.newInstance(R.string.stages,
                        SnippetListFragment.newBuilder().setListIds(VerboseContentUtils.getStageIds(detailed))));
                break;
            case OPEN_PART_OF_STAGES:
                final List<String> partOfTages = VerboseContentUtils.getPartOfStageIds(detailed);
                final List<String> partOfRouteIds = VerboseContentUtils.getPartOfRouteIds(detailed);
                // Route ids are appended to the stage ids, so both kinds share one list. For
                // example, 2 stage ids and 1 route id give 3 entries and a map list.
                partOfTages.addAll(partOfRouteIds);

                // With more than one entry a titled map list opens. Otherwise the single id opens
                // directly, typed with the current item's type.
                if (partOfTages.size() > 1) {
                    final MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.stages),
                            SnippetListFragment.newBuilder().setListIds(partOfTages));
                    fragment.getNavigator().navigateTo(mapListModuleFragment, null);
                } else {
                    fragment.getNavigator().navigateTo(ContentRequests.forId(partOfTages.get(0), detailed.getType()), null);
                }
                break;
            case OPEN_OOIS:
                // Related content opens as a map list titled "related content", seeded with the
                // related ids.
                final MapListModuleFragment mapListModuleFragment = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.related_content),
                        SnippetListFragment.newBuilder().setListIds(VerboseContentUtils.getRelatedOoiIds(detailed)));
                fragment.getNavigator().navigateTo(mapListModuleFragment, null);
                break;
            case OPEN_CURRENT_INFORMATION:
                fragment.openPage(CurrentInfoFragment.newInstance(context));
                break;
            case OPEN_SKIPASSES:
                fragment.openPage(SkiPassesFragment.create(context));
                break;
            case OPEN_REST_STOPS:
                // skiResorts is declared in this case and reassigned in the next two. A switch
                // body is one scope, so adding braces around this case or reordering it would
                // break those later assignments.
                MapListModuleFragment skiResorts = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.reststops), SnippetListFragment.newBuilder()
                                    .setListIds(VerboseContentUtils.getRestStopIds(detailed)));
                fragment.getNavigator().navigateTo(skiResorts, null);
                break;
            case OPEN_SKI_RESORT_REST_STOPS:
                // Same rest-stop ids as OPEN_REST_STOPS, only with the ski-resort title.
                skiResorts = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.skiresort_reststops), SnippetListFragment.newBuilder()
                                    .setListIds(VerboseContentUtils.getRestStopIds(detailed)));
                fragment.getNavigator().navigateTo(skiResorts, null);
                break;
            case OPEN_SKI_LODGINGS:
                // Reuses the variable declared in OPEN_REST_STOPS for the lodging list.
                skiResorts = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.lodgings), SnippetListFragment.newBuilder()
                                    .setListIds(VerboseContentUtils.getLodgingIds(detailed)));
                fragment.getNavigator().navigateTo(skiResorts, null);
                break;
            case OPEN_TOUR_RECOMMENDATIONS:
                MapListModuleFragment recommendedTours = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.poi_tourRecommendations),
                        SnippetListFragment.newBuilder().setListIds(VerboseContentUtils.getRecommendedTourIds(detailed)));
                fragment.getNavigator().navigateTo(recommendedTours, null);
                break;
            case OPEN_TRANSIT_TOURS:
                MapListModuleFragment transitTours = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.transitionsToFurtherHuts),
                        SnippetListFragment.newBuilder().setListIds(VerboseContentUtils.getTransitTourIds(detailed)));
                fragment.getNavigator().navigateTo(transitTours, null);
                break;
            case OPEN_ACCESS_TOURS:
                MapListModuleFragment accessTours = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.access_tours_section_title),
                        SnippetListFragment.newBuilder().setListIds(VerboseContentUtils.getAccessTourIds(detailed)));
                fragment.getNavigator().navigateTo(accessTours, null);
                break;
            case OPEN_ACCESSIBILITY_REPORT:
                List<String> reportIds = VerboseContentUtils.getAccessibilityReportIds(detailed);
                // A single report opens directly as an accessibility report. Any other count shows
                // a snippet list page titled "accessibility".
                if (reportIds.size() == 1) {
                    fragment.getNavigator().navigateTo(ContentRequests.forId(reportIds.get(0), OoiType.ACCESSIBILITY_REPORT), null);
                } else {
                    fragment.openPage(SnippetListModuleFragment.newInstance(R.string.accessibility,
                            SnippetListFragment.newBuilder()
                                    .setListIds(reportIds)));
                }
                break;
            case OPEN_CONTACT:
                fragment.openPage(ContactFragment.newInstance(context));
                break;
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                fragment.openPage(SkiResortInfoFragment.newInstance(context));
                break;
            case OPEN_AUTHOR:
                // Meta and author are dereferenced without checks; isAvailableFor only offers this
                // action when both are present.
                fragment.getNavigator().navigateTo(UserProfileModule.newInstance(detailed.getMeta().getAuthor()), sharedViewPairs);
                break;
            case OPEN_SOURCE:
                // The source is checked again here, so this branch is a no-op when meta, source or
                // its id is missing.
                Source source = detailed.getMeta() != null ? detailed.getMeta().getSource() : null;
                if (source != null && source.getId() != null) {
                    fragment.getNavigator().navigateTo(ContentRequests.forSource(source), sharedViewPairs);
                }
                break;
            case OPEN_BOOKING:
                // Opens the link string from the first slot of the booking pair.
                openUrl(fragment, VerboseContentUtils.getBookingLink(detailed).first);
                break;
            case OPEN_WEBSITE:
                openUrl(fragment, VerboseContentUtils.getWebsiteUrl(detailed));
                break;
            case OPEN_ALL_DATES:
                fragment.openPage(EventDatesFragment.newInstance(context));
                break;
            case REQUEST_DOWNLOAD:
                // handleDownloadRequest runs after the offline-storage gate reports membership. It
                // may confirm removal, show the download popup or perform DOWNLOAD directly.
                UserFeatureGate.observeOfflineStorage(fragment,
                        (isMember) -> handleDownloadRequest(fragment, context, detailed, sharedViewPairs, isMember));
                break;
            case DOWNLOAD:
                // Starts the save service with the item id and media saving on, then opens the
                // downloads screen so progress is visible.
                Intent intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", detailed.getId());
                intent.putExtra("should_save_media", true);
                activity.startService(intent);
                fragment.startActivity(IntentFactory.createDownloadsIntent(context));
                break;
            case DOWNLOAD_WITHOUT_IMAGES:
                // intent was declared in the DOWNLOAD case; this reuses it with media saving off.
                intent = new Intent(activity, SaveOfflineService.class);
                intent.putExtra("ooi_id", detailed.getId());
                intent.putExtra("should_save_media", false);
                activity.startService(intent);
                fragment.startActivity(IntentFactory.createDownloadsIntent(context));
                break;
            case REMOVE_DOWNLOAD:
                // A null map id means the item has no saved region, so nothing is deleted.
                // Otherwise exactly that one region is removed.
                String downloadTileId = OfflineMapsLiveData.getOfflineMapId(context, detailed.getId());
                if (downloadTileId != null) {
                    OfflineMapManager.deleteRegions(context, CollectionUtils.wrap(downloadTileId));
                }
                break;
            case FLIGHT_3D:
                // Offline devices get a long toast and stop. A disabled 3D flag returns silently.
                if (!NetworkUtils.isOnline(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!fragment.requireContext().getResources().getBoolean(R.bool.flight_3d__enabled)) {
                    return;
                }

                // Destination apps open the flight directly without any membership gate; other
                // apps check membership first.
                if (fragment.requireContext().getResources().getBoolean(R.bool.destination_app__enabled)) {
                    fragment.getNavigator().navigateTo(Ooi3DFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
                } else {
                    UserFeatureGate.observeHasMember(fragment,
                            (isMember) -> openFlight3d(fragment, detailed, isMember));
                }
                break;
            case OPEN_ORGANIZATION_TOURS:
                // Tours, lodgings, huts and POIs open as map lists through the navigator. Lists,
                // conditions and authors open as plain snippet list pages through openPage. All of
                // them are queried by the organization's id.
                MapListModuleFragment toursModule = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.tours),
                        SnippetListFragment.newBuilder()
                                .setContentQuery(ToursContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getNavigator().navigateTo(toursModule, null);
                break;
            case OPEN_ORGANIZATION_LISTS:
                fragment.openPage(SnippetListModuleFragment.newInstance(R.string.lists,
                        SnippetListFragment.newBuilder()
                                .setContentQuery(BasketsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;
            case OPEN_ORGANIZATION_CONDITIONS:
                fragment.openPage(SnippetListModuleFragment.newInstance(R.string.currentConditions,
                        SnippetListFragment.newBuilder()
                                .setContentQuery(ConditionsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;
            case OPEN_AUTHORS:
                fragment.openPage(SnippetListModuleFragment.newInstance(R.string.authors,
                        SnippetListFragment.newBuilder()
                                .setContentQuery(AuthorsContentQuery.builder().organizationId(detailed.getId()).build())));
                break;
            case OPEN_LODGINGS:
                MapListModuleFragment lodgingsModule = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.lodgings),
                        SnippetListFragment.newBuilder()
                                .setContentQuery(LodgingsContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getNavigator().navigateTo(lodgingsModule, null);
                break;
            case OPEN_HUTS:
                MapListModuleFragment hutsModule = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.huts),
                        SnippetListFragment.newBuilder()
                                .setContentQuery(HutsContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getNavigator().navigateTo(hutsModule, null);
                break;
            case OPEN_POIS:
                MapListModuleFragment poiModule = MapListModuleFragment.Companion.createForTitle(fragment.getString(R.string.sights),
                        SnippetListFragment.newBuilder()
                                .setContentQuery(PoisContentQuery.builder().organizationId(detailed.getId()).build()));
                fragment.getNavigator().navigateTo(poiModule, null);
                break;
            case OPEN_CONDITIONS:
                // Conditions for a non-organization item come from a related query on the item's
                // id.
                fragment.openPage(SnippetListModuleFragment.newInstance(R.string.currentConditions,
                        SnippetListFragment.newBuilder()
                                .setRelatedQuery(RelatedQuery.builder().id(detailed.getId()).type(RelatedQuery.Type.CONDITIONS).build())));
                break;
            case PLAN_A_ROUTE:
                // Hands the item's point to an external directions intent.
                fragment.startActivity(IntentFactory.createDirectionsIntent(context, detailed.getPoint()));
                break;
            case OPEN_GETTING_THERE_DIALOG:
                // The dialog is shown under the shared tag constant.
                TransitInfoFragment.showGettingThereDialog(fragment, TAG_GETTING_THERE_DIALOG);
                break;
            case OPEN_FACILITY_DOCUMENTS:
                // The type check repeats the availability rule, so a non-facility yields an empty
                // list and the branch does nothing.
                final List<Document> documents = detailed.getType() == OoiType.FACILITY
                        ? ((Facility) detailed).getDocuments()
                        : Collections.emptyList();
                if (!documents.isEmpty()) {
                    final List<NavigationItems.NavigationItem> navigationItems = new ArrayList<>();

                    int numberOfValidDocuments = 0;
                    for (Document document : documents) {
                        final String url = document.getUrl();
                        // Documents without a URL are skipped and not counted. Each kept document
                        // is bundled as an argument for DocumentDialogFragment.
                        if (url != null && !url.isEmpty()) {
                            final Bundle arguments = new Bundle();
                            BundleUtils.put(arguments, "argument_document", document);
                            // A missing title falls back to a formatted "document" string filled
                            // with the document id.
                            final String title = document.getTitle() != null
                                    ? document.getTitle()
                                    : FormattedText.ofResource(context, R.string.document_value).withValue(document.getId()).getText();

                            navigationItems.add(NavigationItems.createItem(title, null, DocumentDialogFragment.class, arguments, false));
                            numberOfValidDocuments++;
                        }
                    }

                    // For example, 3 documents of which one has a null URL give 2 valid items and
                    // a navigation list. A single valid document opens directly, and zero valid
                    // documents do nothing.
                    if (numberOfValidDocuments > 1) {
                        fragment.getNavigator().navigateTo(NavigationItems.newInstance(fragment.getString(R.string.document), navigationItems), null);
                    } else if (numberOfValidDocuments == 1) {
                        final NavigationItems.NavigationItem singleDocumentItem = navigationItems.get(0);
                        NavigationItems.open(activity, fragment.getNavigator(), singleDocumentItem);
                    }
                }
                break;
            case OPEN_SIGNPOST_DETAILS:
                fragment.openPage(SignpostFragment.newInstance(detailed));
                break;
            case NEW_CONDITION:
                // The user gate decides whether the condition editor opens or a prompt appears
                // instead.
                UserFeatureGate.observeHasUser(fragment,
                        (isMember) -> openNewCondition(fragment, detailed, isMember));
                break;
            case NEW_QUESTION:
            case NEW_REVIEW:
                // openNewReviewOrQuestion reads this constant to choose between the review and
                // question editor.
                UserFeatureGate.observeHasUser(fragment,
                        (isMember) -> openNewReviewOrQuestion(fragment, detailed, isMember));
                break;
            case NEW_TASK:
                // The second argument is false for a task and true for an inspection; otherwise
                // the two cases are identical.
                fragment.getNavigator().navigateTo(TaskEditFragment.newInstance(
                        null, false, detailed.getId(), detailed.getType(), detailed.getTitle()), null);
                break;
            case NEW_INSPECTION:
                fragment.getNavigator().navigateTo(TaskEditFragment.newInstance(
                        null, true, detailed.getId(), detailed.getType(), detailed.getTitle()), null);
                break;
            case START_NAVIGATION:
            case USE_AS_TEMPLATE:
                // Both actions share the gate and handler; startTrackRecorder chooses navigation
                // or template mode from this constant.
                UserFeatureGate.observeHasUser(fragment,
                        (isMember) -> requestTrackRecording(fragment, detailed, isMember));
                break;
            case EXPORT_GPX:
                if (detailed.getType() == OoiType.TOUR || detailed.getType() == OoiType.TRACK) {
                    // Without a network, an explanatory alert is shown instead of exporting.
                    if (!ConnectivityUtils.isNetworkAvailable(context)) {
                        final AlertDialogFragment dialog = AlertDialogFragment.newBuilder()
                                .message(context.getString(R.string.alert_gpx_export_failed_offline))
                                .positiveButton(context.getString(R.string.ok))
                                .build();
                        fragment.showDialog(dialog, EXPORT_GPX.name());
                    } else if (!fragment.getResources().getBoolean(R.bool.community__branded_community)) {
                        fragment.showDialog(GpxDialogFragment.newInstance(detailed), EXPORT_GPX.name());
                    } else {
                        UserFeatureGate.observeHasUser(fragment,
                                (isMember) -> exportGpxResult(fragment, detailed, isMember));
                    }
                }
                break;
            case SET_PUBLIC: {
                // Rebuilds the meta with workflow PUBLISHED and sends the update. The listener
                // then goes back two screens and requests a tours sync.
                final Tour tour = (Tour) detailed;
                RepositoryManager.instance(context).getTours()
                        .update(tour.newBuilder()
                                .meta(tour.getMeta().newBuilder()
                                        .workflow(Meta.WorkflowState.PUBLISHED)
                                        .build())
                                .build())
                        .async(createTourListener(fragment));
                break;
            }
            case BOOKMARK:
                // Members get the basket selector; others get the gate's prompt.
                UserFeatureGate.observeHasUser(fragment,
                        (isMember) -> showBookmarkDialog(fragment, detailed, isMember));
                break;
            case OPEN_MAP:
                fragment.openMap();
                break;
            case CHALLENGE_SIGNUP:
                // Success shows a toast, syncs challenges and records analytics, but only while
                // the fragment is still reachable.
                RepositoryManager.instance(context).getChallenges()
                        .signup((Challenge) detailed)
                        .async(createChallengeSignupListener(fragment, detailed));
                break;
            case CHALLENGE_LEAVE:
                BaseRequest<Boolean> challengeLeaveRequest = RepositoryManager.instance(context).getChallenges()
                        .leave((Challenge) detailed);
                // The leave result handler syncs challenges and reloads the fragment whether or
                // not leaving succeeded.
                challengeLeaveRequest.async(result -> handleChallengeLeaveResult(detailed, context, fragment, result));
                break;
            case REQUEST_CHALLENGE_LEAVE:
                final AlertDialogFragment leaveChallengeDialog = AlertDialogFragment.newBuilder()
                        .message(context.getResources().getString(R.string.challenges_leavechallenge_alert_message))
                        .positiveButton(context.getResources().getString(R.string.ok))
                        .negativeButton(fragment.getString(R.string.cancel))
                        .build();
                // Confirmation before leaving; the dialog is tagged with the request action's
                // name.
                fragment.showDialog(leaveChallengeDialog, REQUEST_CHALLENGE_LEAVE.name());
                break;
            case OPEN_RELATED_TRACKS:
                fragment.openPage(ChallengeTracksModule.newInstance(detailed.getId()));
                break;
            case OPEN_CHALLENGES_LEADERBOARD:
                fragment.openPage(ChallengeLeaderboardModule.newInstance(detailed.getId()));
                break;
            case OPEN_ORGANIZATION:
                if (detailed instanceof Challenge) {
                    final Challenge challenge = (Challenge) detailed;
                    // Only the first sponsor is used; its id, title and primary image id seed an
                    // organization snippet request.
                    if (challenge.getSponsoredBy() != null && !challenge.getSponsoredBy().isEmpty()) {
                        final String sponsorId = challenge.getSponsoredBy().get(0).getId();
                        final String sponsorName = challenge.getSponsoredBy().get(0).getTitle();
                        final String sponsorImageId = challenge.getSponsoredBy().get(0).getPrimaryImage().getId();
                        fragment.getNavigator().navigateTo(ContentRequests.forSnippet(sponsorId, sponsorName, OoiType.ORGANIZATION, sponsorImageId, null, null), sharedViewPairs);
                    }
                }
                break;
            case OPEN_CHALLENGES_REWARDS:
                // The prize URL was checked for null in isAvailableFor.
                openUrl(fragment, ((Challenge) detailed).getPrizeButtonUrl());
                break;
            case REQUEST_CHALLENGE_SIGNUP:
                AlertDialogFragment signupChallengeDialog = AlertDialogFragment.newBuilder()
                        .message(StringFormatter.fromHtml(detailed.getTexts().getTerms()).toString())
                        .positiveButton(context.getResources().getString(R.string.challenge_acceptTermsSignUp))
                        .negativeButton(fragment.getString(R.string.cancel))
                        .build();
                fragment.showDialog(signupChallengeDialog, REQUEST_CHALLENGE_SIGNUP.name());
                break;
            case OPEN_TECHNIQUE_DESCRIPTION:
                Logger.warn(VerboseAction.class.getName(), "Missing action implementation for " + this);
                break;
            case OPEN_RISK_DESCRIPTION:
                Logger.warn(VerboseAction.class.getName(), "Missing action implementation for " + this);
                break;
            case SHOW_MORE_MENU:
                showMoreMenu(fragment, detailed);
                break;
            case SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE:
                NavigationActions.showSnippetModule(
                        fragment,
                        new KnowledgePageFragment.Config(NavigationActions.HelpPage.EXPLORERS_CHOICE)
                );
                break;
            case SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER:
                NavigationActions.showSnippetModule(
                        fragment,
                        new KnowledgePageFragment.Config(NavigationActions.HelpPage.VERIFIED_PARTNER)
                );
                break;
            case PRINT_OR_SEND_PDF:
            // These actions have no behaviour in perform.
            case SEND_QR_CODE:
            case OPEN_TOUR_PLANNER:
                break;
            case CALL_PHONE:
                // Contact actions run only for organizations; other types are ignored.
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    fragment.startActivity(IntentFactory.createDialIntent(((Organization) detailed).getContact().getPhone()));
                }
                break;
            case CALL_CELL_PHONE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    fragment.startActivity(IntentFactory.createDialIntent(((Organization) detailed).getContact().getCellPhone()));
                }
                break;
            case EMAIL:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    // A null email intent means nothing is started.
                    final Intent i = IntentFactory.createEmailIntent(context, ((Organization) detailed).getContact().getEmail());
                    if (i != null) {
                        fragment.startActivity(i);
                    }
                }
                break;
            case OPEN_HOMEPAGE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getContact().getHomepage());
                }
                break;
            case OPEN_SOCIAL_PROFILE_YOUTUBE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    // Each social-profile action opens one field of the organization's web profile
                    // through openUrl.
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getYoutube());
                }
                break;
            case OPEN_SOCIAL_PROFILE_FACEBOOK:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getFacebook());
                }
                break;
            case OPEN_SOCIAL_PROFILE_INSTAGRAM:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getInstagram());
                }
                break;
            case OPEN_SOCIAL_PROFILE_TWITTER:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getTwitter());
                }
                break;
            case OPEN_SOCIAL_PROFILE_GOOGLE:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getGoogle());
                }
                break;
            case OPEN_SOCIAL_PROFILE_LINKED_IN:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getLinkedIn());
                }
                break;
            case OPEN_SOCIAL_PROFILE_XING:
                if (detailed.getType() == OoiType.ORGANIZATION) {
                    openUrl(fragment, ((Organization) detailed).getWebProfile().getXing());
                }
                break;
            case EXTENDED_ELEVATION_PROFILE:
                ElevationProfileDialogFragment elevationProfileDialogFragment = ElevationProfileDialogFragment.newInstance(detailed);
                // The elevation profile dialog is shown without a tag.
                fragment.showDialog(elevationProfileDialogFragment, (String) null);
                break;
            case OPEN_TASKS:
                // Tasks open as a related module of type TASKS for this item.
                fragment.openPage(OoiRelatedModuleFragment.newInstance(OoiRelatedModuleFragment.ModuleType.TASKS, detailed));
                break;
            default:
                Logger.warn(VerboseAction.class.getName(), "Missing action implementation for " + this);
        }
    }

    /**
     * Captures only the application context and a weak reference, so a pending request does not
     * keep the fragment alive. Returns null when the fragment has no context.
     */
    private static ResultListener<Boolean> createStarredListener(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed) {
        final Context context = fragment.getContext();
        if (context == null) {
            return null;
        }

        final Context appContext = context.getApplicationContext();
        final WeakReference<ContentRequests> fragmentRef = new WeakReference<>(fragment);

        return (secondaryData) -> handleStarredResult(fragmentRef, detailed, appContext, secondaryData);
    }

    /**
     * Only a true result has an effect: it refreshes the fragment if it still exists and always
     * requests a starred-baskets sync.
     */
    private static void handleStarredResult(WeakReference<ContentRequests> fragmentRef,
            @NonNull OoiDetailed detailed,
            @NonNull Context context,
            Boolean secondaryData) {
        if (secondaryData) {
            final ContentRequests dialogFragment = fragmentRef.get();
            if (dialogFragment != null) {
                dialogFragment.refresh(detailed);
            }

            RepositoryManager.instance(context).requestSync(Repository.Type.STARRED_BASKETS);
        }
    }

    /**
     * Same weak-reference pattern as the other listener factories, used for SET_PUBLIC.
     */
    private static ResultListener<Tour> createTourListener(@NonNull ContentRequests fragment) {
        final Context context = fragment.getContext();
        if (context == null) {
            return null;
        }

        final Context appContext = context.getApplicationContext();
        final WeakReference<ContentRequests> fragmentRef = new WeakReference<>(fragment);

        return (secondaryData) -> handleTourResult(fragmentRef, appContext, secondaryData);

    }

    /**
     * Goes back two navigation steps when the fragment is still reachable. A tours sync is
     * requested in either case.
     */
    private static void handleTourResult(WeakReference<ContentRequests> fragmentRef,
            @NonNull Context appContext,
            Tour tour) {
        final ContentRequests dialogFragment = fragmentRef.get();
        if (dialogFragment != null) {
            dialogFragment.getNavigator().goBack();
            dialogFragment.getNavigator().goBack();
        }
        RepositoryManager.instance(appContext).requestSync(Repository.Type.TOURS);
    }

    /**
     * The origin is passed through to the tour editor, so it can tell an edited plan from a
     * converted track.
     */
    private static ResultListener<Tour> createTourActionListener(@NonNull ContentRequests fragment, @NonNull TourEditFragment.Origin origin) {
        final Context context = fragment.getContext();
        if (context == null) {
            return null;
        }

        final Context appContext = context.getApplicationContext();
        final WeakReference<ContentRequests> fragmentRef = new WeakReference<>(fragment);

        return (secondaryData) -> handleTourActionResult(fragmentRef, origin, appContext, secondaryData);
    }

    /**
     * Opens the editor for the tour id returned by the request and requests a tours sync whether
     * the fragment is alive or not.
     */
    private static void handleTourActionResult(WeakReference<ContentRequests> fragmentRef,
            @NonNull TourEditFragment.Origin origin,
            @NonNull Context appContext, Tour secondaryData) {
        final ContentRequests dialogFragment = fragmentRef.get();
        if (dialogFragment != null) {
            dialogFragment.getNavigator().navigateTo(TourEditFragment.newInstance(secondaryData.getId(), origin), null);
        }
        RepositoryManager.instance(appContext).requestSync(Repository.Type.TOURS);
    }

    /**
     * Keeps the item so the success handler can report its id and title.
     */
    private static ResultListener<Boolean> createChallengeSignupListener(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed) {
        final Context context = fragment.getContext();
        if (context == null) {
            return null;
        }

        final Context appContext = context.getApplicationContext();
        final WeakReference<ContentRequests> fragmentRef = new WeakReference<>(fragment);

        return (secondaryData) -> handleChallengeSignupResult(fragmentRef, appContext, detailed, secondaryData);
    }

    /**
     * Nothing happens on failure, or when the fragment has been collected.
     */
    private static void handleChallengeSignupResult(WeakReference<ContentRequests> fragmentRef,
            @NonNull Context appContext,
            OoiDetailed detailed,
            Boolean success) {
        if (success) {
            final ContentRequests dialogFragment = fragmentRef.get();
            if (dialogFragment != null) {
                Toast.makeText(appContext, R.string.challenges_signup_success, Toast.LENGTH_LONG).show();

                RepositoryManager.instance(appContext).requestSync(Repository.Type.CHALLENGES);

                Analytics.trackFilter(detailed.getId(), detailed.getTitle());
            }
        }
    }

    /**
     * Checks whether the item is already in the local My Map basket. The fragment's state is set
     * before the async update starts, so the UI reflects the change immediately. Then the item is
     * added or removed. Non-members see the My Map help page. Returns null to satisfy the Kotlin
     * Unit callback type.
     */
    private Unit toggleOnMyMap(@NonNull Context context, @NonNull OoiDetailed detailed, @NonNull ContentRequests fragment, Boolean isMember) {
        if (isMember) {
            final RepositoryManager manager = RepositoryManager.instance(context);
            if (!manager.getBaskets().isContainedIn(BasketsRepository.BasketId.MY_MAP.getLocalId(), detailed.getId())) {
                fragment.setOnMyMap(true);
                manager.getBaskets()
                        .updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.ADD, detailed.getId())
                        .async((basket) -> onMyMapItemAdded(fragment, detailed, manager, basket));
            } else {
                fragment.setOnMyMap(false);
                manager.getBaskets()
                        .updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.REMOVE, detailed.getId())
                        .async((basket) -> onMyMapItemRemoved(fragment, detailed, manager, basket));
            }

        } else {
            NavigationActions.showSnippetModule(
                    fragment, new KnowledgePageFragment.Config(NavigationActions.HelpPage.MY_MAP)
            );
        }
        return null;
    }

    /**
     * Tells the fragment which id changed in the updated basket, then syncs both the baskets and
     * My Map repositories.
     */
    private void onMyMapItemAdded(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, @NonNull RepositoryManager manager, Basket basket) {
        fragment.onBasketUpdated(null, basket, new HashSet<String>() {
            {
                add(detailed.getId());
            }
        });

        manager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * Mirror of the add callback for removal.
     */
    private static void onMyMapItemRemoved(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, @NonNull RepositoryManager manager, Basket basket) {
        fragment.onBasketUpdated(null, basket, CollectionUtils.wrapInSet(detailed.getId()));

        manager.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * Members choose a basket in a dialog tagged BOOKMARK; others get the gate's prompt.
     */
    private static Unit showBookmarkDialog(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, Boolean isMember) {
        if (isMember) {
            fragment.showDialog(BasketSelector.newInstance(detailed), BOOKMARK.name());
        } else {
            NavigationActions.showDialog(fragment);
        }
        return null;
    }

    /**
     * Flips the starred state: an already starred basket is unstarred, otherwise starred. Both
     * results go to the same starred listener.
     */
    private static Unit toggleStarredBasket(Context context, @NonNull OoiDetailed detailed, ContentRequests fragment, Boolean isMember) {
        if (isMember) {
            final StarredBasketsRepository starredBasketsRepository = RepositoryManager.instance(context).getStarredBaskets();
            final Basket basket = (Basket) detailed;

            if (starredBasketsRepository.isStarred(basket)) {
                RepositoryManager.instance(context)
                        .getStarredBaskets()
                        .unstar(basket)
                        .async(createStarredListener(fragment, detailed));
            } else {
                RepositoryManager.instance(context)
                        .getStarredBaskets()
                        .star(basket)
                        .async(createStarredListener(fragment, detailed));
            }
        } else {
            NavigationActions.showDialog(fragment);
        }
        return null;
    }

    /**
     * Not static, because it compares this to NEW_REVIEW to pick the comment type. A null
     * membership is treated like a non-member.
     */
    private Unit openNewReviewOrQuestion(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, Boolean isMember) {
        if (isMember != null && isMember) {
            EditCommentFragment.CommentType type = (this == NEW_REVIEW) ? EditCommentFragment.CommentType.REVIEW : EditCommentFragment.CommentType.QUESTION;
            fragment.getNavigator().navigateTo(EditCommentFragment.newInstance(type, detailed.getId(), detailed.getType(), detailed.getTitle()), null);
        } else {
            NavigationActions.showDialog(fragment);
        }
        return null;
    }

    /**
     * A null membership is treated like a non-member. The condition editor is created without a
     * condition id, for this item.
     */
    private static Unit openNewCondition(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, Boolean isMember) {
        if (isMember != null && isMember) {
            fragment.getNavigator().navigateTo(EditConditionFragment.create((String) null, detailed.getId()), null);
        } else {
            NavigationActions.showDialog(fragment);
        }
        return null;
    }


    /**
     * Members and destination apps may proceed; others see the save-offline help page.
     */
    private static Unit handleDownloadRequest(@NonNull ContentRequests fragment, @NonNull Context context,
            @NonNull OoiDetailed detailed,
            @NonNull List<Pair<View, String>> sharedViewPairs,
            Boolean isMember) {
        if (isMember || fragment.getResources().getBoolean(R.bool.destination_app__enabled)) {
            // An item already saved gets a removal confirmation whose value is "remove_download".
            if (OfflineMapsLiveData.containsOoi(context, detailed.getId())) {
                final AlertDialogFragment deleteOfflineMapDialog = AlertDialogFragment.newBuilder()
                        .title(fragment.getString(R.string.save_offline_popup_title))
                        .message(fragment.getString(R.string.save_offline_popup_remove_message))
                        .negativeButton(fragment.getString(R.string.cancel))
                        .positiveButton(fragment.getString(R.string.ok))
                        .values(CollectionUtils.wrap("remove_download"))
                        .build();

                fragment.showDialog(deleteOfflineMapDialog, REQUEST_DOWNLOAD.name());
            } else if (ConnectivityUtils.isNetworkAvailable(context)) {
                // Only one save can run at a time; a running service gives a short "in progress"
                // toast.
                if (!SaveOfflineService.isRunning()) {
                    // Items with more than one image, or facilities with more than one document,
                    // get the popup that offers skipping media. For example, an item with a single
                    // image downloads at once, media included.
                    if ((detailed.getImages() != null && detailed.getImages().size() > 1)
                            || (detailed.getType() == OoiType.FACILITY && ((Facility) detailed).getDocuments().size() > 1)) {

                        fragment.getMapProvider().withMap(mapInteraction -> showDownloadPopup(fragment, context, detailed, mapInteraction));
                    } else {
                        DOWNLOAD.perform(fragment, detailed, sharedViewPairs);
                    }
                } else {
                    Toast.makeText(context, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                }
            } else {
                final Toast toast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT);
                // The offline toast sits at the bottom, centred, lifted by 80 dp converted to
                // pixels.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dpToPxInt(context, 80.0f));
                toast.show();
            }
        } else {
            NavigationActions.showSnippetModule(
                    fragment, new KnowledgePageFragment.Config(NavigationActions.HelpPage.SAVE_OFFLINE)
            );
        }

        return null;
    }

    /**
     * Names the currently selected map style in the message, falling back to the "unknown" string.
     * The checkbox text shows the image count, with 0 when there are no images. The dialog shares
     * the REQUEST_DOWNLOAD tag with the removal dialog; only its "start_download" value tells them
     * apart.
     */
    private static void showDownloadPopup(@NonNull ContentRequests fragment, @NonNull Context context, @NonNull OoiDetailed detailed, MapBoxFragment.MapInteraction mapInteraction) {
        final String unknown = fragment.getString(com.zendelix.skyline.R.string.unknown);
        final BaseMapStyle mapStyle = mapInteraction.getSelectedMap() != null ? mapInteraction.getSelectedMap().getStyle() : null;
        final String mapStyleTitle = mapStyle != null && mapStyle.getTitle() != null
                ? mapStyle.getTitle()
                : unknown;

        fragment.showDialog(AlertDialogFragment.newBuilder()
                .title(fragment.getString(R.string.download))
                .message(FormattedText.ofResource(context, R.string.save_offline_popup_add_message_value).withValue(mapStyleTitle).getText())
                .showCheckbox(true)
                .checkboxText(FormattedText.ofResource(context, R.string.save_offline_popup_checkbox_message).withValue(String.valueOf(detailed.getImages() != null ? detailed.getImages().size() : 0)).getText())
                .checkboxChecked(true)
                .positiveButton(fragment.getString(R.string.download))
                .negativeButton(fragment.getString(R.string.cancel))
                .values(CollectionUtils.wrap("start_download"))
                .build(),
                REQUEST_DOWNLOAD.name()
        );
    }

    /**
     * Members see the GPX dialog under the EXPORT_GPX tag; others get the gate's prompt.
     */
    private static Unit exportGpxResult(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, Boolean isMember) {
        if (isMember) {
            fragment.showDialog(GpxDialogFragment.newInstance(detailed), EXPORT_GPX.name());
        } else {
            NavigationActions.showDialog(fragment);
        }
        return null;
    }

    /**
     * The recorder starts only once the map is available through the fragment's map provider.
     */
    private Unit requestTrackRecording(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, Boolean isMember) {
        if (isMember) {
            fragment.getMapProvider().withMap(mapInteraction -> startTrackRecorder(detailed, fragment, mapInteraction));
        } else {
            NavigationActions.showDialog(fragment);
        }
        return null;
    }

    private void startTrackRecorder(@NonNull OoiDetailed detailed, @NonNull ContentRequests fragment, MapBoxFragment.MapInteraction mapInteraction) {
        // Frames the item's bounding box on the map before recording starts.
        mapInteraction.showMapPoint(MapPointFactory.boundingBoxOf(detailed));

        final TrackRecorder.TemplateMode templateMode = this == START_NAVIGATION ? TrackRecorder.TemplateMode.NAVIGATION : TrackRecorder.TemplateMode.TEMPLATE;

        // The fragment is created even when an existing recorder will be reused, because its
        // arguments are needed for the intent below.
        TrackRecorderModuleFragment trackRecorderFragment = TrackRecorderModuleFragment.createFragment(fragment.requireContext(),
                null, templateMode, detailed.getId(), false, true);

        final Intent wrappedFragmentIntent = new Intent();
        if (trackRecorderFragment.getArguments() != null) {
            wrappedFragmentIntent.putExtras(trackRecorderFragment.getArguments());
        }

        // Hand the arguments to an existing track recorder if there is one, otherwise open a new one
        if (!fragment.getNavigator().bringToFront("track_recorder", wrappedFragmentIntent)) {
            fragment.getNavigator().navigateTo(trackRecorderFragment, null);
        }
    }

    /**
     * Non-members are shown the 3D flight help page instead.
     */
    private static Unit openFlight3d(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed, Boolean isMember) {
        if (isMember) {
            fragment.getNavigator().navigateTo(Ooi3DFragment.newInstance(detailed.getId(), detailed.getTitle()), null);
        } else {
            NavigationActions.showSnippetModule(
                    fragment, new KnowledgePageFragment.Config(NavigationActions.HelpPage.FLIGHT_3D)
            );
        }
        return null;
    }

    /**
     * Tracks analytics only on a confirmed success. Then it syncs challenges and reloads the
     * fragment, so the screen reflects the current state after failures too.
     */
    private static void handleChallengeLeaveResult(OoiDetailed detailed, Context context, @NonNull ContentRequests fragment, Boolean success) {
        if (success != null && success) {
            Analytics.trackSearch(((Challenge) detailed).get("id").toString(), detailed.getTitle());
        }

        RepositoryManager.instance(context).requestSync(Repository.Type.CHALLENGES);

        fragment.reload();
    }

    /**
     * Inflates the menu chosen for this item and keeps the entries that map to an action, are
     * available, and are still visible after updateMenuItem.
     */
    private void showMoreMenu(@NonNull ContentRequests fragment, @NonNull OoiDetailed detailed) {
        final int menuResource = MenuUtils.getMenuResource(fragment.requireContext(), detailed);

        final PopupMenuBuilder builder = new PopupMenuBuilder(fragment.getContext());

        builder.setMenuResource(menuResource);

        Menu menu = builder.getMenu();

        List<MenuItem> availableMenuItems = new ArrayList<>();
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            final VerboseAction action = VerboseAction.fromMenuItemId(item.getItemId());
            final Context context = fragment.requireContext();
            if (action != null && action.isAvailableFor(context, detailed)) {
                MenuUtils.updateMenuItem(context, item, detailed);
                if (item.isVisible()) {
                    availableMenuItems.add(item);
                }
            }
        }

        int numberOfAvailableMenuItems = availableMenuItems.size();
        // Only more than four available entries produce a dialog; with four or fewer nothing is
        // shown here.
        if (numberOfAvailableMenuItems > 4) {
            List<String> titles = new ArrayList<>();
            List<String> stringIds = new ArrayList<>();
            // Starts at index 3, so the first three available entries stay out of the dialog. For
            // example, 6 available entries give a dialog with the entries at indices 3, 4 and 5.
            for (int i = 3; i < numberOfAvailableMenuItems; i++) {
                titles.add(availableMenuItems.get(i).getTitle().toString());
                stringIds.add(Integer.toString(availableMenuItems.get(i).getItemId()));
            }

            // Each dialog entry carries its menu item id as a string value. The dialog closes as
            // soon as an entry is selected.
            final AlertDialogFragment fragementMoreMenu = AlertDialogFragment.newBuilder()
                    .items(titles)
                    .values(stringIds)
                    .singleChoice(true)
                    .negativeButton(fragment.getString(R.string.cancel))
                    .dismissOnSelect(true)
                    .build();
            // Shown through the child fragment manager under the SHOW_MORE_MENU tag.
            fragementMoreMenu.show(fragment.getChildFragmentManager(), SHOW_MORE_MENU.name());
        }
    }
}
