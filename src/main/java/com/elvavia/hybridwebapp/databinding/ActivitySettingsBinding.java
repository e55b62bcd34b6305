/*
 * Binds the activity_settings layout: a LinearLayout holding two URL EditTexts and the apply,
 * cancel and test-crash buttons. Both inflate overloads inflate without attaching, add the root to
 * the parent when asked, and delegate to bind. bind is also the entry point for a view inflated
 * elsewhere. It resolves the five children in the fields' alphabetical order and stops at the
 * first absent one, so only that ID is reported and the later ones go unchecked.
 */
package com.elvavia.hybridwebapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvavia.hybridwebapp.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText angularUrl;

  @NonNull
  public final Button applyButton;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final EditText phenixUrl;

  @NonNull
  public final Button testCrashButton;

  /**
   * Private, so instances come only from bind, which makes sure every field is non-null.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull EditText angularUrl,
      @NonNull Button applyButton, @NonNull Button cancelButton, @NonNull EditText phenixUrl,
      @NonNull Button testCrashButton) {
    this.rootView = rootView;
    this.angularUrl = angularUrl;
    this.applyButton = applyButton;
    this.cancelButton = cancelButton;
    this.phenixUrl = phenixUrl;
    this.testCrashButton = testCrashButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is angularUrl, applyButton, cancelButton, phenixUrl, testCrashButton. If
    // both cancelButton and testCrashButton were missing, only cancelButton would be named.
    missingId: {
      id = R.id.angularUrl;
      EditText angularUrl = ViewBindings.findChildViewById(rootView, id);
      if (angularUrl == null) {
        break missingId;
      }

      id = R.id.applyButton;
      Button applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.phenixUrl;
      EditText phenixUrl = ViewBindings.findChildViewById(rootView, id);
      if (phenixUrl == null) {
        break missingId;
      }

      id = R.id.testCrashButton;
      Button testCrashButton = ViewBindings.findChildViewById(rootView, id);
      if (testCrashButton == null) {
        break missingId;
      }

      // The LinearLayout cast runs after the lookups, so a wrong root type surfaces as
      // ClassCastException only when all five children exist.
      return new ActivitySettingsBinding((LinearLayout) rootView, angularUrl, applyButton,
          cancelButton, phenixUrl, testCrashButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException with the resource name, e.g. "Missing
    // required view with ID: com.elvavia.hybridwebapp:id/phenixUrl".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
