/*
 * Binds the content_recording layout, a single RelativeLayout root with no child views looked up
 * by ID. bind null-checks and casts the root, and inflate creates the layout and passes its root
 * to bind.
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

public final class ContentRecordingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final RelativeLayout contentRecording;

  private ContentRecordingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout contentRecording) {
    this.rootView = rootView;
    this.contentRecording = contentRecording;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the layout root itself; the addView that follows
    // attaches it and needs parent to be non-null.
    View root = inflater.inflate(R.layout.content_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentRecordingBinding bind(@NonNull View rootView) {
    // Throws with the argument name as message when a caller ignores the NonNull annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RelativeLayout contentRecording = (RelativeLayout) rootView;

    return new ContentRecordingBinding((RelativeLayout) rootView, contentRecording);
  }
}
