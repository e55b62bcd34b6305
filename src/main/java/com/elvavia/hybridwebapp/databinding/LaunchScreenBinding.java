/*
 * Binds the launch_screen layout: a RelativeLayout root with one inner RelativeLayout,
 * centerContainer. ActivityHybridBinding.bind calls bind on the included view, so a missing
 * centerContainer aborts that outer binding too. inflate inflates detached, adds the root to the
 * parent when asked, then delegates to bind.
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

public final class LaunchScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Declared as RelativeLayout, so the found view must be one, or the assignment from
   * findChildViewById's generic result throws ClassCastException.
   */
  @NonNull
  public final RelativeLayout centerContainer;

  private LaunchScreenBinding(@NonNull RelativeLayout rootView,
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
  public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.launch_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LaunchScreenBinding bind(@NonNull View rootView) {
    int id = R.id.centerContainer;
    RelativeLayout centerContainer = ViewBindings.findChildViewById(rootView, id);
    // A missing child is the only failure checked here, and the message carries the full resource
    // name of centerContainer.
    if (centerContainer == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new LaunchScreenBinding((RelativeLayout) rootView, centerContainer);
  }
}
