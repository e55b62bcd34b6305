/*
 * Wraps the activity_hybrid layout: a KeyboardBreakerLayout root that holds a nested launch
 * screen, a screenshot ImageView and a WebView, each exposed as a final field. Both inflate
 * overloads inflate the layout detached, add it to the parent only when asked, and then hand the
 * root to bind, so every instance goes through the same lookups. bind checks the children in a
 * fixed order inside a labeled block. The first missing child breaks out, and its ID becomes the
 * exception message.
 */
package com.elvavia.hybridwebapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvavia.hybridwebapp.R;
import com.elvavia.hybridwebapp.views.KeyboardBreakerLayout;

public final class ActivityHybridBinding implements ViewBinding {
  @NonNull
  private final KeyboardBreakerLayout rootView;

  /**
   * The same object as rootView, because bind casts the one root view and passes it for both
   * parameters.
   */
  @NonNull
  public final KeyboardBreakerLayout container;

  @NonNull
  public final LaunchScreenBinding launchScreen;

  @NonNull
  public final ImageView screenShotView;

  @NonNull
  public final WebView webView;

  private ActivityHybridBinding(@NonNull KeyboardBreakerLayout rootView,
      @NonNull KeyboardBreakerLayout container, @NonNull LaunchScreenBinding launchScreen,
      @NonNull ImageView screenShotView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.container = container;
    this.launchScreen = launchScreen;
    this.screenShotView = screenShotView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public KeyboardBreakerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHybridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHybridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params from it
    // without attaching. Attaching is done explicitly below and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_hybrid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHybridBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root of another type fails with ClassCastException
    // rather than with the missing-view message.
    KeyboardBreakerLayout container = (KeyboardBreakerLayout) rootView;

    int id;
    missingId: {
      id = R.id.launchScreen;
      View launchScreen = ViewBindings.findChildViewById(rootView, id);
      if (launchScreen == null) {
        break missingId;
      }
      // Binding the include here checks its centerContainer at once, so that failure is thrown
      // before screenShotView is even looked up.
      LaunchScreenBinding binding_launchScreen = LaunchScreenBinding.bind(launchScreen);

      id = R.id.screenShotView;
      ImageView screenShotView = ViewBindings.findChildViewById(rootView, id);
      if (screenShotView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityHybridBinding((KeyboardBreakerLayout) rootView, container,
          binding_launchScreen, screenShotView, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
