/*
 * Binds the views of R.layout.fragment_ap6001 to typed fields, including two LineChart views, so a
 * fragment can reach its progress, device, chart, value and message views directly. inflate builds
 * the layout from the resource and passes its root to bind, which looks up each required child by
 * id in a fixed order. If every lookup succeeds, bind hands all of them to the private
 * constructor. If one fails, it stops at that view and throws a NullPointerException naming its
 * resource id. The binding only holds references and has no state of its own.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Holds the views of R.layout.fragment_ap6001, including two LineChart views from
 * com.sylavo.lib.chart. An instance exists only when bind has found all 40 child views, so no
 * field is ever null and callers need no null checks.
 */
public final class FragmentAp6001Binding implements ViewBinding {
  /**
   * Refers to the same View given to bind, cast to RelativeLayout, and getRoot returns it.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each field is typed as its view class; bind assigns the found view to that type, so a layout
   * element of another class under the same id fails at bind time.
   */
  @NonNull
  public final ProgressBar downloadProgressBar;

  @NonNull
  public final RelativeLayout layoutDeviceInfo;

  @NonNull
  public final RelativeLayout layoutDmm;

  @NonNull
  public final FrameLayout layoutFuncArea;

  /**
   * These FrameLayout fields and the LineChart fields further down are looked up separately by
   * their own ids; bind does not check that each chart sits inside the frame whose name matches
   * it.
   */
  @NonNull
  public final FrameLayout layoutLineChartCurrent;

  @NonNull
  public final FrameLayout layoutLineChartVoltage;

  /**
   * Both LinearLayout fields here are checked in bind just before the single max and min
   * RelativeLayouts.
   */
  @NonNull
  public final LinearLayout layoutMaxMinOutputCurrent;

  @NonNull
  public final LinearLayout layoutMaxMinOutputVoltage;

  @NonNull
  public final RelativeLayout layoutMaxOutputCurrent;

  @NonNull
  public final RelativeLayout layoutMaxOutputVoltage;

  @NonNull
  public final FrameLayout layoutMessage;

  @NonNull
  public final RelativeLayout layoutMinOutputCurrent;

  @NonNull
  public final RelativeLayout layoutMinOutputVoltage;

  @NonNull
  public final RelativeLayout layoutOutputCurrent;

  @NonNull
  public final RelativeLayout layoutOutputVoltage;

  @NonNull
  public final RelativeLayout layoutProgressBar;

  /**
   * These two are the only fields typed with the chart library's LineChart instead of a platform
   * widget class.
   */
  @NonNull
  public final LineChart lineChartCurrent;

  @NonNull
  public final LineChart lineChartVoltage;

  /**
   * Both ImageView fields are looked up by their ids like every other view and are required in the
   * same way.
   */
  @NonNull
  public final ImageView moreButton;

  @NonNull
  public final ImageView recordingImage;

  @NonNull
  public final TextView textViewCurrentMaxTitle;

  @NonNull
  public final TextView textViewCurrentMinTitle;

  @NonNull
  public final TextView textViewDmmName;

  @NonNull
  public final TextView textViewDownloadTitle;

  @NonNull
  public final TextView textViewMainFunction;

  /**
   * From here on, each output value TextView is followed by a TextView with the same name plus
   * Unit, and bind looks up each pair one right after the other.
   */
  @NonNull
  public final TextView textViewMaxOutputCurrent;

  @NonNull
  public final TextView textViewMaxOutputCurrentUnit;

  @NonNull
  public final TextView textViewMaxOutputVoltage;

  @NonNull
  public final TextView textViewMaxOutputVoltageUnit;

  @NonNull
  public final TextView textViewMessage;

  @NonNull
  public final TextView textViewMinOutputCurrent;

  @NonNull
  public final TextView textViewMinOutputCurrentUnit;

  @NonNull
  public final TextView textViewMinOutputVoltage;

  @NonNull
  public final TextView textViewMinOutputVoltageUnit;

  /**
   * The plain output current and voltage pairs come last among the value views, after the max and
   * min pairs.
   */
  @NonNull
  public final TextView textViewOutputCurrent;

  @NonNull
  public final TextView textViewOutputCurrentUnit;

  @NonNull
  public final TextView textViewOutputVoltage;

  @NonNull
  public final TextView textViewOutputVoltageUnit;

  @NonNull
  public final TextView textViewVoltageMaxTitle;

  @NonNull
  public final TextView textViewVoltageMinTitle;

  /**
   * Private, and bind calls it only once every argument has been found non-null; the parameter
   * order must match the field order that bind passes at its return.
   */
  private FragmentAp6001Binding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar downloadProgressBar, @NonNull RelativeLayout layoutDeviceInfo,
      @NonNull RelativeLayout layoutDmm, @NonNull FrameLayout layoutFuncArea,
      @NonNull FrameLayout layoutLineChartCurrent, @NonNull FrameLayout layoutLineChartVoltage,
      @NonNull LinearLayout layoutMaxMinOutputCurrent,
      @NonNull LinearLayout layoutMaxMinOutputVoltage,
      @NonNull RelativeLayout layoutMaxOutputCurrent,
      @NonNull RelativeLayout layoutMaxOutputVoltage, @NonNull FrameLayout layoutMessage,
      @NonNull RelativeLayout layoutMinOutputCurrent,
      @NonNull RelativeLayout layoutMinOutputVoltage,
      @NonNull RelativeLayout layoutOutputCurrent,
      @NonNull RelativeLayout layoutOutputVoltage,
      @NonNull RelativeLayout layoutProgressBar,
      @NonNull LineChart lineChartCurrent,
      @NonNull LineChart lineChartVoltage,
      @NonNull ImageView moreButton,
      @NonNull ImageView recordingImage,
      @NonNull TextView textViewCurrentMaxTitle,
      @NonNull TextView textViewCurrentMinTitle,
      @NonNull TextView textViewDmmName,
      @NonNull TextView textViewDownloadTitle,
      @NonNull TextView textViewMainFunction,
      @NonNull TextView textViewMaxOutputCurrent,
      @NonNull TextView textViewMaxOutputCurrentUnit,
      @NonNull TextView textViewMaxOutputVoltage,
      @NonNull TextView textViewMaxOutputVoltageUnit,
      @NonNull TextView textViewMessage,
      @NonNull TextView textViewMinOutputCurrent,
      @NonNull TextView textViewMinOutputCurrentUnit,
      @NonNull TextView textViewMinOutputVoltage,
      @NonNull TextView textViewMinOutputVoltageUnit,
      @NonNull TextView textViewOutputCurrent,
      @NonNull TextView textViewOutputCurrentUnit,
      @NonNull TextView textViewOutputVoltage,
      @NonNull TextView textViewOutputVoltageUnit,
      @NonNull TextView textViewVoltageMaxTitle,
      @NonNull TextView textViewVoltageMinTitle) {
    // Plain reference assignments; the binding creates no views and copies none.
    this.rootView = rootView;
    this.downloadProgressBar = downloadProgressBar;
    this.layoutDeviceInfo = layoutDeviceInfo;
    this.layoutDmm = layoutDmm;
    this.layoutFuncArea = layoutFuncArea;
    this.layoutLineChartCurrent = layoutLineChartCurrent;
    this.layoutLineChartVoltage = layoutLineChartVoltage;
    this.layoutMaxMinOutputCurrent = layoutMaxMinOutputCurrent;
    this.layoutMaxMinOutputVoltage = layoutMaxMinOutputVoltage;
    this.layoutMaxOutputCurrent = layoutMaxOutputCurrent;
    this.layoutMaxOutputVoltage = layoutMaxOutputVoltage;
    this.layoutMessage = layoutMessage;
    this.layoutMinOutputCurrent = layoutMinOutputCurrent;
    this.layoutMinOutputVoltage = layoutMinOutputVoltage;
    this.layoutOutputCurrent = layoutOutputCurrent;
    this.layoutOutputVoltage = layoutOutputVoltage;
    this.layoutProgressBar = layoutProgressBar;
    this.lineChartCurrent = lineChartCurrent;
    this.lineChartVoltage = lineChartVoltage;
    this.moreButton = moreButton;
    this.recordingImage = recordingImage;
    this.textViewCurrentMaxTitle = textViewCurrentMaxTitle;
    this.textViewCurrentMinTitle = textViewCurrentMinTitle;
    this.textViewDmmName = textViewDmmName;
    this.textViewDownloadTitle = textViewDownloadTitle;
    this.textViewMainFunction = textViewMainFunction;
    this.textViewMaxOutputCurrent = textViewMaxOutputCurrent;
    this.textViewMaxOutputCurrentUnit = textViewMaxOutputCurrentUnit;
    this.textViewMaxOutputVoltage = textViewMaxOutputVoltage;
    this.textViewMaxOutputVoltageUnit = textViewMaxOutputVoltageUnit;
    this.textViewMessage = textViewMessage;
    this.textViewMinOutputCurrent = textViewMinOutputCurrent;
    this.textViewMinOutputCurrentUnit = textViewMinOutputCurrentUnit;
    this.textViewMinOutputVoltage = textViewMinOutputVoltage;
    this.textViewMinOutputVoltageUnit = textViewMinOutputVoltageUnit;
    this.textViewOutputCurrent = textViewOutputCurrent;
    this.textViewOutputCurrentUnit = textViewOutputCurrentUnit;
    this.textViewOutputVoltage = textViewOutputVoltage;
    this.textViewOutputVoltageUnit = textViewOutputVoltageUnit;
    this.textViewVoltageMaxTitle = textViewVoltageMaxTitle;
    this.textViewVoltageMinTitle = textViewVoltageMinTitle;
  }

  /**
   * Narrowed to RelativeLayout, which holds only because bind casts the root before the
   * constructor is called.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the root carries no layout params from a
   * container.
   */
  @NonNull
  public static FragmentAp6001Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAp6001Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed to the inflater as false, letting parent supply layout
    // params only; attaching, if asked for, happens in the next step.
    View root = inflater.inflate(R.layout.fragment_ap6001, parent, false);
    // A true attachToParent needs a non-null parent here, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree, not only one made by inflate, as long as all 40 ids are
   * found under rootView and the root is a RelativeLayout.
   */
  @NonNull
  public static FragmentAp6001Binding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    // The block ends in the constructor call, so the code after it runs only when a break has left
    // id holding the id of the failed lookup.
    missingId: {
      // Lookup order sets which id gets reported: if both downloadProgressBar and recordingImage
      // are missing, only downloadProgressBar is named, because the first break ends the search.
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

      // Each step repeats one pattern: store the id first, then look it up, so a break always
      // leaves id pointing at the view that was not found.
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

      id = R.id.layout_line_chart_current;
      FrameLayout layoutLineChartCurrent = ViewBindings.findChildViewById(rootView, id);
      if (layoutLineChartCurrent == null) {
        break missingId;
      }

      id = R.id.layout_line_chart_voltage;
      FrameLayout layoutLineChartVoltage = ViewBindings.findChildViewById(rootView, id);
      if (layoutLineChartVoltage == null) {
        break missingId;
      }

      id = R.id.layout_max_min_output_current;
      LinearLayout layoutMaxMinOutputCurrent = ViewBindings.findChildViewById(rootView, id);
      if (layoutMaxMinOutputCurrent == null) {
        break missingId;
      }

      id = R.id.layout_max_min_output_voltage;
      LinearLayout layoutMaxMinOutputVoltage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMaxMinOutputVoltage == null) {
        break missingId;
      }

      id = R.id.layout_max_output_current;
      RelativeLayout layoutMaxOutputCurrent = ViewBindings.findChildViewById(rootView, id);
      if (layoutMaxOutputCurrent == null) {
        break missingId;
      }

      id = R.id.layout_max_output_voltage;
      RelativeLayout layoutMaxOutputVoltage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMaxOutputVoltage == null) {
        break missingId;
      }

      id = R.id.layout_message;
      FrameLayout layoutMessage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMessage == null) {
        break missingId;
      }

      id = R.id.layout_min_output_current;
      RelativeLayout layoutMinOutputCurrent = ViewBindings.findChildViewById(rootView, id);
      if (layoutMinOutputCurrent == null) {
        break missingId;
      }

      id = R.id.layout_min_output_voltage;
      RelativeLayout layoutMinOutputVoltage = ViewBindings.findChildViewById(rootView, id);
      if (layoutMinOutputVoltage == null) {
        break missingId;
      }

      id = R.id.layout_output_current;
      RelativeLayout layoutOutputCurrent = ViewBindings.findChildViewById(rootView, id);
      if (layoutOutputCurrent == null) {
        break missingId;
      }

      id = R.id.layout_output_voltage;
      RelativeLayout layoutOutputVoltage = ViewBindings.findChildViewById(rootView, id);
      if (layoutOutputVoltage == null) {
        break missingId;
      }

      id = R.id.layout_progress_bar;
      RelativeLayout layoutProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressBar == null) {
        break missingId;
      }

      // The LineChart lookups follow the same rule as the widgets: a null result from either chart
      // id stops the search.
      id = R.id.line_chart_current;
      LineChart lineChartCurrent = ViewBindings.findChildViewById(rootView, id);
      if (lineChartCurrent == null) {
        break missingId;
      }

      id = R.id.line_chart_voltage;
      LineChart lineChartVoltage = ViewBindings.findChildViewById(rootView, id);
      if (lineChartVoltage == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      // The two ImageView lookups come after the charts; a layout missing only recordingImage
      // fails here after all 19 earlier views have been found.
      id = R.id.recordingImage;
      ImageView recordingImage = ViewBindings.findChildViewById(rootView, id);
      if (recordingImage == null) {
        break missingId;
      }

      id = R.id.textView_current_max_title;
      TextView textViewCurrentMaxTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewCurrentMaxTitle == null) {
        break missingId;
      }

      id = R.id.textView_current_min_title;
      TextView textViewCurrentMinTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewCurrentMinTitle == null) {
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

      // The value and Unit views are checked in pairs, so a missing Unit view is reported only
      // after its value view was found.
      id = R.id.textView_max_output_current;
      TextView textViewMaxOutputCurrent = ViewBindings.findChildViewById(rootView, id);
      if (textViewMaxOutputCurrent == null) {
        break missingId;
      }

      id = R.id.textView_max_output_current_unit;
      TextView textViewMaxOutputCurrentUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewMaxOutputCurrentUnit == null) {
        break missingId;
      }

      id = R.id.textView_max_output_voltage;
      TextView textViewMaxOutputVoltage = ViewBindings.findChildViewById(rootView, id);
      if (textViewMaxOutputVoltage == null) {
        break missingId;
      }

      id = R.id.textView_max_output_voltage_unit;
      TextView textViewMaxOutputVoltageUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewMaxOutputVoltageUnit == null) {
        break missingId;
      }

      id = R.id.textView_Message;
      TextView textViewMessage = ViewBindings.findChildViewById(rootView, id);
      if (textViewMessage == null) {
        break missingId;
      }

      id = R.id.textView_min_output_current;
      TextView textViewMinOutputCurrent = ViewBindings.findChildViewById(rootView, id);
      if (textViewMinOutputCurrent == null) {
        break missingId;
      }

      id = R.id.textView_min_output_current_unit;
      TextView textViewMinOutputCurrentUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewMinOutputCurrentUnit == null) {
        break missingId;
      }

      id = R.id.textView_min_output_voltage;
      TextView textViewMinOutputVoltage = ViewBindings.findChildViewById(rootView, id);
      if (textViewMinOutputVoltage == null) {
        break missingId;
      }

      id = R.id.textView_min_output_voltage_unit;
      TextView textViewMinOutputVoltageUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewMinOutputVoltageUnit == null) {
        break missingId;
      }

      id = R.id.textView_output_current;
      TextView textViewOutputCurrent = ViewBindings.findChildViewById(rootView, id);
      if (textViewOutputCurrent == null) {
        break missingId;
      }

      id = R.id.textView_output_current_unit;
      TextView textViewOutputCurrentUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewOutputCurrentUnit == null) {
        break missingId;
      }

      id = R.id.textView_output_voltage;
      TextView textViewOutputVoltage = ViewBindings.findChildViewById(rootView, id);
      if (textViewOutputVoltage == null) {
        break missingId;
      }

      id = R.id.textView_output_voltage_unit;
      TextView textViewOutputVoltageUnit = ViewBindings.findChildViewById(rootView, id);
      if (textViewOutputVoltageUnit == null) {
        break missingId;
      }

      id = R.id.textView_voltage_max_title;
      TextView textViewVoltageMaxTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewVoltageMaxTitle == null) {
        break missingId;
      }

      // This is the last lookup; getting past it means all 40 children were found.
      id = R.id.textView_voltage_min_title;
      TextView textViewVoltageMinTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewVoltageMinTitle == null) {
        break missingId;
      }

      // The cast to RelativeLayout happens only after every child lookup succeeds, so a root of
      // another class still runs all 40 lookups and then throws ClassCastException.
      return new FragmentAp6001Binding((RelativeLayout) rootView, downloadProgressBar,
          layoutDeviceInfo, layoutDmm, layoutFuncArea, layoutLineChartCurrent, layoutLineChartVoltage,
          layoutMaxMinOutputCurrent, layoutMaxMinOutputVoltage, layoutMaxOutputCurrent,
          layoutMaxOutputVoltage, layoutMessage, layoutMinOutputCurrent, layoutMinOutputVoltage,
          layoutOutputCurrent, layoutOutputVoltage, layoutProgressBar, lineChartCurrent,
          lineChartVoltage, moreButton, recordingImage, textViewCurrentMaxTitle,
          textViewCurrentMinTitle, textViewDmmName, textViewDownloadTitle, textViewMainFunction,
          textViewMaxOutputCurrent, textViewMaxOutputCurrentUnit, textViewMaxOutputVoltage,
          textViewMaxOutputVoltageUnit, textViewMessage, textViewMinOutputCurrent,
          textViewMinOutputCurrentUnit, textViewMinOutputVoltage, textViewMinOutputVoltageUnit,
          textViewOutputCurrent, textViewOutputCurrentUnit, textViewOutputVoltage,
          textViewOutputVoltageUnit, textViewVoltageMaxTitle, textViewVoltageMinTitle);
    }
    // getResourceName gives the full "package:type/entry" name, so if textView_Message is the
    // first view missing, the message ends in "id/textView_Message".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
