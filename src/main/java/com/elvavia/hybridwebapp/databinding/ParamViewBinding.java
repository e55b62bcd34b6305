/*
 * Binds the param_view layout: a LinearLayout holding one EditText, paramEdit. Both inflate
 * overloads inflate detached, add the root to the parent only when attachToParent is true, and end
 * in bind. bind either returns a binding with paramEdit set or throws NullPointerException naming
 * the missing ID.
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

public final class ParamViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText paramEdit;

  private ParamViewBinding(@NonNull LinearLayout rootView, @NonNull EditText paramEdit) {
    this.rootView = rootView;
    this.paramEdit = paramEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParamViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attach set to false, the root is inflated on its own, without layout
    // params taken from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParamViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.param_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParamViewBinding bind(@NonNull View rootView) {
    int id = R.id.paramEdit;
    EditText paramEdit = ViewBindings.findChildViewById(rootView, id);
    if (paramEdit == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Reached only when paramEdit was found, so the field is never null. The root cast can still
    // fail if the root is not a LinearLayout.
    return new ParamViewBinding((LinearLayout) rootView, paramEdit);
  }
}
