/*
 * Binds the activity_other_web layout: a RelativeLayout with a back button ImageView, an included
 * waiting view and a WebView. inflate inflates detached, adds the root to the parent only on
 * request, and passes it to bind. bind resolves the three children in order, wraps the waiting
 * view in its own binding, and reports the first missing ID as a NullPointerException.
 */
package com.elvavia.hybridwebapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvavia.hybridwebapp.R;

public final class ActivityOtherWebBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ViewWaitingBinding waitingView;

  @NonNull
  public final WebView webView;

  private ActivityOtherWebBinding(@NonNull RelativeLayout rootView, @NonNull ImageView backButton,
      @NonNull ViewWaitingBinding waitingView, @NonNull WebView webView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.waitingView = waitingView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOtherWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtherWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_other_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOtherWebBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup share one exit. id is reassigned before each
    // lookup, so a missing webView, for example, leaves id equal to R.id.webView for the message
    // below.
    missingId: {
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.waitingView;
      View waitingView = ViewBindings.findChildViewById(rootView, id);
      if (waitingView == null) {
        break missingId;
      }
      // The nested bind checks the waiting view's centerContainer now, so a fault there throws
      // before webView is looked up.
      ViewWaitingBinding binding_waitingView = ViewWaitingBinding.bind(waitingView);

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups succeed, so a root that is not a
      // RelativeLayout but has all its children present fails with ClassCastException.
      return new ActivityOtherWebBinding((RelativeLayout) rootView, backButton, binding_waitingView,
          webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
