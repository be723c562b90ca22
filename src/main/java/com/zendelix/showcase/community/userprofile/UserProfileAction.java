/*
 * Lists what can be done from a user profile. Each constant both answers whether it is offered,
 * through isAvailable, and carries itself out, through open, which hands the module as a
 * NavigationRequest to performAction. isAvailable checks only a handful of constants, and the rest
 * count as always available. Most actions build a MapListModuleFragment titled from a string
 * resource around a SnippetListFragment builder. That builder filters by the profile's user id,
 * uses an explicit id list, or reads a local basket. Others open detail content, an image viewer
 * or gallery, the community login dialog, registration, or an external URL. OPEN_PURCHASES is
 * offered but does nothing.
 */
package com.zendelix.showcase.community.userprofile;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.api.community.BasketsContentQuery;
import com.zendelix.sdk.api.community.CommentsContentQuery;
import com.zendelix.sdk.api.community.ConditionsContentQuery;
import com.zendelix.sdk.api.community.ToursContentQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.EmptyViewConfig;
import com.zendelix.showcase.content.challenge.CompletedAchievementsFragment;
import com.zendelix.showcase.content.gallery.ImageGalleryFragment;
import com.zendelix.showcase.content.gallery.ImageViewerFragment;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.snippet.datasource.BasketOoiDataSource;
import com.zendelix.showcase.content.verbose.VerboseContentUtils;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.modules.ContentRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.RegistrationFragment;
import com.zendelix.showcase.modules.UserProfileModule;

import java.util.List;

/**
 * Actions that can be performed on a user profile.
 */
public enum UserProfileAction
{
    OPEN_BASKET_DONE,
    OPEN_BASKET_PLANNED,
    OPEN_BASKET_SAVED,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_GALLERY,
    OPEN_HOMEBASE_REGION,
    OPEN_HOMEPAGE,
    OPEN_LOGIN,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_GOOGLE,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_TOURS,
    OPEN_COMPLETED_CHALLENGES;

    /**
     * Six constants get a specific check; OPEN_PURCHASES and every constant without a case reach
     * the final return true.
     */
    public boolean isAvailable(Context context, User profile)
    {
        switch (this) {
            case OPEN_GALLERY:
                // Uses the same VerboseContentUtils.getImages list that the OPEN_GALLERY branch of
                // performAction reads, so an available gallery always has at least one image to
                // show.
                return ((profile != null) && (profile.getImages() != null) && !VerboseContentUtils.getImages(profile).isEmpty());
            case OPEN_SOURCE:
                // Mirrors the guard in the OPEN_SOURCE branch of performAction, so an available
                // source always gets navigated to.
                return ((profile != null) && (profile.getMeta() != null) && (profile.getMeta().getSource() != null) && (profile.getMeta().getSource().getId() != null));
            // The OPEN_HOMEPAGE branch of performAction reads getContact().getHomepage() without
            // checks, so it relies on this test having passed.
            case OPEN_HOMEPAGE:
                // Shown only when the profile has a contact homepage
                return ((profile != null) && (profile.getContact() != null) && (profile.getContact().getHomepage() != null));
            case OPEN_HOMEBASE_REGION:
                // Depends only on the app resource flag; the profile is not consulted.
                return (context.getResources().getBoolean(R.bool.travel_guide__enabled));
            case OPEN_FAVORITE_REGIONS:
                // Unlike the cases above, this reads profile.getRegions() directly, so it needs a
                // non-null profile with a non-null region list.
                return ((profile.getRegions().size() > 0) && (context.getResources().getBoolean(R.bool.travel_guide__enabled)));
            case OPEN_PURCHASES:
                // Falls out of the switch to return true; performAction has an empty case for it.
                break;
            case OPEN_COMPLETED_CHALLENGES:
                // Needs a non-null profile with a non-null achievements list, and the challenges
                // feature flag switched on.
                return ((profile.getAchievements().size() > 0) && (context.getResources().getBoolean(R.bool.challenges__enabled)));
        }

        return true;
    }

    /**
     * Public entry point; the module serves as the NavigationRequest, and the shared elements are
     * handed to navigateTo for the transition.
     */
    public void open(UserProfileModule module, User profile, List<Pair<View, String>> sharedElements)
    {
        performAction(module, profile, sharedElements);
    }

    /**
     * Does not check isAvailable itself. Most cases forward sharedElements, while the login dialog
     * and the URL actions ignore them.
     */
    private void performAction(NavigationRequest nav, User profile, List<Pair<View, String>> sharedElements)
    {
        switch (this) {
            case OPEN_COMMENTS:
                // Lists the profile's comments by user id, with an empty-state icon and message.
                // Tours, conditions and baskets below follow the same shape with their own query,
                // title and empty state.
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.comments),
                        SnippetListFragment
                                .newBuilder()
                                .setContentQuery(CommentsContentQuery.builder()
                                        .userId(profile.getId())
                                        .build())
                                .setEmptyViewConfiguration(EmptyViewConfig.builder()
                                        .icon(R.drawable.comments_empty)
                                        .message(nav.getString(R.string.notice_no_comments))
                                        .build())), sharedElements);
                break;
            case OPEN_COMPLETED_CHALLENGES:
                nav.getNavigationDelegate().navigateTo(CompletedAchievementsFragment.newInstance(profile.getId(), false), sharedElements);
                break;
            case OPEN_PROFILE:
                nav.getNavigationDelegate().navigateTo(UserProfileModule.newInstance(nav.getContext(), profile), sharedElements);
                break;
            case OPEN_LOGIN:
                // Shows the community dialog instead of navigating, passing the constant's name,
                // so renaming OPEN_LOGIN changes the value the dialog receives.
                NavigationActions.showCommunityDialogWithTitle(nav, true, "community", OPEN_LOGIN.name());
                break;
            case OPEN_REGISTER:
                // Builds a new OAX client from requireContext, which throws IllegalStateException
                // when the module is not attached.
                nav.getNavigationDelegate().navigateTo(RegistrationFragment.newInstance(new OAX(nav.requireContext())), sharedElements);
                break;
            case OPEN_HOMEBASE_REGION:
                // Navigates to the profile's primary region, which isAvailable does not check for
                // this action.
                nav.getNavigationDelegate().navigateTo(ContentRequests.create(profile.getPrimaryRegion()), sharedElements);
                break;
            case OPEN_TOURS:
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.tours),
                        SnippetListFragment
                                .newBuilder()
                                .setContentQuery(ToursContentQuery.builder()
                                        .userId(profile.getId())
                                        .build())
                                .setEmptyViewConfiguration(EmptyViewConfig.builder()
                                        .icon(R.drawable.tours_empty)
                                        .message(nav.getString(R.string.tours_no_content))
                                        .build())), sharedElements);
                break;
            case OPEN_PURCHASES:
                break;
            case OPEN_GALLERY:
                // With one image it opens the single viewer, with two or more the gallery, and
                // with none it does nothing. For example, a profile with three images opens
                // ImageGalleryFragment.
                List<Image> userImages = VerboseContentUtils.getImages(profile);

                if (!userImages.isEmpty()) {
                    NavigationRequest request;
                    if (userImages.size() == 1) {
                        request = ImageViewerFragment.newInstance(userImages);
                    }
                    else {
                        request = ImageGalleryFragment.newInstance(userImages);
                    }
                    nav.getNavigationDelegate().navigateTo(request, sharedElements);
                }
                break;
            case OPEN_CONDITIONS:
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.currentConditions),
                        SnippetListFragment
                                .newBuilder()
                                .setContentQuery(ConditionsContentQuery.builder()
                                        .userId(profile.getId())
                                        .build())
                                .setEmptyViewConfiguration(EmptyViewConfig.builder()
                                        .icon(R.drawable.conditions_empty)
                                        .message(nav.getString(R.string.conditions_no_content))
                                        .build())), sharedElements);
                break;
            case OPEN_FAVORITE_REGIONS:
                // Uses the ids of the profile's regions directly, with no content query and no
                // empty-view configuration.
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.regions),
                        SnippetListFragment
                                .newBuilder()
                                .setListIds(CollectionUtils.asIdList(profile.getRegions()))), sharedElements);
                break;
            case OPEN_BASKETS:
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.lists),
                        SnippetListFragment
                                .newBuilder()
                                .setContentQuery(BasketsContentQuery.builder()
                                        .userId(profile.getId())
                                        .build())
                                .setEmptyViewConfiguration(EmptyViewConfig.builder()
                                        .icon(R.drawable.lists_empty)
                                        .message(nav.getString(R.string.empty_list))
                                        .build())), sharedElements);
                break;
            case OPEN_BASKET_PLANNED:
                // These three basket branches never read the profile; each lists the locally
                // stored basket given by its BasketId.
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.basket_planned_short),
                        SnippetListFragment
                                .newBuilder()
                                .setDataSource(new BasketOoiDataSource(BasketsRepository.BasketId.PLANNED.getLocalId()))), sharedElements);
                break;
            case OPEN_BASKET_SAVED:
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.basket_defaultTitle),
                        SnippetListFragment
                                .newBuilder()
                                .setDataSource(new BasketOoiDataSource(BasketsRepository.BasketId.DEFAULT.getLocalId()))), sharedElements);
                break;
            case OPEN_BASKET_DONE:
                nav.getNavigationDelegate().navigateTo(MapListModuleFragment.Companion.createForTitle(nav.getString(R.string.basket_done_short),
                        SnippetListFragment
                                .newBuilder()
                                .setDataSource(new BasketOoiDataSource(BasketsRepository.BasketId.DONE.getLocalId()))), sharedElements);
                break;
            case OPEN_SOURCE:
                // Checks the meta and source again because performAction can run without
                // isAvailable having been called.
                Source profileSource = (profile.getMeta() != null) ? profile.getMeta().getSource() : null;
                if ((profileSource != null) && (profileSource.getId() != null)) {
                    nav.getNavigationDelegate().navigateTo(ContentRequests.create(profileSource), sharedElements);
                }
                break;
            case OPEN_HOMEPAGE:
                VerboseAction.openUrl(nav, profile.getContact().getHomepage());
                break;
            case OPEN_SOCIAL_PROFILE_YOUTUBE:
                // isAvailable does not look at the web profile for the social constants; each
                // branch passes the matching getter's value straight to VerboseAction.openUrl.
                VerboseAction.openUrl(nav, profile.getWebProfile().getYoutube());
                break;
            case OPEN_SOCIAL_PROFILE_FACEBOOK:
                VerboseAction.openUrl(nav, profile.getWebProfile().getFacebook());
                break;
            case OPEN_SOCIAL_PROFILE_INSTAGRAM:
                VerboseAction.openUrl(nav, profile.getWebProfile().getInstagram());
                break;
            case OPEN_SOCIAL_PROFILE_TWITTER:
                VerboseAction.openUrl(nav, profile.getWebProfile().getTwitter());
                break;
            case OPEN_SOCIAL_PROFILE_GOOGLE:
                VerboseAction.openUrl(nav, profile.getWebProfile().getGoogle());
                break;
            case OPEN_SOCIAL_PROFILE_LINKED_IN:
                VerboseAction.openUrl(nav, profile.getWebProfile().getLinkedIn());
                break;
            case OPEN_SOCIAL_PROFILE_XING:
                VerboseAction.openUrl(nav, profile.getWebProfile().getXing());
                break;
            // Every current constant has its own case, so this toast appears only for a constant
            // added to the enum without a matching case.
            default:
                Toast.makeText(nav.getContext(), "Missing implementation for action " + this, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
