/*
 * Binds the list_item_record_data layout, a RelativeLayout root with the TextViews records_reading
 * and records_timeoffset. inflate builds the tree and passes it to bind. bind looks up
 * records_reading first and then records_timeoffset, and builds the binding only when both exist,
 * so its two fields are never null.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

public final class ListItemRecordDataBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView recordsReading;

  @NonNull
  public final TextView recordsTimeoffset;

  /**
   * Both parameters share the TextView type, so their order here and in bind must match, or the
   * reading and time-offset views swap silently.
   */
  private ListItemRecordDataBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView recordsReading, @NonNull TextView recordsTimeoffset) {
    this.rootView = rootView;
    this.recordsReading = recordsReading;
    this.recordsTimeoffset = recordsTimeoffset;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemRecordDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemRecordDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_record_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemRecordDataBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.records_reading;
      TextView recordsReading = ViewBindings.findChildViewById(rootView, id);
      if (recordsReading == null) {
        break missingId;
      }

      id = R.id.records_timeoffset;
      TextView recordsTimeoffset = ViewBindings.findChildViewById(rootView, id);
      if (recordsTimeoffset == null) {
        break missingId;
      }

      return new ListItemRecordDataBinding((RelativeLayout) rootView, recordsReading,
          recordsTimeoffset);
    }
    // Runs after a break; getResourceName yields a name ending in id/records_timeoffset when only
    // that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
