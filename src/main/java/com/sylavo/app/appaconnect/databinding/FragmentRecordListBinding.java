/*
 * Binds the fragment_record_list layout: a RelativeLayout root holding one ListView,
 * recordlist_listView. Both inflate overloads end in bind, which finds that ListView or throws a
 * NullPointerException naming it. The ListView is exposed as a final field and the root through
 * getRoot.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

public final class FragmentRecordListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView recordlistListView;

  private FragmentRecordListBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView recordlistListView) {
    this.rootView = rootView;
    this.recordlistListView = recordlistListView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since it receives addView. The inflater
   * itself never attaches, so the result's root is the layout's own root.
   */
  @NonNull
  public static FragmentRecordListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_record_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recordlist_listView;
      ListView recordlistListView = ViewBindings.findChildViewById(rootView, id);
      if (recordlistListView == null) {
        break missingId;
      }

      // The cast requires the bound view to be a RelativeLayout, so a root of another type fails
      // here with a ClassCastException even after the ListView is found.
      return new FragmentRecordListBinding((RelativeLayout) rootView, recordlistListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
