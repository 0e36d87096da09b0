/*
 * Binds the fragment_records layout, a LinearLayout root with the ListView records_listView,
 * exposing the list as a field and the root through getRoot. Callers use inflate to build the tree
 * or bind to wrap an existing one. Both paths check that the ListView exists before an instance is
 * made.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

public final class FragmentRecordsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView recordsListView;

  private FragmentRecordsBinding(@NonNull LinearLayout rootView,
      @NonNull ListView recordsListView) {
    this.rootView = rootView;
    this.recordsListView = recordsListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordsBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree detached; the caller adds getRoot() to a container later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_records, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.records_listView;
      ListView recordsListView = ViewBindings.findChildViewById(rootView, id);
      if (recordsListView == null) {
        break missingId;
      }

      return new FragmentRecordsBinding((LinearLayout) rootView, recordsListView);
    }
    // Only reached after the break, when records_listView is absent; the message then ends with
    // the name id/records_listView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
