/*
 * Binds the views of the fragment_dmm layout to typed fields, so callers reach them without
 * repeated lookups. A caller either calls inflate, which builds the layout and hands its root to
 * bind, or calls bind directly on a root it already has. bind looks up seventeen child ids in a
 * fixed order. It either passes every found view to the private constructor or throws on the first
 * one that is absent, so an instance never holds a null field. The fields are final and set once
 * in the constructor, and getRoot returns the RelativeLayout that bind received.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;
import com.sylavo.lib.chart.LineChart;

/**
 * Instances come only from bind, since the constructor is private.
 */
public final class FragmentDmmBinding implements ViewBinding {
  /**
   * Held as RelativeLayout because bind casts the root to that type, so a root of another type
   * fails with a ClassCastException once all lookups pass.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LineChart DMMchart;

  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final RelativeLayout layoutDeviceInfo;

  @NonNull
  public final RelativeLayout layoutDmm;

  @NonNull
  public final FrameLayout layoutFuncArea;

  @NonNull
  public final FrameLayout layoutLineChart;

  @NonNull
  public final RelativeLayout layoutMainReading;

  @NonNull
  public final FrameLayout layoutMessage;

  @NonNull
  public final RelativeLayout layoutProgressBar;

  @NonNull
  public final ImageView moreButton;

  @NonNull
  public final ImageView recordingImage;

  @NonNull
  public final TextView textViewDmmName;

  @NonNull
  public final TextView textViewDownloadTitle;

  @NonNull
  public final TextView textViewMainFunction;

  @NonNull
  public final TextView textViewMainReading;

  @NonNull
  public final TextView textViewMainUnit;

  @NonNull
  public final TextView textViewMessage;

  /**
   * Argument order must match the call in bind. The parameters include five RelativeLayouts, three
   * FrameLayouts, two ImageViews and six TextViews, so a swap between two of the same type would
   * still compile but wire the wrong view.
   */
  private FragmentDmmBinding(@NonNull RelativeLayout rootView, @NonNull LineChart DMMchart,
      @NonNull ProgressBar downloadProgressBar, @NonNull RelativeLayout layoutDeviceInfo,
      @NonNull RelativeLayout layoutDmm, @NonNull FrameLayout layoutFuncArea,
      @NonNull FrameLayout layoutLineChart, @NonNull RelativeLayout layoutMainReading,
      @NonNull FrameLayout layoutMessage, @NonNull RelativeLayout layoutProgressBar,
      @NonNull ImageView moreButton, @NonNull ImageView recordingImage,
      @NonNull TextView textViewDmmName, @NonNull TextView textViewDownloadTitle,
      @NonNull TextView textViewMainFunction, @NonNull TextView textViewMainReading,
      @NonNull TextView textViewMainUnit, @NonNull TextView textViewMessage) {
    this.rootView = rootView;
    this.DMMchart = DMMchart;
    this.downloadProgressBar = downloadProgressBar;
    this.layoutDeviceInfo = layoutDeviceInfo;
    this.layoutDmm = layoutDmm;
    this.layoutFuncArea = layoutFuncArea;
    this.layoutLineChart = layoutLineChart;
    this.layoutMainReading = layoutMainReading;
    this.layoutMessage = layoutMessage;
    this.layoutProgressBar = layoutProgressBar;
    this.moreButton = moreButton;
    this.recordingImage = recordingImage;
    this.textViewDmmName = textViewDmmName;
    this.textViewDownloadTitle = textViewDownloadTitle;
    this.textViewMainFunction = textViewMainFunction;
    this.textViewMainReading = textViewMainReading;
    this.textViewMainUnit = textViewMainUnit;
    this.textViewMessage = textViewMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Builds the tree with no parent, so the caller adds getRoot() to a container itself.
   */
  @NonNull
  public static FragmentDmmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because the parent receives addView.
   */
  @NonNull
  public static FragmentDmmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed whatever attachToParent is, so inflate returns the layout's own root rather
    // than the parent; bind searches and casts that view.
    View root = inflater.inflate(R.layout.fragment_dmm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDmmBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    // Lookups run in this fixed order, so with several views missing only the earliest is
    // reported: with both moreButton and textView_Message absent, the message names moreButton.
    missingId: {
      // Setting id before each find is what lets the error path name the failed lookup; a lookup
      // added without it would report the id before it.
      id = R.id.DMMchart;
      LineChart DMMchart = ViewBindings.findChildViewById(rootView, id);
      if (DMMchart == null) {
        break missingId;
      }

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

      id = R.id.layout_dmm;
      RelativeLayout layoutDmm = ViewBindings.findChildViewById(rootView, id);
      if (layoutDmm == null) {
        break missingId;
      }

      id = R.id.layout_func_area;
      FrameLayout layoutFuncArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutFuncArea == null) {
        break missingId;
      }

      id = R.id.layout_line_chart;
      FrameLayout layoutLineChart = ViewBindings.findChildViewById(rootView, id);
      if (layoutLineChart == null) {
        break missingId;
      }

      id = R.id.layout_main_reading;
      RelativeLayout layoutMainReading = ViewBindings.findChildViewById(rootView, id);
      if (layoutMainReading == null) {
        break missingId;
      }

      id = R.id.layout_message;
      FrameLayout layoutMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessage == null) {
        break missingId;
      }

      id = R.id.layout_progress_bar;
      RelativeLayout layoutProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressBar == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.recordingImage;
      ImageView recordingImage = ViewBindings.findChildViewById(rootView, id);
      if (recordingImage == null) {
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

      id = R.id.textView_MainFunction;
      TextView textViewMainFunction = ViewBindings.findChildViewById(rootView, id);
      if (textViewMainFunction == null) {
        break missingId;
      }

      id = R.id.textView_MainReading;
      TextView textViewMainReading = ViewBindings.findChildViewById(rootView, id);
      if (textViewMainReading == null) {
        break missingId;
      }

      id = R.id.textView_MainUnit;
      TextView textViewMainUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewMainUnit == null) {
        break missingId;
      }

      id = R.id.textView_Message;
      TextView textViewMessage = ViewBindings.findChildViewById(rootView, id);
      if (textViewMessage == null) {
        break missingId;
      }

      // Reached only when all seventeen finds returned a view.
      return new FragmentDmmBinding((RelativeLayout) rootView, DMMchart, downloadProgressBar,
          layoutDeviceInfo, layoutDmm, layoutFuncArea, layoutLineChart, layoutMainReading,
          layoutMessage, layoutProgressBar, moreButton, recordingImage, textViewDmmName,
          textViewDownloadTitle, textViewMainFunction, textViewMainReading, textViewMainUnit,
          textViewMessage);
    }
    // getResourceName turns the int id into a name in package:type/entry form, such as one ending
    // in id/layout_dmm when that view was the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a layout and binding that are out of step fail at bind time rather than
    // leaving a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
