/*
 * Binds the view_waiting layout: a RelativeLayout root with an inner RelativeLayout,
 * centerContainer. ActivityOtherWebBinding.bind calls bind on its included waiting view, so a
 * failure here aborts that binding. inflate inflates detached, adds the root to the parent only on
 * request, and finishes in bind.
 */
package com.elvavia.hybridwebapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvavia.hybridwebapp.R;

public final class ViewWaitingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout centerContainer;

  private ViewWaitingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout centerContainer) {
    this.rootView = rootView;
    this.centerContainer = centerContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWaitingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWaitingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_waiting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWaitingBinding bind(@NonNull View rootView) {
    // R.id.centerContainer is the same ID that LaunchScreenBinding looks up. Each binding searches
    // only below its own root, so the two layouts do not collide.
    int id = R.id.centerContainer;
    RelativeLayout centerContainer = ViewBindings.findChildViewById(rootView, id);
    if (centerContainer == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Reached only once centerContainer exists. The root must be a RelativeLayout, or the cast
    // throws.
    return new ViewWaitingBinding((RelativeLayout) rootView, centerContainer);
  }
}
