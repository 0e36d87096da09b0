/*
 * Binds the list_item_ap0112_log_list layout, a RelativeLayout root with two TextViews,
 * list_item_data and list_item_title. bind looks up list_item_data before list_item_title and
 * builds the binding only when both exist. inflate with a parent passes it to the inflater for
 * layout params, but adds the view itself only when attachToParent is true.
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

public final class ListItemAp0112LogListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView listItemData;

  @NonNull
  public final TextView listItemTitle;

  private ListItemAp0112LogListBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView listItemData, @NonNull TextView listItemTitle) {
    this.rootView = rootView;
    this.listItemData = listItemData;
    this.listItemTitle = listItemTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemAp0112LogListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, the parent only shapes the root's layout params and the caller adds
   * the view; with true, parent must not be null.
   */
  @NonNull
  public static ListItemAp0112LogListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_ap0112_log_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemAp0112LogListBinding bind(@NonNull View rootView) {
    int id;
    // When both TextViews are missing, the error names list_item_data, whose lookup runs first.
    missingId: {
      id = R.id.list_item_data;
      TextView listItemData = ViewBindings.findChildViewById(rootView, id);
      if (listItemData == null) {
        break missingId;
      }

      id = R.id.list_item_title;
      TextView listItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (listItemTitle == null) {
        break missingId;
      }

      return new ListItemAp0112LogListBinding((RelativeLayout) rootView, listItemData,
          listItemTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
