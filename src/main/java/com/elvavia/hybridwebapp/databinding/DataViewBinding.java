/*
 * Binds the data_view layout: a LinearLayout with one EditText, dataEdit. inflate inflates
 * detached, optionally adds the root to the parent, and delegates to bind. bind finds dataEdit and
 * throws NullPointerException naming its resource when it is absent; otherwise it casts the root
 * and builds the binding.
 */
package com.elvavia.hybridwebapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvavia.hybridwebapp.R;

public final class DataViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText dataEdit;

  private DataViewBinding(@NonNull LinearLayout rootView, @NonNull EditText dataEdit) {
    this.rootView = rootView;
    this.dataEdit = dataEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DataViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DataViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done explicitly below, so bind
    // always receives the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.data_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DataViewBinding bind(@NonNull View rootView) {
    int id = R.id.dataEdit;
    EditText dataEdit = ViewBindings.findChildViewById(rootView, id);
    if (dataEdit == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The root cast follows the lookup, so a root that is not a LinearLayout fails with
    // ClassCastException only after dataEdit is found.
    return new DataViewBinding((LinearLayout) rootView, dataEdit);
  }
}
