/*
 * Shows a list of OoiSnippet items in a RecyclerView whose look and behaviour come from options
 * the nested Builder writes into the fragment's arguments Bundle. onCreate reads those options
 * back, or reads the saved instance state when recreated. onCreateView then wires the adapter
 * callbacks, padding, decorations, orientation and snapping. Action-mode items restore or delete
 * the selected rows at once and commit the change only when the undo snackbar closes without its
 * action; other items bookmark rows or pause and resume watching. The optional listener fields are
 * each checked for null before use. The fields mode, orientation, snackbar, selectedId and
 * listEnabled are shared across the lifecycle methods.
 */
package com.zendelix.showcase.content.snippet;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.ColorRes;
import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendelix.format.FormattedText;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.community.ContentQuery;
import com.zendelix.sdk.api.community.UserRecommendationsQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences;
import com.zendelix.showcase.content.ContentListFragment;
import com.zendelix.showcase.content.EmptyViewConfig;
import com.zendelix.showcase.content.OoiTitleFormatter;
import com.zendelix.showcase.content.SelectableListAdapter;
import com.zendelix.showcase.content.snippet.datasource.BasketOoiDataSource;
import com.zendelix.showcase.content.snippet.datasource.AvalancheDataSource;
import com.zendelix.showcase.content.snippet.datasource.BasketsDataSource;
import com.zendelix.showcase.content.snippet.datasource.ContentDataSource;
import com.zendelix.showcase.content.snippet.datasource.EmptyDataSource;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.ImagesDataSource;
import com.zendelix.showcase.content.snippet.datasource.ListDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.content.snippet.datasource.RecommendationsDataSource;
import com.zendelix.showcase.content.snippet.datasource.RelatedDataSource;
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource;
import com.zendelix.showcase.content.snippet.datasource.ToggleDataSource;
import com.zendelix.showcase.content.verbose.BasketSelector;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.user.UserFeatureGate;
import com.zendelix.showcase.livedata.PagedLiveData;
import com.zendelix.showcase.livecontent.LoadResult;
import com.zendelix.showcase.viewmodel.BaseDataViewModel;
import com.zendelix.showcase.viewmodel.BundleSnippetViewModel;
import com.zendelix.showcase.viewmodel.ChallengeSignupViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.showcase.framework.DividerConfiguration;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.decoration.DividerDecoration;
import com.zendelix.showcase.framework.decoration.GroupDividerDecoration;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.util.SnippetUtils;
import com.zendelix.showcase.offline.OfflineMapManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * Implements the adapter's click, long-click and action callbacks so the adapter can ask this
 * fragment for permission and report actions. Also serves as the basket selector's result
 * listener, the shared-element source for transitions and the button listener for the terms
 * dialog.
 */
public class SnippetListFragment extends ContentListFragment<OoiSnippet> implements
    SnippetAdapter.AdapterActionListener, SnippetAdapter.AdapterClickListener, SnippetAdapter.AdapterLongClickListener,
    SnippetCallback, BasketSelector.BasketAddListener, TransitionUtils.SharedElementProvider,
    AlertDialogFragment.OnButtonClickListener {

  /**
   * Receives every load result from onDataLoaded, after any pull-to-refresh spinner has been
   * stopped; despite its name it is a SnippetsLoadedListener.
   */
  @BaseFragment.ChildListener
  private SnippetsLoadedListener selectionListener;

  /**
   * Told about a snippet only through onSnippetAction; onSnippetClick just answers whether a click
   * is allowed.
   */
  @BaseFragment.ChildListener
  private ItemClickListener clickListener;

  /**
   * Gets the first chance to handle every action-mode item; when it reports the item as handled,
   * the built-in restore, delete, bookmark and watching branches are skipped.
   */
  @BaseFragment.ChildListener
  private ActionModeListener actionModeListener;

  /**
   * Notified only while item snapping is on, because scrollListener is registered only then.
   */
  @BaseFragment.ChildListener
  private VisibleItemListener visibleItemListener;

  /**
   * Consulted only after the itemsClickable or itemsLongClickable flag has allowed the gesture;
   * when absent, every permitted gesture is allowed.
   */
  @BaseFragment.ChildListener
  private SnippetClickPolicy clickPolicy;

  /**
   * Assigned in createViewModel; ViewModelProvider scoped to this fragment hands back the same
   * instance on each call.
   */
  private BundleSnippetViewModel snippetViewModel;
  /**
   * Created in onCreate and observed from onActivityCreated; its challenge state decides when the
   * terms dialog appears.
   */
  private ChallengeSignupViewModel termsViewModel;

  /**
   * RecyclerView.VERTICAL or HORIZONTAL. It picks the scroll-state slot, decides whether ads are
   * configured and whether the list is wrapped in a SwipeRefreshLayout.
   */
  private int orientation;
  /**
   * Normalized through OoiTitleFormatter.normalizeMode in onCreate. It chooses the default
   * paddings, the layout manager (mode 4 vertical gives a staggered grid) and the decorations
   * (modes 1, 2, 7, 8 and 12).
   */
  private int mode;
  /**
   * A color resource id rather than a color value; 0 leaves the RecyclerView background untouched.
   */
  private int backgroundColor;
  private boolean itemSnapping;
  private boolean nestedScrolling;
  private boolean itemsClickable;
  private boolean itemsLongClickable;
  private boolean swipeToRefresh;
  private boolean enableAds;
  private boolean showCopyrights;
  private boolean showTitles;
  private boolean showAudioGuide;

  /**
   * Padding for each item, handed to the adapter as is; null makes createSnippetAdapter use the
   * per-mode default.
   */
  private int[] itemPadding;
  /**
   * Four values in setPaddingRelative order (start, top, end, bottom); null makes onCreateView use
   * the per-mode default.
   */
  private int[] recyclerPadding;
  /**
   * Menu resource ids passed to the adapter; null means no action menus.
   */
  private int[] actionMenus;
  /**
   * Kept separately for each orientation so that a state saved in one orientation is never applied
   * to a layout in the other orientation.
   */
  private Parcelable horizontalScrollState;
  private Parcelable verticalScrollState;

  /**
   * The only tracked snackbar. Any new one dismisses the previous first, which fires the old one's
   * onDismissed and commits its pending restore or delete.
   */
  private Snackbar snackbar;

  /**
   * Created in onCreate; setItemSnapping attaches it to the RecyclerView or detaches it.
   */
  private LinearSnapHelper snapHelper;

  @NonNull
  @Override
  protected SelectableListAdapter createContainer() {
    // createSnippetAdapter reads mode, itemPadding, actionMenus and the show flags, so onCreate
    // must already have filled them when this runs.
    return createSnippetAdapter();
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder builderFrom(@NonNull Bundle bundle) {
    // Starts from the options already stored in an arguments Bundle, so they can be changed and
    // built into a new fragment.
    return new Builder(bundle);
  }

  /**
   * Collects list options and writes them with toBundle under string keys that onCreate and
   * onSaveInstanceState also use; a key renamed in one place silently falls back to its default in
   * the others. Each data-source setter replaces the previous data source, so the last one called
   * wins.
   */
  public static class Builder {

    private int orientation;
    private OoiDataSource dataSource;
    private int mode;
    private int backgroundColor;
    private boolean itemSnapping;
    private boolean nestedScrolling;
    private boolean itemsClickable;
    private boolean itemsLongClickable;
    private boolean swipeToRefresh;
    private boolean showTitles;
    private boolean showCopyrights;
    private boolean showAudioGuide;
    private int[] itemPadding;
    private int[] recyclerPadding;
    private EmptyViewConfig emptyViewConfig;
    private int[] actionMenus;
    private boolean enableAds;
    /**
     * -1 means no limit; createSnippetAdapter only applies values of 0 or more.
     */
    private int maxVisibleItems;

    private boolean pendingFlag;

    /**
     * These defaults match the fallbacks the Bundle constructor and onCreate use. The exception is
     * actionMenus: here it starts with the bookmark menu, while a Bundle without "action_menus"
     * yields null.
     */
    public Builder() {
      orientation = RecyclerView.VERTICAL;
      dataSource = null;
      mode = 2;
      backgroundColor = 0;
      itemSnapping = false;
      nestedScrolling = true;
      itemsClickable = true;
      itemsLongClickable = true;
      swipeToRefresh = true;
      showTitles = true;
      showCopyrights = true;
      showAudioGuide = false;
      itemPadding = null;
      recyclerPadding = null;
      emptyViewConfig = null;
      actionMenus = new int[]{
          R.menu.bookmark_menu
      };
      enableAds = true;
      maxVisibleItems = -1;
      pendingFlag = false;
    }

    public Builder(@NonNull Bundle bundle) {
      // Every read has the same fallback that toBundle's omitted or default values imply.
      // getParcelable and getIntArray return null for keys that were never written.
      orientation = bundle.getInt("orientation", RecyclerView.VERTICAL);
      dataSource = bundle.getParcelable("ooi_data_source");
      // The mode is normalized on read, the same way the fragment normalizes it in onCreate.
      mode = OoiTitleFormatter.normalizeMode(bundle.getInt("mode", 2));
      backgroundColor = bundle.getInt("background_color", 0);
      itemSnapping = bundle.getBoolean("item_snapping_enabled", false);
      nestedScrolling = bundle.getBoolean("nested_scrolling_enabled", true);
      itemsClickable = bundle.getBoolean("items_clickable", true);
      itemsLongClickable = bundle.getBoolean("items_long_clickable", true);
      swipeToRefresh = bundle.getBoolean("swipe_to_refresh", true);
      showTitles = bundle.getBoolean("show_snippet_titles", true);
      showCopyrights = bundle.getBoolean("show_snippet_copyrights", true);
      itemPadding = bundle.getIntArray("item_padding");
      recyclerPadding = bundle.getIntArray("recyclerview_padding");
      emptyViewConfig = bundle.getParcelable("empty_view_configuration");
      actionMenus = bundle.getIntArray("action_menus");
      enableAds = bundle.getBoolean("enable_ads", true);
      maxVisibleItems = bundle.getInt("max_visible_items", -1);
      showAudioGuide = bundle.getBoolean("show_audio_guide", false);
    }

    public Builder setOrientation(int orientation) {
      this.orientation = orientation;
      return this;
    }

    public Builder setDataSource(OoiDataSource dataSource) {
      this.dataSource = dataSource;
      return this;
    }

    /**
     * Set the list of ooi ids to be loaded as snippets.
     *
     * @param ooiIds list of ooi ids
     */
    public Builder setListIds(List<String> ooiIds) {
      this.dataSource = new ListDataSource(ooiIds);
      return this;
    }

    public Builder setShowTitles(boolean show) {
      this.showTitles = show;
      return this;
    }

    public Builder setShowCopyrights(boolean show) {
      this.showCopyrights = show;
      return this;
    }

    /**
     * Set the list of ooi ids to be loaded as snippets.
     *
     * @param ooiIds  list of ooi ids
     */
    public Builder setListIdsWithOption(List<String> ooiIds, int options) {
      this.dataSource = new ListDataSource(ooiIds);
      // The options value goes to the data source itself and travels with it when the source is
      // parceled into the Bundle.
      this.dataSource.setOptions(options);
      return this;
    }

    public Builder setSearchQuery(String query) {
      this.dataSource = new BasketOoiDataSource(query);
      return this;
    }

    public Builder setFilterQuery(FilterQueryX query) {
      this.dataSource = new FilterDataSource(query);
      return this;
    }

    public Builder setContentQuery(ContentQuery query) {
      this.dataSource = new ContentDataSource(query);
      return this;
    }

    public Builder setRelatedQuery(RelatedQuery query) {
      this.dataSource = new RelatedDataSource(query);
      return this;
    }

    public Builder setRecommendationsQuery(UserRecommendationsQuery query) {
      this.dataSource = new RecommendationsDataSource(query);
      return this;
    }

    public Builder setRepositoryQuery(RepositoryQuery query) {
      this.dataSource = new RepositoryQueryOoiDataSource(query);
      return this;
    }

    public Builder setRepositoryQueryWithOption(RepositoryQuery query, int options) {
      this.dataSource = new RepositoryQueryOoiDataSource(query);
      this.dataSource.setOptions(options);
      return this;
    }

    public Builder setDataSourceFlags(boolean excludeDeleted, boolean onlyDeleted) {
      // Picks ToggleDataSource from the two flags, passed in the order excludeDeleted,
      // onlyDeleted.
      this.dataSource = new ToggleDataSource(excludeDeleted, onlyDeleted);
      return this;
    }

    public Builder setAvalancheReportQuery(AvalancheReportQuery query, int options) {
      this.dataSource = new AvalancheDataSource(query);
      this.dataSource.setOptions(options);
      return this;
    }

    public Builder setProjectBasketsQuery(ProjectBasketsQuery query) {
      this.dataSource = new BasketsDataSource(query);
      return this;
    }

    public Builder setEmptyDataSource() {
      this.dataSource = new EmptyDataSource();
      return this;
    }

    public Builder setImages(List<Image> images) {
      this.dataSource = new ImagesDataSource(images);
      return this;
    }

    public Builder setMode(int mode) {
      // Stored unnormalized; it is normalized only when read back from a Bundle.
      this.mode = mode;
      return this;
    }

    public Builder setBackgroundColor(@ColorRes int background) {
      // Resolved later with ContextCompat.getColor, so it must be a color resource id; 0 keeps the
      // default background.
      this.backgroundColor = background;
      return this;
    }

    public Builder setItemSnapping(boolean enabled) {
      this.itemSnapping = enabled;
      return this;
    }

    public Builder setNestedScrolling(boolean enabled) {
      this.nestedScrolling = enabled;
      return this;
    }

    public Builder setItemsClickable(boolean clickable) {
      // A single flag sets both gestures alike; use the two-argument form to set them separately.
      return setItemsClickableAndLongClickable(clickable, clickable);
    }

    public Builder setItemsClickableAndLongClickable(boolean clickable, boolean longClickable) {
      this.itemsClickable = clickable;
      this.itemsLongClickable = longClickable;
      return this;
    }

    public Builder setItemPadding(int[] padding) {
      this.itemPadding = padding;
      return this;
    }

    public Builder setEmptyViewConfiguration(EmptyViewConfig configuration) {
      this.emptyViewConfig = configuration;
      return this;
    }

    public Builder setActionMenus(@MenuRes int... menus) {
      // The varargs array is stored by reference and later put into the Bundle as is.
      this.actionMenus = menus;
      return this;
    }

    public Builder clearActionMenus() {
      // With null, toBundle writes no "action_menus" key, and the fragment then reads null and
      // shows no action menus.
      this.actionMenus = null;
      return this;
    }

    public Builder setSwipeToRefresh(boolean swipeToRefresh) {
      this.swipeToRefresh = swipeToRefresh;
      return this;
    }

    public Builder setEnableAds(boolean enableAds) {
      this.enableAds = enableAds;
      return this;
    }

    public Builder setMaxVisibleItems(int max) {
      // A negative value such as the default -1 leaves the adapter without a limit; 0 or more is
      // applied.
      this.maxVisibleItems = max;
      return this;
    }

    public Builder setShowAudioGuide(boolean showAudioGuide) {
      this.showAudioGuide = showAudioGuide;
      return this;
    }

    /**
     * Nullable values are written only when set, so an absent key reads back as null. Primitive
     * options are always written, so a round trip keeps them exactly.
     */
    public Bundle toBundle() {
      Bundle bundle = new Bundle();

      bundle.putInt("orientation", orientation);
      if (dataSource != null) {
        bundle.putParcelable("ooi_data_source", dataSource);
      }
      bundle.putInt("mode", mode);
      bundle.putInt("background_color", backgroundColor);
      bundle.putBoolean("item_snapping_enabled", itemSnapping);
      bundle.putBoolean("nested_scrolling_enabled", nestedScrolling);
      bundle.putBoolean("items_clickable", itemsClickable);
      bundle.putBoolean("items_long_clickable", itemsLongClickable);
      bundle.putBoolean("swipe_to_refresh", swipeToRefresh);
      bundle.putBoolean("show_snippet_copyrights", showCopyrights);
      bundle.putBoolean("show_snippet_titles", showTitles);
      bundle.putBoolean("enable_ads", enableAds);
      bundle.putInt("max_visible_items", maxVisibleItems);
      bundle.putBoolean("show_audio_guide", showAudioGuide);

      if (itemPadding != null) {
        bundle.putIntArray("item_padding", itemPadding);
      }

      if (recyclerPadding != null) {
        bundle.putIntArray("recyclerview_padding", recyclerPadding);
      }

      if (emptyViewConfig != null) {
        bundle.putParcelable("empty_view_configuration", emptyViewConfig);
      }

      if (actionMenus != null) {
        bundle.putIntArray("action_menus", actionMenus);
      }

      return bundle;
    }

    public SnippetListFragment build() {
      SnippetListFragment fragment = new SnippetListFragment();
      // Passing options as fragment arguments lets the system recreate the fragment later with the
      // same configuration.
      fragment.setArguments(toBundle());
      return fragment;
    }

    public OoiDataSource getDataSource() {
      return dataSource;
    }

    public int[] getActionMenus() {
      return actionMenus;
    }

    public boolean isItemsClickable() {
      return itemsClickable;
    }

    public boolean isItemsLongClickable() {
      return itemsLongClickable;
    }
  }

  ;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Fields are first set to defaults, then overwritten by saved state when recreated or by the
    // arguments on first creation; saved state wins because it reflects changes made at runtime,
    // such as setItemSnapping.
    super.onCreate(savedInstanceState);

    snapHelper = new LinearSnapHelper();
    orientation = RecyclerView.VERTICAL;

    nestedScrolling = true;

    itemsClickable = true;
    itemsLongClickable = true;

    showCopyrights = true;
    showTitles = true;

    backgroundColor = 0;

    Bundle bundle = getArguments();
    // enableAds always comes from the arguments, even on recreation, because onSaveInstanceState
    // never writes it.
    if (bundle == null) {
      enableAds = true;
    } else {
      enableAds = bundle.getBoolean("enable_ads", true);
    }

    // The three show flags are read here without an explicit default, so a missing key gives
    // false; onSaveInstanceState always writes them, so a state it produced always holds them.
    if (savedInstanceState != null) {
      orientation = savedInstanceState.getInt("orientation", RecyclerView.VERTICAL);
      mode = savedInstanceState.getInt("mode", 2);
      backgroundColor = savedInstanceState.getInt("background_color", 0);
      itemSnapping = savedInstanceState.getBoolean("item_snapping_enabled", false);
      nestedScrolling = savedInstanceState.getBoolean("nested_scrolling_enabled", true);
      itemsClickable = savedInstanceState.getBoolean("items_clickable", true);
      itemsLongClickable = savedInstanceState.getBoolean("items_long_clickable", true);
      swipeToRefresh = savedInstanceState.getBoolean("swipe_to_refresh", true);
      horizontalScrollState = savedInstanceState.getParcelable("state_recycler_view_horizontal");
      verticalScrollState = savedInstanceState.getParcelable("state_recycler_view_vertical");
      itemPadding = savedInstanceState.getIntArray("item_padding");
      recyclerPadding = savedInstanceState.getIntArray("recyclerview_padding");
      actionMenus = savedInstanceState.getIntArray("action_menus");
      showCopyrights = savedInstanceState.getBoolean("show_snippet_copyrights");
      showTitles = savedInstanceState.getBoolean("show_snippet_titles");
      showAudioGuide = savedInstanceState.getBoolean("show_audio_guide");
    } else {
      // On first creation there is no scroll position to restore.
      horizontalScrollState = null;
      verticalScrollState = null;

      if (bundle != null) {
        orientation = bundle.getInt("orientation", RecyclerView.VERTICAL);
        mode = bundle.getInt("mode", 2);
        backgroundColor = bundle.getInt("background_color", 0);
        itemSnapping = bundle.getBoolean("item_snapping_enabled", false);
        nestedScrolling = bundle.getBoolean("nested_scrolling_enabled", true);
        itemsClickable = bundle.getBoolean("items_clickable", true);
        itemsLongClickable = bundle.getBoolean("items_long_clickable", true);
        swipeToRefresh = bundle.getBoolean("swipe_to_refresh", true);
        itemPadding = bundle.getIntArray("item_padding");
        recyclerPadding = bundle.getIntArray("recyclerview_padding");
        actionMenus = bundle.getIntArray("action_menus");
        showCopyrights = bundle.getBoolean("show_snippet_copyrights", true);
        showTitles = bundle.getBoolean("show_snippet_titles", true);
        showAudioGuide = bundle.getBoolean("show_audio_guide", false);
      } else {
        // Without arguments mode falls back to 2, the Builder's default; the other fields keep the
        // defaults set above.
        mode = 2;
      }
    }

    // Normalization runs after either source, so restored and fresh modes go through the same
    // mapping.
    mode = OoiTitleFormatter.normalizeMode(mode);
    termsViewModel = new ViewModelProvider(this).get(ChallengeSignupViewModel.class);
  }

  @CallSuper
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Each new challenge state may open the terms dialog; the observer follows lifecycleOwner(),
    // so emissions stop with that lifecycle.
    termsViewModel.getChallengeState().observe(lifecycleOwner(), this::showTermsDialog);
  }

  /**
   * Shows a dialog only when the state asks for terms acceptance and builds one. The tag
   * "terms_conditions_dialog" is what onClick checks to route the button answer back to
   * termsViewModel.
   */
  private void showTermsDialog(@Nullable ChallengeSignupViewModel.ChallengeState state) {
    if (state != null && state.isAcceptTermsRequired()) {
      AlertDialogFragment dialog = state.buildAcceptTermsDialog(requireContext());
      if (dialog != null) {
        showDialog(dialog, "terms_conditions_dialog");
      }
    }
  }

  @Override
  protected void restoreLayoutState() {
    // Only the state saved for the current orientation is applied. For example, a vertical list
    // recreated with only horizontalScrollState set keeps its default position.
    if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
      if (orientation == RecyclerView.HORIZONTAL && horizontalScrollState != null) {
        getRecyclerView().getLayoutManager().onRestoreInstanceState(horizontalScrollState);
      } else if (orientation == RecyclerView.VERTICAL && verticalScrollState != null) {
        getRecyclerView().getLayoutManager().onRestoreInstanceState(verticalScrollState);
      }
    }
  }

  @CallSuper
  @Override
  protected void onDataLoaded(LoadResult<OoiSnippet> result) {
    // The RecyclerView's parent is a SwipeRefreshLayout only in vertical orientation with
    // swipe-to-refresh on (see applyOrientation); its spinner started by onRefresh stops here.
    if (getRecyclerView() != null && getRecyclerView().getParent() instanceof SwipeRefreshLayout) {
      ((SwipeRefreshLayout) getRecyclerView().getParent()).setRefreshing(false);
    }

    if (selectionListener != null) {
      selectionListener.onSnippetsLoaded(this, result);
    }
  }

  @Override
  protected BaseDataViewModel<OoiSnippet> createViewModel() {
    // Keeps a typed reference while the base class gets the generic BaseDataViewModel.
    snippetViewModel = new ViewModelProvider(this).get(BundleSnippetViewModel.class);
    return snippetViewModel;
  }

  protected SnippetAdapter createSnippetAdapter() {
    int[] paddings;

    if (itemPadding == null) {
      // An explicit itemPadding always wins over the per-mode default.
      paddings = OoiTitleFormatter.getItemPadding(requireContext(), mode);
    } else {
      paddings = itemPadding;
    }

    SnippetAdapter adapter = new SnippetAdapter(this, mode, showCopyrights, showTitles, paddings, actionMenus, showAudioGuide);

    int max = -1;
    // The limit is read from the arguments rather than from a field, so it is not part of the
    // saved instance state. For example, "max_visible_items" = 3 calls setMaxVisibleItems(3),
    // while the default -1 leaves the adapter unlimited.
    Bundle bundle = getArguments();
    if (bundle != null) {
      max = getArguments().getInt("max_visible_items", -1);
    }
    if (max >= 0) {
      adapter.setMaxVisibleItems(max);
    }

    return adapter;
  }

  @Override
  protected RecyclerView.LayoutManager createLayoutManager(Context context) {
    // Only mode 4 in vertical orientation becomes a grid. The span count is how many items of the
    // mode's width, each plus the list's horizontal padding, fit into the screen width minus that
    // padding, rounded down.
    if (mode == 4 && orientation == RecyclerView.VERTICAL) {
      // Custom StaggeredGridLayoutManager:

      ViewGroup.LayoutParams itemLayoutParams = OoiTitleFormatter.getItemLayoutParams(context, mode);
      int[] padding = OoiTitleFormatter.getRecyclerPadding(context, mode);
      int totalPadding = padding[0] + padding[2];
      // Example: widthPixels 1080, padding[0] 16 and padding[2] 16 give totalPadding 32; with an
      // item width of 300 this is floor((1080 - 32) / (32 + 300)) = floor(3.15) = 3 spans.
      int itemsPerColumn = (int) Math.floor((float) (getResources().getDisplayMetrics().widthPixels - totalPadding) / (float) (totalPadding + itemLayoutParams.width));

      return new StaggeredGridLayoutManager(itemsPerColumn, RecyclerView.VERTICAL);
    }

    // Every other mode and orientation uses the base class's layout manager.
    return super.createLayoutManager(context);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The base class creates the RecyclerView and adapter here, so every getAdapter and
    // getRecyclerView call below depends on this call coming first.
    View view = super.onCreateView(inflater, container, savedInstanceState);

    ((SnippetAdapter) getAdapter()).setItemsClickable(itemsClickable);
    ((SnippetAdapter) getAdapter()).setItemsLongClickable(itemsLongClickable);
    ((SnippetAdapter) getAdapter()).setClickListener((SnippetAdapter.AdapterClickListener) this);
    ((SnippetAdapter) getAdapter()).setLongClickListener((SnippetAdapter.AdapterLongClickListener) this);
    ((SnippetAdapter) getAdapter()).setSnippetCallback((SnippetCallback) this);
    ((SnippetAdapter) getAdapter()).setActionListener((SnippetAdapter.AdapterActionListener) this);

    // Ad spacing is set only when ads are enabled and the list is vertical, the same condition
    // shouldShowAds uses.
    if (shouldShowAds()) {
      int snippetFrequency = 6;

      int chunkFrequency = 21;

      ((SnippetAdapter) getAdapter()).setAdSnippetFrequency(snippetFrequency);
      ((SnippetAdapter) getAdapter()).setAdChunkFrequency(chunkFrequency);
    }

    getRecyclerView().setNestedScrollingEnabled(nestedScrolling);

    // This local shadows the itemPadding field: it holds the RecyclerView's own padding, taken
    // from recyclerPadding or the per-mode default.
    int[] itemPadding = recyclerPadding;

    if (itemPadding == null) {
      itemPadding = OoiTitleFormatter.getRecyclerPadding(requireContext(), mode);
    }

    // Adjust padding
    getRecyclerView().setPaddingRelative(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);

    // backgroundColor is a resource id, so it is resolved to a color value before being applied.
    if (backgroundColor != 0) {
      getRecyclerView().setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColor));
    }

    // Modes 7, 8 and 12 get group dividers, mode 2 gets SnippetDecoration and mode 1 gets dividers
    // with spacing 32 and inset 16, including one after the last item; no other mode gets a
    // decoration here.
    if (getMode() == 7 || getMode() == 8 || getMode() == 12) {
      getRecyclerView().addItemDecoration(new GroupDividerDecoration(getContext(), R.color.customer_colors__group_b, R.color.oa_gray_divider));
    }

    if (getMode() == 2) {
      getRecyclerView().addItemDecoration(new SnippetDecoration(requireContext()));
    }

    if (getMode() == 1) {
      getRecyclerView().addItemDecoration(new DividerDecoration(DividerConfiguration.builder()
          .spacing(32)
          .inset(16)
          .includeLast(true)
          .build(getContext())));
    }

    // applyOrientation may move the RecyclerView into or out of a SwipeRefreshLayout, so it runs
    // after the padding and layout manager are in place.
    applyOrientation(orientation);
    setItemSnapping(itemSnapping);
    // Applies a listEnabled value that setListEnabled stored before this view existed.
    getRecyclerView().setEnabled(listEnabled);
    getRecyclerView().setImportantForAccessibility(listEnabled ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // These keys mirror those read in onCreate's saved-state branch; enableAds is deliberately not
    // among them, since onCreate reads it only from the arguments.
    outState.putInt("orientation", orientation);

    outState.putInt("mode", mode);

    outState.putInt("background_color", backgroundColor);

    outState.putBoolean("item_snapping_enabled", itemSnapping);
    outState.putBoolean("nested_scrolling_enabled", nestedScrolling);

    outState.putBoolean("items_clickable", itemsClickable);
    outState.putBoolean("items_long_clickable", itemsLongClickable);

    outState.putBoolean("swipe_to_refresh", swipeToRefresh);

    outState.putBoolean("show_snippet_copyrights", showCopyrights);
    outState.putBoolean("show_snippet_titles", showTitles);

    outState.putBoolean("show_audio_guide", showAudioGuide);

    // Captures the live scroll position into the slot for the current orientation; the other slot
    // keeps whatever it held before.
    saveLayoutState();

    if (horizontalScrollState != null) {
      outState.putParcelable("state_recycler_view_horizontal", horizontalScrollState);
    }

    if (verticalScrollState != null) {
      outState.putParcelable("state_recycler_view_vertical", verticalScrollState);
    }

    if (itemPadding != null) {
      outState.putIntArray("item_padding", itemPadding);
    }

    if (recyclerPadding != null) {
      outState.putIntArray("recyclerview_padding", recyclerPadding);
    }

    if (actionMenus != null) {
      outState.putIntArray("action_menus", actionMenus);
    }

    // The base class saves its own state after this fragment's keys are written.
    super.onSaveInstanceState(outState);
  }

  private void saveLayoutState() {
    if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
      // Without a RecyclerView or layout manager, such as after the view is destroyed, the
      // previously kept states are saved unchanged.
      Parcelable state = getRecyclerView().getLayoutManager().onSaveInstanceState();
      if (orientation == RecyclerView.HORIZONTAL) {
        horizontalScrollState = state;
      } else {
        verticalScrollState = state;
      }
    }
  }

  @Override
  public boolean onSnippetClick(OoiSnippet snippet) {
    if (!itemsClickable) {
      return false;
    }

    // Ask policy if action is allowed
    if (clickPolicy != null) {
      return clickPolicy.allowClick(this, snippet);
    }

    return true;
  }

  @Override
  public boolean onSnippetLongClick(OoiSnippet snippet) {
    if (!itemsLongClickable) {
      return false;
    }

    // Ask policy if action is allowed
    if (clickPolicy != null) {
      return clickPolicy.allowLongClick(this, snippet);
    }

    return true;
  }

  @Override
  public void onSnippetAction(OoiSnippet snippet) {
    if (clickListener != null) {
      clickListener.onItemClick(this, snippet);
    }
  }

  /**
   * The only value CHALLENGE_SIGNUP is the one onAction reacts to.
   */
  public enum ChallengeAction {
    CHALLENGE_SIGNUP
  }

  @Override
  public void onAction(String id, ChallengeAction action) {
    if (action == ChallengeAction.CHALLENGE_SIGNUP) {
      // Signup needs a logged-in user, so the login state is checked first and the answer goes to
      // onLoginResult with the same id.
      UserFeatureGate.observeHasUser(this, loggedIn -> onLoginResult(id, loggedIn));
    }
  }

  /**
   * Returns Unit through null to fit the Kotlin lambda. A logged-in user loads the challenge,
   * whose new state may then reach showTermsDialog; otherwise NavigationActions.showDialog is
   * shown instead.
   */
  private Unit onLoginResult(String id, Boolean result) {
    if (result) {
      termsViewModel.loadChallenge(id);
    } else {
      NavigationActions.showDialog(this);
    }

    return null;
  }

  @Override
  public void onActionModeCreated(ActionMode actionMode) {
    // Dismissing a pending restore or delete snackbar here fires its onDismissed with a non-action
    // event, which commits that change before the new selection starts.
    if (snackbar != null) {
      snackbar.dismiss();
    }

    if (actionModeListener != null) {
      actionModeListener.onActionModeCreated(actionMode);
    }
  }

  @Override
  public void onActionModeDestroyed(ActionMode actionMode) {
    if (actionModeListener != null) {
      actionModeListener.onActionModeDestroyed(actionMode);
    }
  }

  @Override
  public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
    // Let the listener handle actions
    if (actionModeListener != null) {
      if (actionModeListener.onListActionItemClicked(this, actionMode, item)) {
        return false;
      }
    }

    if (item.getItemId() == R.id.item_restore) {
      // Dismissing the previous snackbar first commits its pending change, so two undoable changes
      // never overlap.
      if (snackbar != null) {
        snackbar.dismiss();
        snackbar = null;
      }

      View view = getView();
      if (view == null) {
        // Without a view no snackbar can be shown, so nothing is removed; the previous snackbar
        // has still been dismissed.
        return false;
      }

      List<OoiSnippet> selectedSnippets = ((SnippetAdapter) getAdapter()).getSelectedItems();
      // The list is updated at once. For example, items [A, B, C] with B selected show [A, C]; the
      // data source keeps the old state until save runs or revert restores it.
      List<OoiSnippet> resultSnippets = new ArrayList<>(getAdapter().getItems());

      resultSnippets.removeAll(selectedSnippets);

      ((SnippetAdapter) getAdapter()).clearSelection();

      getViewModel().setListData(resultSnippets);

      // The quantity plural gets the count of selected rows, so one restored row gets the singular
      // text.
      snackbar = Snackbar.make(view, FormattedText.ofQuantity(getContext(), R.plurals.message_restored_entry_quantity, selectedSnippets.size())
              .getText(), Snackbar.LENGTH_LONG)
          .setAction(R.string.action_undo, this::onRestoreUndone)
          .addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
              super.onDismissed(transientBottomBar, event);

              // Commit changes only if the undo action was not clicked
              if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                getViewModel().save(PagedLiveData.PagerAction.RESTORE);
              }
            }
          });

      DeviceUtils.styleSnackbar(snackbar, R.color.oa_white, R.color.oa_white);

      snackbar.show();

      return true;
    } else if (item.getItemId() == R.id.item_delete) {
      if (snackbar != null) {
        snackbar.dismiss();
        snackbar = null;
      }

      View view = getView();
      if (view == null) {
        return false;
      }

      List<OoiSnippet> selected = ((SnippetAdapter) getAdapter()).getSelectedItems();

      // The loop walks a copy so it can remove entries from selected while iterating.
      for (OoiSnippet snippet : new ArrayList<>(selected)) {
        if (SnippetUtils.isOtherWithDataType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
          // The casts rely on the isOtherWithDataType check above to mean an OtherSnippet carrying
          // BuddyBeaconSnippetData.
          BuddyBeaconSnippetData buddyBeaconSnippetData = (BuddyBeaconSnippetData) ((OtherSnippet) snippet).getData();
          Buddy buddy = buddyBeaconSnippetData.getBuddyBeacon().getMessage().getBuddy();
          // A buddy that cannot be unfollowed stays in the list and is left out of the snackbar's
          // count; a null buddy is removed like any other row.
          if (buddy != null && !buddy.canUnfollowBuddyUser()) {
            // skip this buddy
            selected.remove(snippet);
          }
        }
      }

      List<OoiSnippet> remaining = new ArrayList<>(getAdapter().getItems());

      OoiDataSource source = null;

      if (getArguments() != null) {
        // The data source is read from the arguments, so it is the one the Builder configured.
        source = getArguments().getParcelable("ooi_data_source");
      }

      if (source != null && source.getType() == OoiDataSource.DataSourceType.OFFLINE_MAPS) {
        // Offline maps are removed through OfflineMapManager, which returns the new remaining
        // list; every other source simply loses the selected rows.
        remaining = OfflineMapManager.removeOfflineMaps(remaining, selected);
      } else {
        remaining.removeAll(selected);
      }

      ((SnippetAdapter) getAdapter()).clearSelection();

      getViewModel().setListData(remaining);

      snackbar = Snackbar.make(view, FormattedText.ofQuantity(getContext(), R.plurals.message_removed_entry_quantity, selected.size())
              .getText(), Snackbar.LENGTH_LONG)
          .setAction(R.string.action_undo, this::onDeleteUndone)
          .addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
              super.onDismissed(transientBottomBar, event);

              // Commit changes only if the undo action was not clicked
              if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                // Like the restore branch, any dismissal other than the undo action commits the
                // deletion.
                getViewModel().save(PagedLiveData.PagerAction.DELETE);
              }
            }
          });

      DeviceUtils.styleSnackbar(snackbar, R.color.oa_white, R.color.oa_white);

      snackbar.show();

      return true;
    } else if (item.getItemId() == R.id.item_bookmark) {
      List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

      // A null selection returns false without clearing anything.
      if (snippets == null) {
        return false;
      }

      List<OoiSnippet> bookmarkableSnippets = new ArrayList<>();

      for (OoiSnippet baseSnippet : snippets) {
        // Only snippet types outside this excluded set can go into a basket; for example, a
        // selection of one tour and one comment bookmarks just the tour.
        if (baseSnippet.getType() != OoiType.AVALANCHE_REPORT && baseSnippet.getType() != OoiType.BASKET && baseSnippet.getType() != OoiType.COMMENT && baseSnippet.getType() != OoiType.ORGANIZATION && baseSnippet.getType() != OoiType.USER && baseSnippet.getType() != OoiType.TASK && baseSnippet.getType() != OoiType.IMAGE && baseSnippet.getType() != OoiType.CHALLENGE && baseSnippet.getType() != OoiType.OTHER) {
          bookmarkableSnippets.add(baseSnippet);
        }
      }

      ((SnippetAdapter) getAdapter()).clearSelection();

      if (!bookmarkableSnippets.isEmpty()) {
        // Bookmarking needs a user, so the login state decides in onBookmarkResult between the
        // basket picker and the login dialog.
        UserFeatureGate.observeHasUser(this, loggedIn -> onBookmarkResult(bookmarkableSnippets, loggedIn));
      }
    } else if (item.getItemId() == R.id.item_pause_watching) {
      List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

      if (snippets == null) {
        return false;
      }

      // The ids of all selected rows are added to the paused-watching preferences, with no type
      // filtering.
      List<String> ids = CollectionUtils.asIdList(snippets);

      BuddyBeaconPreferences buddyBeaconPreferences = new BuddyBeaconPreferences(requireContext());
      buddyBeaconPreferences.addPausedWatching(ids);

      ((SnippetAdapter) getAdapter()).clearSelection();
      return true;
    } else if (item.getItemId() == R.id.item_start_watching) {
      List<OoiSnippet> snippets = ((SnippetAdapter) getAdapter()).getSelectedItems();

      if (snippets == null) {
        return false;
      }

      List<String> ids = CollectionUtils.asIdList(snippets);

      BuddyBeaconPreferences buddyBeaconPreferences = new BuddyBeaconPreferences(requireContext());
      // The reverse of the pause branch: the selected ids are taken out of the paused set.
      buddyBeaconPreferences.removePausedWatching(ids);

      ((SnippetAdapter) getAdapter()).clearSelection();
      return true;
    }

    return false;
  }

  private void onRestoreUndone(View view) {
    // Undo only has to revert the data source; the snackbar's onDismissed sees
    // DISMISS_EVENT_ACTION and skips save.
    getViewModel().getOrCreateDataSource(getArguments()).revert();
  }

  private void onDeleteUndone(View view) {
    getViewModel().getOrCreateDataSource(getArguments()).revert();
  }

  /**
   * A logged-in user gets a BasketSelector for the selected ids, tagged with
   * VerboseAction.BOOKMARK's name, and its result arrives in onBasketAdded; otherwise the login
   * dialog from NavigationActions is shown.
   */
  private Unit onBookmarkResult(List<OoiSnippet> snippets, Boolean result) {
    if (result) {
      List<String> selectedIds = CollectionUtils.asIdList(snippets);

      showDialog(BasketSelector.newInstance(selectedIds), VerboseAction.BOOKMARK.name());
    } else {
      NavigationActions.showDialog(this);
    }

    return null;
  }

  @Override
  public List<Pair<View, String>> loadSharedElements(Object... objects) {
    List<Pair<View, String>> sharedElements = new ArrayList<>();

    // Expects exactly one argument, a snippet id String; anything else, or no RecyclerView yet,
    // gives an empty list.
    if (getRecyclerView() == null || objects == null || objects.length != 1 || !(objects[0] instanceof String)) {
      return sharedElements;
    }

    String objectId = (String) objects[0];
    int adapterPosition = ((SnippetAdapter) getAdapter()).getPositionOf(objectId);

    if (adapterPosition == RecyclerView.NO_POSITION) {
      return sharedElements;
    }

    // findViewByPosition finds only rows currently laid out, so a row scrolled off screen gives no
    // shared elements.
    RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
    View view = layoutManager != null
        ? layoutManager.findViewByPosition(adapterPosition)
        : null;
    if (view != null) {
      // Each view is added only when it has a transition name, so the list holds zero, one or two
      // pairs.
      View titleView = view.findViewById(com.zendelix.skyline.R.id.image);
      if (titleView != null) {
        String transitionName = ViewCompat.getTransitionName(titleView);
        if (transitionName != null) {
          sharedElements.add(Pair.create(titleView, transitionName));
        }
      }

      View categoryView = view.findViewById(R.id.image_category);
      if (categoryView != null) {
        String transitionName = ViewCompat.getTransitionName(categoryView);
        if (transitionName != null) {
          sharedElements.add(Pair.create(categoryView, transitionName));
        }
      }
    }

    return sharedElements;
  }

  @Override
  public void onClick(AlertDialogFragment dialog, int which) {
    if ("terms_conditions_dialog".equals(dialog.getTag())) {
      // Only the positive button accepts; negative, neutral or any other value counts as
      // declining.
      termsViewModel.acceptTerms(which == DialogInterface.BUTTON_POSITIVE);
    }
  }

  /**
   * Only HORIZONTAL and VERTICAL are handled; any other value leaves the orientation field and the
   * layout unchanged.
   */
  private void applyOrientation(int newOrientation) {
    if (newOrientation == RecyclerView.HORIZONTAL) {
      orientation = newOrientation;

      RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
      if (layoutManager instanceof LinearLayoutManager) {
        ((LinearLayoutManager) layoutManager).setOrientation(newOrientation);
      } else if (layoutManager instanceof StaggeredGridLayoutManager) {
        ((StaggeredGridLayoutManager) layoutManager).setOrientation(newOrientation);
      }

      // Adjust height
      RecyclerView recyclerView = getRecyclerView();
      ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
      // A horizontal strip wraps its height to the row height instead of filling the parent.
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      recyclerView.setLayoutParams(layoutParams);

      // Move recyclerview out of SwipeRefreshLayout
      if (recyclerView.getParent() instanceof SwipeRefreshLayout) {
        SwipeRefreshLayout parent = (SwipeRefreshLayout) recyclerView.getParent();

        parent.removeView(recyclerView);
        getListContainer().removeView(parent);
        getListContainer().addView(recyclerView, 0, layoutParams);
      }
    } else if (newOrientation == RecyclerView.VERTICAL) {
      orientation = newOrientation;

      RecyclerView.LayoutManager layoutManager = getRecyclerView().getLayoutManager();
      if (layoutManager instanceof LinearLayoutManager) {
        ((LinearLayoutManager) layoutManager).setOrientation(newOrientation);
      } else if (layoutManager instanceof StaggeredGridLayoutManager) {
        ((StaggeredGridLayoutManager) layoutManager).setOrientation(newOrientation);
      }

      // Adjust height
      RecyclerView recyclerView = getRecyclerView();
      ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
      // A vertical list fills its parent so that it scrolls inside the container.
      layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      recyclerView.setLayoutParams(layoutParams);

      // Add RecyclerView into a SwipeRefreshLayout
      if (swipeToRefresh && getViewModel().hasDataSource(getArguments())) {
        SwipeRefreshLayout swipeRefreshLayout = new SwipeRefreshLayout(requireContext());
        // 600 is the pull distance in pixels needed before a refresh starts.
        swipeRefreshLayout.setDistanceToTriggerSync(600);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        getListContainer().removeView(recyclerView);
        swipeRefreshLayout.addView(recyclerView, layoutParams);
        getListContainer().addView(swipeRefreshLayout, 0, layoutParams);
      }
    }
  }

  private void onRefresh() {
    // Reloads through the view model; onDataLoaded stops the spinner when the result arrives.
    getViewModel().reload();
  }

  /**
   * Needs the view to exist and snapHelper from onCreate; passing null to attachToRecyclerView
   * detaches the helper.
   */
  public void setItemSnapping(boolean active) {
    this.itemSnapping = active;

    if (active) {
      snapHelper.attachToRecyclerView(getRecyclerView());
      getRecyclerView().addOnScrollListener(scrollListener);
    } else {
      snapHelper.attachToRecyclerView(null);
      getRecyclerView().removeOnScrollListener(scrollListener);
    }
  }

  /**
   * When scrolling settles it reports the first fully visible item, which after snapping is the
   * item snapped into place.
   */
  private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);

      LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

      if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
        // No completely visible item gives NO_POSITION and no callback.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (position != RecyclerView.NO_POSITION) {
          OoiSnippet snippet = ((SnippetAdapter) getAdapter()).getSnippet(position);

          if (snippet != null && visibleItemListener != null) {
            visibleItemListener.onItemVisible(SnippetListFragment.this, snippet, position);
          }
        }
      }
    }
  };

  public int getMode() {
    // Returns the normalized mode, not necessarily the value passed to Builder.setMode.
    return mode;
  }

  @Nullable
  private String selectedId;
  /**
   * Stored here so it can be set before the view exists; onCreateView applies it to the
   * RecyclerView.
   */
  private boolean listEnabled = true;

  /** Marks the snippet chosen elsewhere (e.g. on the map) and scrolls to it; null clears the mark. */
  public void select(@Nullable OoiSnippet snippet) {
    selectedId = snippet != null ? snippet.getId() : null;
    // The mark is stored even when the id is not in the list; then position is NO_POSITION and no
    // scrolling happens.
    int position = selectedId != null ? ((SnippetAdapter) getAdapter()).getPositionOf(selectedId) : RecyclerView.NO_POSITION;
    if (position != RecyclerView.NO_POSITION) {
      if (getRecyclerView().getChildCount() > 0) {
        getRecyclerView().smoothScrollToPosition(position);
      } else {
        // a list given its snippets just now has no rows to scroll along yet: it shows the position at its layout
        getRecyclerView().scrollToPosition(position);
      }
    }
  }

  /** Shows exactly these snippets (e.g. those on the map), without loading. */
  public void setSnippets(@NonNull List<OoiSnippet> snippets) {
    // Replaces the adapter's items through the base class; no data source is involved.
    setItems(snippets);
  }

  @NonNull
  public List<OoiSnippet> getSnippets() {
    return getItems();
  }

  public boolean isSelected(@NonNull OoiSnippet snippet) {
    // A snippet without an id is never selected, so a null id cannot match a null selectedId.
    return snippet.getId() != null && snippet.getId().equals(selectedId);
  }

  /** True while items are selected for the action mode. */
  public boolean isSelectionActive() {
    return getAdapter().isActionModeActive();
  }

  public boolean isListEnabled() {
    return listEnabled;
  }

  /** A disabled list (e.g. under a full-screen map) takes no touches and is skipped by accessibility. */
  public void setListEnabled(boolean enabled) {
    listEnabled = enabled;
    // Without a view only the field changes, and onCreateView applies it later.
    if (getView() != null) {
      getRecyclerView().setEnabled(enabled);
      getRecyclerView().setImportantForAccessibility(enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
  }

  @Override
  public void onBasketAdded(BasketSelector selector, BasketSnippet basket, Set<String> ooiIds) {
    // Dismissing a pending delete or restore snackbar here commits it through its onDismissed.
    if (snackbar != null) {
      snackbar.dismiss();
      snackbar = null;
    }

    if (getView() != null) {
      // The message is filled with the basket's title; the snackbar's action opens that basket.
      String text = FormattedText.ofResource(requireContext(), R.string.hint_added_to).withValue(basket.getTitle()).getText();

      snackbar = Snackbar.make(getView(), text, Snackbar.LENGTH_LONG)
          .setAction(R.string.list_view, view -> openBasket(basket, view));
      DeviceUtils.styleSnackbar(snackbar, R.color.oa_white, R.color.oa_white);
      snackbar.show();
    }
  }

  private void openBasket(@NonNull BasketSnippet basket, @NonNull View view) {
    // The view argument is not used; the basket opens through NavigationActions with a null third
    // argument.
    NavigationActions.openSnippet(this, basket, null);
  }

  @Override
  protected boolean shouldShowAds() {
    // Horizontal lists never show ads, even when enableAds is true.
    return enableAds && orientation == RecyclerView.VERTICAL;
  }

  public interface ItemClickListener {

    /**
     * Called from onSnippetAction, not from onSnippetClick.
     */
    void onItemClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);
  }

  public interface ActionModeListener {

    void onActionModeCreated(ActionMode actionMode);

    /**
     * Returning true stops this fragment from handling the item itself.
     */
    boolean onListActionItemClicked(@NonNull SnippetListFragment fragment, @NonNull ActionMode actionMode, @NonNull MenuItem item);

    void onActionModeDestroyed(ActionMode actionMode);
  }

  public interface VisibleItemListener {

    /**
     * Fires only while item snapping is active, after scrolling becomes idle, with the adapter
     * position of the first completely visible item.
     */
    void onItemVisible(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet, int position);
  }

  public interface SnippetClickPolicy {

    /**
     * @return {@code true} if the click on the item is allowed, {@code false} otherwise.
     */
    boolean allowClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);

    /**
     * @return {@code true} if the long-click on the item is allowed, {@code false} otherwise.
     */
    boolean allowLongClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet);
  }

  public interface SnippetsLoadedListener {

    /**
     * Called for each load result, including reloads started by pull-to-refresh.
     */
    void onSnippetsLoaded(@NonNull SnippetListFragment fragment, @NonNull LoadResult<OoiSnippet> loadResult);
  }
}
