/*
 * Shows one user's profile in a fragment. The factory methods pack a title, the user id and
 * optional image and shared-element ids into the arguments. onCreate sets the shared-element
 * transitions and records other users' profiles as recently viewed, and onCreateView collects the
 * binder views and shows the argument image early. onActivityCreated starts observing the view
 * model's profile LiveData: each non-null User is stored and bound to the binders, the toolbar and
 * child snippet fragments, while null switches the loading view to an error state with a reload
 * action. The stored user and the collected binders are reused by the edit, editor and
 * shared-element callbacks.
 */
package com.zendelix.showcase.modules;

import android.content.Context;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.community.ToursContentQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncUtils;
import com.zendelix.sdk.api.sync.UserProfileRepository;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.viewmodel.UserProfileByIdViewModel;
import com.zendelix.showcase.community.userprofile.UserProfileAction;
import com.zendelix.showcase.community.userprofile.UserProfileBinder;
import com.zendelix.showcase.community.userprofile.UserProfileBinder2;
import com.zendelix.showcase.community.userprofile.UserProfileListener;
import com.zendelix.showcase.community.userprofile.views.UserProfilePrimaryImageView;
import com.zendelix.showcase.content.snippet.Snippet;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.DividerConfiguration;
import com.zendelix.showcase.framework.DividerFragment;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;
import com.zendelix.showcase.framework.membership.UserKt;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the profile LiveData observer, the listener handed to UserProfileBinder views, the
 * snippet click and menu listener, and a shared-element provider that merges elements from its
 * binders.
 */
public class UserProfileModule extends NavigationRequest implements
    Observer<User>,
    UserProfileListener,
    SnippetListFragment.ItemClickListener,
    Snippet.SnippetMenuListener,
    TransitionUtils.SharedElementProvider {

  /**
   * Fragment-scoped view model created in onCreate; loadUser observes its profile LiveData.
   */
  private UserProfileByIdViewModel viewModel;
  /**
   * Last non-null profile delivered to showUser, or null until the first one arrives; it is passed
   * as is to the edit screen and to UserProfileAction.open.
   */
  private User user;

  private Toolbar toolbar;
  private LoadingStateView loadingState;
  private TextView publicMessage;
  private FloatingActionButton editButton;

  /**
   * Direct children of content_container that implement UserProfileBinder2, in layout order; it is
   * rebuilt on each onCreateView.
   */
  private List<UserProfileBinder2> contentViews;
  /**
   * Created from the context in onCreateView and passed to every binder in bindUser.
   */
  private FormatterFactory imageLoader;

  /**
   * Creates a user profile module.
   *
   * @param context the application context
   * @param userId  the user id to load
   * @return the created fragment
   */
  public static UserProfileModule newInstance(Context context, String userId, String profileImageId) {
    // Delegates with no shared-element tag.
    return newInstance(context, userId, profileImageId, null);
  }

  public static UserProfileModule newInstance(Context context, String userId, String profileImageId, String sharedRefId) {
    // The own profile is recognised by comparing with the default local profile id: it gets the
    // my-profile title, and any other id gets the generic profile title. userId must not be null
    // because equals is called on it.
    String title = userId.equals(UserProfileRepository.userProfileDefaultLocalId())
        ? context.getString(R.string.community_myProfile)
        : context.getString(R.string.profile);

    return newInstance(title, userId, profileImageId, sharedRefId);
  }

  public static UserProfileModule newInstance(Context context, User user) {
    // findProfileImage may return null, and then no image id is put in the arguments.
    final Image image = UserKt.findProfileImage(user);
    // the own profile is opened by its local id (the profile's id is the server's once it synced)
    return newInstance(context, SyncUtils.getLocalId(user) != null ? SyncUtils.getLocalId(user) : user.getId(), image != null ? image.getId() : null);
  }

  public static UserProfileModule newInstance(Author author) {
    return newInstance(author, null);
  }

  public static UserProfileModule newInstance(Author author, String sharedRefId) {
    // The author's name becomes the module title directly, so no string resource is looked up
    // here.
    return newInstance(author.getName(), author.getId(), author.getProfileImageId(), sharedRefId);
  }

  public static UserProfileModule newInstance(String title, String userId, String profileImageId, String sharedRefId) {
    final Bundle args = new Bundle();
    args.putString("module_title", title);
    args.putString("user_id", userId);
    // The image and shared-ref keys are only written when non-null, so later getString calls
    // return null for them and onCreateView passes that on unchanged.
    if (profileImageId != null) {
      args.putString("image_id", profileImageId);
    }
    if (sharedRefId != null) {
      args.putString("shared_element_ref_tag", sharedRefId);
    }

    final UserProfileModule fragment = new UserProfileModule();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A single set serves as both the enter and the return shared-element transition: bounds and
    // transform changes run together over 250 ms.
    final TransitionSet enterAndReturnTransition = new TransitionSet()
        .setOrdering(TransitionSet.ORDERING_TOGETHER)
        .addTransition(new ChangeBounds())
        .addTransition(new ChangeTransform())
        .setDuration(250);

    setSharedElementEnterTransition(enterAndReturnTransition);
    setSharedElementReturnTransition(enterAndReturnTransition);

    final String userId = getArguments() != null ? getArguments().getString("user_id") : null;
    // A missing id fails during creation, whereas loadUser silently skips a null id.
    if (userId == null) {
      throw new RuntimeException("Cant be started without id argument");
    }

    // ViewModelProvider scoped to this fragment keeps the same view model, and its profile data,
    // across configuration changes.
    viewModel = new ViewModelProvider(this).get(UserProfileByIdViewModel.class);

    // don't store owned profiles in recently viewed
    if (savedInstanceState == null && !userId.equals(UserProfileRepository.userProfileDefaultLocalId())) {
      // add id to recently viewed baskets
      final RepositoryManager repository = RepositoryManager.instance(getContext());
      // This only runs on first creation (savedInstanceState is null), so a recreated fragment
      // does not add the id again; the update's result is not awaited.
      repository.getBaskets().updateItems(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId(),
          BasketsRepository.Utils.BasketOp.ADD, userId).async(null);
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final LayoutHolder holder = LayoutHolder.create(R.layout.fragment_user_profile_module, inflater, container);

    imageLoader = FormatterFactory.of(requireContext());

    toolbar = (Toolbar) holder.findView(R.id.toolbar);
    setupToolbar(toolbar);

    loadingState = (LoadingStateView) holder.findView(R.id.loading_state);
    publicMessage = (TextView) holder.findView(R.id.user_profile_public_message);

    editButton = (FloatingActionButton) holder.findView(R.id.fab_edit);
    editButton.setOnClickListener(this::onEditClicked);

    // prepare content view
    contentViews = new ArrayList<>();
    final ViewGroup contentContainer = (ViewGroup) holder.findView(R.id.content_container);
    // Only direct children are inspected; their order is the order in which binders are bound and
    // asked for shared elements.
    for (int i = 0; i < contentContainer.getChildCount(); i++) {
      final View child = contentContainer.getChildAt(i);
      if (child instanceof UserProfileBinder2) {
        final UserProfileBinder2 binder = (UserProfileBinder2) child;
        contentViews.add(binder);
      }
    }


    // show the profile image from the arguments before the profile is loaded
    if (getArguments() != null) {
      final String imageId = getArguments().getString("image_id");
      final String refId = getArguments().getString("shared_element_ref_tag");
      final UserProfilePrimaryImageView primaryImageView = (UserProfilePrimaryImageView) holder.findView(R.id.user_primary_image);
      // The image id and ref tag may be null when the factory got none, and the view receives them
      // as they are.
      primaryImageView.loadImages(OAGlide.with(this), imageId, refId);
    }

    final View view = holder.getRoot();
    setupRootView(view);

    return view;
  }

  private void onEditClicked(View view) {
    // Opens the edit screen with the last bound user.
    getNavigationDelegate().showModule(EditUserProfileFragment.newInstance(getString(R.string.profile_edit), user), null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Loading starts only here because loadUser uses loadingState, which onCreateView assigns.
    loadUser();
  }

  private void loadUser() {
    // BUSY stays until the first LiveData value reaches onChanged.
    loadingState.setState(LoadingStateView.LoadingState.BUSY);

    if (getArguments() != null) {
      String userId = getArguments().getString("user_id");
      if (userId != null) {
        // The observer is tied to lifecycleOwner(), so updates stop with that owner and a new
        // call re-registers this observer.
        viewModel.getProfile(userId).observe(lifecycleOwner(), this);
      }
    }
  }

  //region LiveData<User> observer

  @Override
  public void onChanged(@Nullable User user) {
    showUser(user);
  }


  /**
   * Treats a null user as a load failure; a non-null user replaces the stored one and is bound
   * again, which happens on every LiveData update.
   */
  public void showUser(@Nullable User user) {
    if (user != null) {
      this.loadingState.setState(LoadingStateView.LoadingState.IDLE);
      this.user = user;
      this.bindUser(user);
    } else {
      loadingState.setState(LoadingStateView.LoadingState.ERRONEOUS);

      // The message and reload listener are only set while a context is attached; the ERRONEOUS
      // state is set either way.
      if (getContext() != null) {
        loadingState.setMessage(getContext().getString(R.string.action_try_reload));
        loadingState.setOnReloadClickListener(this::onReloadClicked);
      }
    }
  }

  private void onReloadClicked(View view) {
    // Delegates reloading to the view model.
    viewModel.reload();
  }

  private void bindUser(@NonNull User user) {
    // For another user's profile the title is built from names. First and last are joined with a
    // space, or whichever exists is used, and an empty result falls back to getTitle(). Example:
    // "Ann"/null gives "Ann", null/"Lee" gives "Lee", and null/null gives getTitle(); if that is
    // null too, the toolbar keeps its title. The own profile instead shows the edit button and the
    // public hint.
    if (!UserProfileRepository.userProfileDefaultLocalId().equals(SyncUtils.getLocalId(user))) {
      String displayName = user.getFirstName();
      if (user.getLastName() != null) {
        displayName = displayName != null ? displayName + " " + user.getLastName() : user.getLastName();
      }
      if (displayName == null || displayName.isEmpty()) {
        displayName = user.getTitle();
      }
      if (displayName != null) {
        toolbar.setTitle(displayName);
      }
    } else {
      editButton.show();
      // owner user specific hint
      publicMessage.setVisibility(View.VISIBLE);
    }


    // One Glide request manager tied to this fragment is shared by all binders, and each binder
    // gets a new OAX built from the context.
    final GlideRequests glideRequests = OAGlide.with(this);
    for (final UserProfileBinder2 binder : contentViews) {
      binder.bind(new OAX(requireContext()), glideRequests, imageLoader, user);
      // Only binders of the UserProfileBinder subtype take this fragment as listener for
      // openEditor.
      if (binder instanceof UserProfileBinder) {
        ((UserProfileBinder) binder).setListener(this);
      }
    }

    // All child sections go into one transaction. The tag checks make repeated bindUser calls (one
    // per LiveData update) add each section at most once.
    FragmentManager fm = getChildFragmentManager();
    final FragmentTransaction ft = fm.beginTransaction();

    // Latest tours are shown only when stats exist and the published count is above zero. In that
    // order, a divider, a snippet showing up to 5 of the user's tours, and a divider with a line
    // and an 80 bottom margin are added to latest_tours_container.
    if (user.getStats() != null && user.getStats().getPublishedToursCount() > 0) {
      if (fm.findFragmentByTag("latest_tours") == null) {
        ft.add(R.id.latest_tours_container, DividerFragment.newInstance(DividerConfiguration.builder()
            .height(32)
            .build(getContext())));

        // list of latest tours
        ft.add(R.id.latest_tours_container,
            Snippet.builder()
                .setTitle(getString(R.string.recentlyEditedPublicProfile))
                .setShowTitle(true)
                .setShowSeeAll(true)
                .setListBuilder(SnippetListFragment.newBuilder()
                    .setContentQuery(ToursContentQuery.builder().userId(user.getId()).build())
                    .setMaxVisibleItems(5))
                .build(),
            "latest_tours");

        ft.add(R.id.latest_tours_container, DividerFragment.newInstance(DividerConfiguration.builder()
            .height(32)
            .showLine(true)
            .marginLeft(16)
            .marginRight(0)
            .marginBottom(80)
            .build(getContext())));


      }
    }

    // The regions section is appended to content_container after the binder views and lists up to
    // 3 regions by id. Its items and its see-all link are only enabled when the travel guide flag
    // is on.
    if (!user.getRegions().isEmpty() && fm.findFragmentByTag("favored_regions") == null) {
      final boolean travelGuideEnabled = getResources().getBoolean(R.bool.travel_guide__enabled);
      // list of favored regions
      ft.add(R.id.content_container, DividerFragment.newInstance(DividerConfiguration.builder()
          .height(32)
          .build(getContext())));

      ft.add(R.id.content_container,
          Snippet.builder()
              .setTitle(getString(R.string.regions))
              .setShowSeeAll(travelGuideEnabled)
              .setListBuilder(SnippetListFragment.newBuilder().setItemsClickable(travelGuideEnabled)
                  .clearActionMenus().setMaxVisibleItems(3)
                  .setListIds(CollectionUtils.asIdList(user.getRegions())))
              .build(),
          "favored_regions");
    }

    // commit only if something was added and the fragment can still run transactions
    if (!ft.isEmpty() && FragmentTransactionKt.canExecuteTransaction(this)) {
      // When the transaction is skipped, the tags stay absent, so the next bindUser call tries to
      // add the sections again.
      ft.commit();
    }
  }

  //endregion

  //region UserProfileListener

  @Override
  public void openEditor(@NonNull UserProfileAction action) {
    // Hands the stored user and the binders' merged shared elements (requested with no arguments)
    // to the action.
    action.open(this, user, loadSharedElements());
  }

  //endregion

  //region SnippetListFragment.ItemClickListener

  @Override
  public void onSnippetMenu(@NonNull Snippet snippet) {
    // Delegates to the shared navigation helper, which opens the snippet's own module.
    NavigationActions.showSnippetModule(this, snippet);
  }

  @Override
  public void onItemClick(@NonNull SnippetListFragment xFragment, @NonNull OoiSnippet ooiSnippet) {
    // Passes the list fragment along with the clicked item so the helper can open it from that
    // list's builder.
    NavigationActions.openSnippetFromBuilder(xFragment, ooiSnippet);
  }

  //endregion

  @Override
  public List<Pair<View, String>> loadSharedElements(@Nullable Object... snippetsOpenAction) {
    // Merges elements from each binder that implements SharedElementProvider, in contentViews
    // order. Null lists are skipped, and the result is never null: it is empty when no binder
    // provides any.
    final List<Pair<View, String>> sharedElements = new ArrayList<>();
    for (UserProfileBinder2 binder : contentViews) {
      if (binder instanceof TransitionUtils.SharedElementProvider) {
        final TransitionUtils.SharedElementProvider provider = (TransitionUtils.SharedElementProvider) binder;
        final List<Pair<View, String>> providerElements = provider.loadSharedElements(snippetsOpenAction);
        if (providerElements != null) {
          sharedElements.addAll(providerElements);
        }
      }
    }
    return sharedElements;
  }
}
