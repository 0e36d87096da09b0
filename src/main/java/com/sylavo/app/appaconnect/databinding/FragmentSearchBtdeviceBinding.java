/*
 * Binds the fragment_search_btdevice layout, a RelativeLayout root holding the TextView btBtnMsg
 * and the ListView listView. bind looks up btBtnMsg first and then listView, and passes both to
 * the private constructor only when both exist. Otherwise it throws naming the first missing one.
 * inflate reaches the same bind after building the tree.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

/**
 * Fields are final and non-null once constructed, so callers can use them without null checks.
 */
public final class FragmentSearchBtdeviceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btBtnMsg;

  @NonNull
  public final ListView listView;

  private FragmentSearchBtdeviceBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btBtnMsg, @NonNull ListView listView) {
    this.rootView = rootView;
    this.btBtnMsg = btBtnMsg;
    this.listView = listView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBtdeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBtdeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so root is the layout's RelativeLayout. Attaching
    // happens below when requested and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_search_btdevice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBtdeviceBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // With both views missing, the message names btBtnMsg, since its lookup runs first.
    missingId: {
      id = R.id.btBtnMsg;
      TextView btBtnMsg = ViewBindings.findChildViewById(rootView, id);
      if (btBtnMsg == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      return new FragmentSearchBtdeviceBinding((RelativeLayout) rootView, btBtnMsg, listView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
