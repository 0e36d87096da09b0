/*
 * Binds the views of R.layout.fragment_ap0112 to typed fields so a fragment can reach them without
 * its own findViewById calls. inflate builds the layout and hands its root to bind, which looks up
 * each required child by id and builds the binding only if all ten are found. Otherwise bind
 * throws a NullPointerException that names the first id it could not find. The binding holds the
 * view references it was built with and no other state.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

/**
 * Instances come only from bind, so every public field refers to a view that was present under the
 * root at bind time.
 */
public final class FragmentAp0112Binding implements ViewBinding {
  /**
   * This is the same View object passed to bind, narrowed to RelativeLayout, and getRoot returns
   * it.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final RelativeLayout layoutDeviceInfo;

  @NonNull
  public final FrameLayout layoutFuncArea;

  @NonNull
  public final RelativeLayout layoutLogList;

  @NonNull
  public final RelativeLayout layoutProgressBar;

  @NonNull
  public final ListView listViewLogList;

  @NonNull
  public final ImageView moreButton;

  @NonNull
  public final TextView textViewDmmName;

  @NonNull
  public final TextView textViewDownloadTitle;

  @NonNull
  public final TextView textViewLogListMessage;

  /**
   * Private so that the lookup-and-check in bind is the only way to build a binding.
   */
  private FragmentAp0112Binding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar downloadProgressBar, @NonNull RelativeLayout layoutDeviceInfo,
      @NonNull FrameLayout layoutFuncArea, @NonNull RelativeLayout layoutLogList,
      @NonNull RelativeLayout layoutProgressBar, @NonNull ListView listViewLogList,
      @NonNull ImageView moreButton, @NonNull TextView textViewDmmName,
      @NonNull TextView textViewDownloadTitle, @NonNull TextView textViewLogListMessage) {
    this.rootView = rootView;
    this.downloadProgressBar = downloadProgressBar;
    this.layoutDeviceInfo = layoutDeviceInfo;
    this.layoutFuncArea = layoutFuncArea;
    this.layoutLogList = layoutLogList;
    this.layoutProgressBar = layoutProgressBar;
    this.listViewLogList = listViewLogList;
    this.moreButton = moreButton;
    this.textViewDmmName = textViewDmmName;
    this.textViewDownloadTitle = textViewDownloadTitle;
    this.textViewLogListMessage = textViewLogListMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container.
   */
  @NonNull
  public static FragmentAp0112Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAp0112Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here even when it is true, so the inflater can use parent
    // for layout params without adding the view; the addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_ap0112, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAp0112Binding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    // The labeled block has two exits: the return at its end when every view is found, or a break
    // that carries on to the throw below with id still set to the failed lookup.
    missingId: {
      // The lookups run in this order, so if several views are missing only the first one in this
      // list is named in the error.
      id = R.id.downloadProgressBar;
      ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgressBar == null) {
        break missingId;
      }

      id = R.id.layout_device_info;
      RelativeLayout layoutDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutDeviceInfo == null) {
        break missingId;
      }

      id = R.id.layout_func_area;
      FrameLayout layoutFuncArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutFuncArea == null) {
        break missingId;
      }

      id = R.id.layout_log_list;
      RelativeLayout layoutLogList = ViewBindings.findChildViewById(rootView, id);
      if (layoutLogList == null) {
        break missingId;
      }

      id = R.id.layout_progress_bar;
      RelativeLayout layoutProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressBar == null) {
        break missingId;
      }

      id = R.id.listView_log_list;
      ListView listViewLogList = ViewBindings.findChildViewById(rootView, id);
      if (listViewLogList == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.textView_DmmName;
      TextView textViewDmmName = ViewBindings.findChildViewById(rootView, id);
      if (textViewDmmName == null) {
        break missingId;
      }

      id = R.id.textView_download_title;
      TextView textViewDownloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewDownloadTitle == null) {
        break missingId;
      }

      id = R.id.textView_log_list_message;
      TextView textViewLogListMessage = ViewBindings.findChildViewById(rootView, id);
      if (textViewLogListMessage == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the bound view is not a RelativeLayout.
      return new FragmentAp0112Binding((RelativeLayout) rootView, downloadProgressBar,
          layoutDeviceInfo, layoutFuncArea, layoutLogList, layoutProgressBar, listViewLogList,
          moreButton, textViewDmmName, textViewDownloadTitle, textViewLogListMessage);
    }
    // getResourceName returns the full "package:type/entry" name, so a missing moreButton yields a
    // message ending in "id/moreButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
