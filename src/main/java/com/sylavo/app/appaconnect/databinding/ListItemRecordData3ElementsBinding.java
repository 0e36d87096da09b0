/*
 * Binds the list_item_record_data_3_elements layout, a RelativeLayout root holding the
 * LinearLayout record_data_layout and the TextView records_index. bind checks them in that order
 * and hands both, with the root, to the private constructor. If either is absent, it throws naming
 * the first missing id. The LinearLayout is exposed as a container, and any views inside it are
 * not bound here.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

public final class ListItemRecordData3ElementsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout recordDataLayout;

  @NonNull
  public final TextView recordsIndex;

  private ListItemRecordData3ElementsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout recordDataLayout, @NonNull TextView recordsIndex) {
    this.rootView = rootView;
    this.recordDataLayout = recordDataLayout;
    this.recordsIndex = recordsIndex;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemRecordData3ElementsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemRecordData3ElementsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach; attaching, when asked, is done with addView below so that bind
    // receives the layout root.
    View root = inflater.inflate(R.layout.list_item_record_data_3_elements, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemRecordData3ElementsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.record_data_layout;
      LinearLayout recordDataLayout = ViewBindings.findChildViewById(rootView, id);
      if (recordDataLayout == null) {
        break missingId;
      }

      id = R.id.records_index;
      TextView recordsIndex = ViewBindings.findChildViewById(rootView, id);
      if (recordsIndex == null) {
        break missingId;
      }

      // Reached only after both finds succeed; the root must be a RelativeLayout for the cast.
      return new ListItemRecordData3ElementsBinding((RelativeLayout) rootView, recordDataLayout,
          recordsIndex);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
