/*
 * Hosts a WebView in a fragment that loads one URL taken from saved state or the arguments,
 * mirroring page titles into an empty toolbar and page progress into a progress bar. Links go
 * first to handleUrl, which handles app-scheme URIs; once a page has finished and the screen has
 * been touched since, other links open in a new module from forUrl instead of in place. Requests
 * that carry an apiCacheKey and match a portal page other than PRO are answered from that page's
 * content. HTTP auth is answered only on approval and development servers.
 */
package com.zendelix.showcase.modules;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.display.StringUtils2;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.ProjectModuleX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.Logger;
import com.zendelix.showcase.framework.NavigationRequest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class WebViewModule extends NavigationRequest {

  private WebView webView;

  private Toolbar toolbar;

  /**
   * Current URL. onCreate reads saved state before the arguments, so a URL set through setUrl
   * survives recreation.
   */
  private String url;

  private ProgressBar progressBar;

  public static WebViewModule newInstance(String url) {
    return newInstance(url, null);
  }

  public static WebViewModule newInstance(String url, String title) {
    return newInstance(url, title, false);
  }

  /**
   * refreshOnClose is stored in the arguments and read in onStop to request a user profile sync
   * when the module is removed.
   */
  public static WebViewModule newInstance(String url, String title, boolean refreshOnClose) {
    final Bundle args = new Bundle();
    args.putString("url", url);
    args.putString("module_title", title);
    args.putBoolean("trigger_sync_on_close", refreshOnClose);

    final WebViewModule module = new WebViewModule();
    module.setArguments(args);
    return module;
  }

  protected WebView getWebView() {
    return webView;
  }

  protected Toolbar getToolbar() {
    return toolbar;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      this.url = savedInstanceState.getString("url", null);
    } else {
      this.url = getArguments() != null ? getArguments().getString("url", null) : null;
    }

    final AppConfig config = OAApplication.getAppConfig(requireContext());
    // The remote-debugging switch is process-wide for every WebView; it is turned on only when the
    // app config exists and reports debugging enabled, and it is reapplied on each creation.
    WebView.setWebContentsDebuggingEnabled(config != null && config.isDebuggingEnabled());
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final LayoutHolder holder = LayoutHolder.create(R.layout.fragment_webview_module, inflater, container);
    bindViews(holder, savedInstanceState);

    final View view = holder.getRoot();
    setupRootView(view);

    return view;
  }

  /**
   * Builds the module used for links opened from a finished page; subclasses may override it to
   * open their own type.
   */
  protected @NonNull
  WebViewModule forUrl(String url) {
    return newInstance(url);
  }

  /**
   * Returns true when the URL was consumed. Only URIs whose scheme matches one of the two app
   * schemes, ignoring case, are considered, and among those only the my-page host is handled. That
   * host pops to root and selects the community tab, or shows MyPageFragment if the tab cannot be
   * selected. Everything else returns false.
   */
  protected boolean handleUrl(String url) {
    final Uri uri = Uri.parse(url);

    if (uri == null) {
      return false;
    }

    final String genericPrefix = getString(R.string.app_uri_scheme_generic);
    final String oaPrefix = getString(R.string.app__url_scheme);

    if (!(genericPrefix.equalsIgnoreCase(uri.getScheme()) || oaPrefix.equalsIgnoreCase(uri.getScheme()))) {
      return false;
    }

    if (getString(R.string.app_uri_host_mypage).equalsIgnoreCase(uri.getHost())) {
      final BaseFragment.NavigationDelegate delegate = getNavigationDelegate();
      delegate.popToRoot();
      if (!delegate.selectTab("community")) {
        delegate.showModule(MyPageFragment.newInstance(), null);
      }
      return true;
    }

    return false;
  }

  protected void bindViews(LayoutHolder holder, Bundle savedInstanceState) {
    toolbar = (Toolbar) holder.findView(R.id.toolbar);
    setupToolbar(this.toolbar);

    progressBar = (ProgressBar) holder.findView(R.id.progress);

    webView = (WebView) holder.findView(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    // Cached resources are used when present, and the network is used otherwise.
    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        applyTitle(title);
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        progressBar.setProgress(newProgress);
        // newProgress % 100 == 0 is true at both 0 and 100, so the bar is visible only for 1 to
        // 99.
        if (newProgress % 100 == 0) {
          progressBar.setVisibility(View.GONE);
        } else {
          progressBar.setVisibility(View.VISIBLE);
        }
      }

    });

    // Kept in a local variable because the touch overlay below calls commitPageState on it.
    final InterceptingWebViewClient webViewClient = new InterceptingWebViewClient();
    webView.setWebViewClient(webViewClient);

    if (savedInstanceState != null) {
      // Because applyTitle only fills an empty toolbar, a restored title keeps later page titles
      // from replacing it.
      applyTitle(savedInstanceState.getString(STATE_TITLE));
    }

    // hack to wrap the page state changes
    final ViewGroup rootView = (ViewGroup) holder.getRoot();
    if (rootView != null) {
      // The full-size overlay is added last and receives touches first. Each touch copies
      // pageFinished into wasPageFinished before normal dispatch, and a plain non-clickable View
      // does not consume the event, so the page below still gets it.
      rootView.addView(new View(requireContext()) {
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
          webViewClient.commitPageState();
          return super.dispatchTouchEvent(event);
        }
      }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // Loading starts only after both clients are installed, so the first request already passes
    // through the interception.
    loadUrl();
  }

  /** Hides the page's progress bar (a flow run from the page has finished). */
  protected void hideLoading() {
    // The null check lets this be called before bindViews has run.
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Loads immediately, so webView must already exist (after bindViews).
   */
  protected void setUrl(String url) {
    this.url = url;
    loadUrl();
  }

  private void loadUrl() {
    // With a null URL nothing is loaded and the page stays blank.
    if (url != null) {
      Logger.debug(WebViewModule.class.getName(), "Loading url: " + this.url);
      webView.loadUrl(this.url);
    }
  }

  /**
   * Sets the {@link Toolbar} title if it's empty and the given {@code title} is valid.
   *
   * @param title the title
   */
  private void applyTitle(final String title) {
    // Example: with an empty toolbar title, "News" is applied; with "Help" already shown, or with
    // an empty page title, nothing changes.
    if ((toolbar.getTitle() == null || toolbar.getTitle().length() == 0) && StringUtils2.isNotEmpty(title)) {
      toolbar.setTitle(title);
    }
  }

  private static final String STATE_TITLE = "state_title";

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString(STATE_TITLE, (toolbar != null && toolbar.getTitle() != null ? toolbar.getTitle().toString() : null));
    // Saving the current URL lets onCreate restore it instead of the one from the arguments.
    outState.putString("url", this.url);
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The WebView is destroyed together with the view; the null check covers a view that was never
    // created.
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
  }

  @Override
  public void onStop() {
    // A sync is requested only when the fragment is actually being removed rather than just
    // stopped, the flag was set, and an activity is still attached.
    if (isRemoving()
        && getArguments() != null
        && getArguments().getBoolean("trigger_sync_on_close", false)
        && getActivity() != null) {

      final RepositoryManager repository = RepositoryManager.instance(getActivity().getApplication());
      repository.requestSync(Repository.Type.USER_PROFILE);
    }
    super.onStop();
  }

  /**
   * Callback once a page finished loading.  Note that the base implementation is empty and
   * subclasses are advised to override the method as needed.
   */
  protected void onPageLoaded() {
  }

  private class InterceptingWebViewClient extends WebViewClient {

    /**
     * Becomes true at the first finished page and is never reset.
     */
    private boolean pageFinished = false;
    /**
     * Snapshot of pageFinished taken at the last touch, so links followed before any touch after a
     * finish, such as script redirects, load in place.
     */
    private boolean wasPageFinished;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      final Uri url = request.getUrl();

      // isHierarchical is checked first because getQueryParameter throws on opaque URIs such as
      // mailto links.
      if (url != null
          && url.isHierarchical()
          && url.getQueryParameter("apiCacheKey") != null) {

        final String lastPath = url.getLastPathSegment();
        if (lastPath != null) {
          ProjectModuleX.PortalPage portalPage = null;
          // Finds the portal page whose configured URL ends in the same last path segment; the
          // first match wins.
          for (ProjectModuleX.PortalPage page : ProjectModuleX.PortalPage.values()) {
            final String pageUrl = getOA().projectX().portalPageUrl(page);
            if (pageUrl != null) {
              final Uri uri = Uri.parse(pageUrl);
              if (uri != null && uri.getLastPathSegment().equals(lastPath)) {
                portalPage = page;
                break;
              }
            }
          }

          // Runs on the WebView's background thread, so the blocking sync() fetch does not stall
          // the UI.
          if (portalPage != null && portalPage != ProjectModuleX.PortalPage.PRO) {
            final InputStream inputStream = getOA()
                .projectX().portalPage(portalPage)
                .sync();

            if (inputStream != null) {
              return new WebResourceResponse("text/html", StandardCharsets.UTF_8.name(), inputStream);
            }
            // Returning null lets the WebView fetch the request from the network itself.
            return null;
          }
        }
      }

      return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      // support for approval and development server
      if (getOA().getConfiguration().getApiServer().isApproval()
          || getOA().getConfiguration().getApiServer().isDevelopment()) {
        handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
      } else {
        handler.cancel();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleNavigation(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      // Both overloads of shouldOverrideUrlLoading feed the same logic; this one receives the
      // request object, and the other gets only the URL string.
      return handleNavigation(request.getUrl().toString());
    }

    /**
     * Example: a plain https link while the page is still loading, or before any touch after
     * loading, returns false and loads in place; after a finished page and a touch, it opens in a
     * new module and returns true.
     */
    private boolean handleNavigation(final String url) {
      boolean result = handleUrl(url);

      if (!result) {
        if (this.pageFinished && this.wasPageFinished) {
          if (getNavigationDelegate() != null) {
            getNavigationDelegate().showModule(forUrl(url), null);
          }
          result = true;
        }
      }

      return result;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      this.pageFinished = true;
      // onPageLoaded is called for each finished page, including redirects and frames the WebView
      // reports.
      onPageLoaded();
    }

    /**
     * Called from the touch overlay before each touch is dispatched.
     */
    void commitPageState() {
      this.wasPageFinished = this.pageFinished;
    }

  }

}
