/*
 * Binds the activity_recording layout, whose root is a DrawerLayout with no child views bound by
 * ID, so bind only type-checks the root and both fields refer to that single view.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.sylavo.app.appaconnect.R;

public final class ActivityRecordingBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  private ActivityRecordingBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout drawerLayout) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root rather than parent, while parent
    // still supplies layout params and the manual addView does the attaching; requires a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingBinding bind(@NonNull View rootView) {
    // Explicit check despite the annotation, since Java callers can still pass null; the message
    // names the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    DrawerLayout drawerLayout = (DrawerLayout) rootView;

    return new ActivityRecordingBinding((DrawerLayout) rootView, drawerLayout);
  }
}
