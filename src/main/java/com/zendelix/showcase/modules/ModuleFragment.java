package com.zendelix.showcase.modules;

import androidx.annotation.NonNull;

/**
 * The web page module under the name its subclasses (registration, password reset, Pro purchase, 3D view) extend:
 * a {@link WebViewModule}.
 */
public class ModuleFragment extends WebViewModule {

  /** A plain web page module for the url (an ordinary WebViewModule). */
  @NonNull
  public static WebViewModule createWebViewModule(String url) {
    return WebViewModule.newInstance(url);
  }
}
