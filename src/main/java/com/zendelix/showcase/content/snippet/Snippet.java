package com.zendelix.showcase.content.snippet;

import android.os.Bundle;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;

/**
 * A titled block of snippets: a header (title, description, "see all" and help buttons) over the
 * snippet lists a {@link SnippetListFragment.Builder} configures. {@link SnippetFragment} draws it.
 */
public abstract class Snippet extends BaseFragment implements SnippetListFragment.ItemClickListener {

  @BaseFragment.ChildListener
  protected SnippetMenuListener menuListener;

  @BaseFragment.AutoListener
  private SnippetListFragment.ItemClickListener itemClickListener;

  /** A tap on a snippet of this block's lists goes to the page that holds the block. */
  @Override
  public void onItemClick(@NonNull SnippetListFragment fragment, @NonNull OoiSnippet snippet) {
    if (itemClickListener != null) {
      itemClickListener.onItemClick(fragment, snippet);
    }
  }

  /**
   * The lists of a block scroll with the page that holds it: none is wrapped for swipe-to-refresh, as such a wrapper
   * gets no height inside a scrolling page (My page's lists showed no rows).
   */
  @Override
  public void onAttachFragment(@NonNull Fragment child) {
    super.onAttachFragment(child);
    if (child instanceof SnippetListFragment && child.getArguments() != null) {
      child.getArguments().putBoolean("swipe_to_refresh", false);
    }
  }

  public static SnippetFragment.SnippetFragmentBuilder builder() {
    return SnippetFragment.Companion.newBuilder();
  }

  public static SnippetFragment.SnippetFragmentBuilder newBuilder() {
    return SnippetFragment.Companion.newBuilder();
  }

  /** The list configuration of this block (its arguments), e.g. to open it as a full list. */
  @Nullable
  public SnippetListFragment.Builder getSnippetBuilder() {
    return getArguments() == null ? null : SnippetListFragment.builderFrom(getArguments());
  }

  @Nullable
  public String getTitle() {
    return getArguments() == null ? null : getArguments().getString("header_title");
  }

  /** The host of a snippet block hears of taps on its header buttons. */
  public interface SnippetMenuListener {

    /** The "see all" button of the header was tapped. */
    void onSnippetMenu(@NonNull Snippet snippet);

    /** The help button of the header was tapped. */
    default void onHelpClicked(@Nullable Snippet snippet) {
    }
  }

  /**
   * Header settings and the list below it. The list's settings are the block's own arguments; the
   * header's travel under the "header_*" keys beside them.
   */
  public abstract static class SnippetBaseBuilder<B> {

    private final Bundle header = new Bundle();
    private SnippetListFragment.Builder listBuilder = SnippetListFragment.newBuilder();

    public B setTitle(@Nullable String title) {
      header.putString("header_title", title);
      return self();
    }

    public B setDescription(@Nullable String description) {
      header.putString("header_subtitle", description);
      return self();
    }

    /** Shows the small "see all" button of the header (on by default). */
    public B setShowSeeAll(boolean show) {
      header.putBoolean("header_show_button", show);
      return self();
    }

    /** Shows a help button in the header; a tap calls {@link SnippetMenuListener#onHelpClicked}. */
    public B setShowHelp(boolean show) {
      header.putBoolean("header_show_help", show);
      return self();
    }

    /** Shows the title (on by default). */
    public B setShowTitle(boolean show) {
      header.putBoolean("header_show_title", show);
      return self();
    }

    /** A tap on the header folds the lists away and back. */
    public B setCollapsible(boolean collapsible) {
      header.putBoolean("header_collapsible", collapsible);
      return self();
    }

    /** Names the help button (its content description). */
    public B setHelpTitle(@StringRes int helpTitle) {
      header.putInt("header_help_title", helpTitle);
      return self();
    }

    /** Hides the block while its lists are empty. */
    public B setHideIfEmpty(boolean hide) {
      header.putBoolean("auto_hide_if_empty", hide);
      return self();
    }

    public B setLargeHeaderPadding(boolean large) {
      header.putBoolean("use_large_header_padding", large);
      return self();
    }

    public B setBackgroundColor(@ColorRes int color) {
      header.putInt("background_color_res_id", color);
      return self();
    }

    /** Shows a large "see all" button below the lists, with this text. */
    public B setLargeButtonText(@StringRes int text) {
      header.putInt("large_button_text_res_id", text);
      return self();
    }

    public B setListBuilder(@NonNull SnippetListFragment.Builder listBuilder) {
      this.listBuilder = listBuilder;
      return self();
    }

    public Bundle toBundle() {
      Bundle bundle = listBuilder.toBundle();
      bundle.putAll(header);
      return bundle;
    }

    public abstract Snippet build();

    protected abstract B self();
  }
}
