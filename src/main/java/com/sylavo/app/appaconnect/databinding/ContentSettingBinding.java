/*
 * Binds the content_setting layout, whose root is a lone RelativeLayout with nothing looked up by
 * ID, so rootView and contentSetting hold one and the same view.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.sylavo.app.appaconnect.R;

public final class ContentSettingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout contentSetting;

  private ContentSettingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout contentSetting) {
    this.rootView = rootView;
    this.contentSetting = contentSetting;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false attach flag makes inflate return the new root instead of parent while parent still
    // supplies layout params; attaching is done by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.content_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentSettingBinding bind(@NonNull View rootView) {
    // Null input fails here with the message rootView rather than at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type throws ClassCastException.
    RelativeLayout contentSetting = (RelativeLayout) rootView;

    return new ContentSettingBinding((RelativeLayout) rootView, contentSetting);
  }
}
