/*
 * Wraps an inflated record list-item layout: a RelativeLayout root holding three TextViews for the
 * record's date, name and type. Both inflate overloads inflate the layout detached, optionally add
 * it to the parent, and pass the root to bind. bind looks up each child by ID and throws if one is
 * absent, so every public view field is non-null once an instance exists.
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

public final class ListItemRecordInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView recordDate;

  @NonNull
  public final TextView recordName;

  @NonNull
  public final TextView recordType;

  private ListItemRecordInfoBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView recordDate, @NonNull TextView recordName, @NonNull TextView recordType) {
    this.rootView = rootView;
    this.recordDate = recordDate;
    this.recordName = recordName;
    this.recordType = recordType;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemRecordInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemRecordInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the returned view is the item root rather than the
    // parent; attaching is done by hand below, so a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.list_item_record_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemRecordInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing child view
    int id;
    missingId: {
      id = R.id.record_date;
      TextView recordDate = ViewBindings.findChildViewById(rootView, id);
      if (recordDate == null) {
        break missingId;
      }

      id = R.id.record_name;
      TextView recordName = ViewBindings.findChildViewById(rootView, id);
      if (recordName == null) {
        break missingId;
      }

      id = R.id.record_type;
      TextView recordType = ViewBindings.findChildViewById(rootView, id);
      if (recordType == null) {
        break missingId;
      }

      // The cast requires the bound view to be a RelativeLayout; any other root type fails here
      // with a ClassCastException.
      return new ListItemRecordInfoBinding((RelativeLayout) rootView, recordDate, recordName,
          recordType);
    }
    // Turns the numeric ID left by the break into its resource name so the exception message names
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
