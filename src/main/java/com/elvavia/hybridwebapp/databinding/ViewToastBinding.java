/*
 * Binds the view_toast layout: a LinearLayout root with one TextView, text, exposed as a final
 * field. inflate inflates detached, optionally adds the root to the parent, and delegates to bind.
 * bind resolves the TextView by ID, throws NullPointerException with its resource name if it is
 * absent, and otherwise wraps the root and the child.
 */
package com.elvavia.hybridwebapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvavia.hybridwebapp.R;

public final class ViewToastBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView text;

  private ViewToastBinding(@NonNull LinearLayout rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_toast, parent, false);
    // A true attachToParent requires a non-null parent. With the one-argument overload it is
    // always false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToastBinding bind(@NonNull View rootView) {
    int id = R.id.text;
    TextView text = ViewBindings.findChildViewById(rootView, id);
    if (text == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast comes after the lookup, so a root that is not a LinearLayout fails only once text
    // is found.
    return new ViewToastBinding((LinearLayout) rootView, text);
  }
}
