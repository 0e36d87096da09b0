/*
 * Binds the layout_bt_packet layout, a LinearLayout root with the TextViews
 * textView_received_packet and textView_sent_packet. Unlike the two TextViews, layoutPacket is not
 * looked up: bind takes the root itself for it, so layoutPacket and getRoot() return the same
 * object. inflate builds the tree and then calls bind, which throws naming the first TextView it
 * cannot find.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

public final class LayoutBtPacketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same instance as rootView, so changing it, for example its visibility, changes the whole
   * layout.
   */
  @NonNull
  public final LinearLayout layoutPacket;

  @NonNull
  public final TextView textViewReceivedPacket;

  @NonNull
  public final TextView textViewSentPacket;

  private LayoutBtPacketBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutPacket, @NonNull TextView textViewReceivedPacket,
      @NonNull TextView textViewSentPacket) {
    this.rootView = rootView;
    this.layoutPacket = layoutPacket;
    this.textViewReceivedPacket = textViewReceivedPacket;
    this.textViewSentPacket = textViewSentPacket;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBtPacketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBtPacketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_bt_packet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBtPacketBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Set before any id is assigned and never null-checked, so a root that is not a LinearLayout
      // fails here with a ClassCastException rather than with the missing-view error.
      LinearLayout layoutPacket = (LinearLayout) rootView;

      id = R.id.textView_received_packet;
      TextView textViewReceivedPacket = ViewBindings.findChildViewById(rootView, id);
      if (textViewReceivedPacket == null) {
        break missingId;
      }

      id = R.id.textView_sent_packet;
      TextView textViewSentPacket = ViewBindings.findChildViewById(rootView, id);
      if (textViewSentPacket == null) {
        break missingId;
      }

      // rootView is cast a second time here, and both arguments end up as the one root.
      return new LayoutBtPacketBinding((LinearLayout) rootView, layoutPacket,
          textViewReceivedPacket, textViewSentPacket);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
