/*
 * Binds the content_main layout, a LinearLayout root that must contain three LinearLayouts
 * (main_message_Layout, non_scroll_Layout, scroll_Layout) and a ScrollView (scrollView). bind
 * looks them up in that order and throws naming the first one not found. inflate creates the
 * layout and hands its root to bind. The root itself is exposed twice, as rootView for getRoot and
 * as contentMain.
 */
package com.sylavo.app.appaconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sylavo.app.appaconnect.R;

public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentMain;

  @NonNull
  public final LinearLayout mainMessageLayout;

  @NonNull
  public final LinearLayout nonScrollLayout;

  @NonNull
  public final LinearLayout scrollLayout;

  @NonNull
  public final ScrollView scrollView;

  private ContentMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentMain,
      @NonNull LinearLayout mainMessageLayout, @NonNull LinearLayout nonScrollLayout,
      @NonNull LinearLayout scrollLayout, @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.contentMain = contentMain;
    this.mainMessageLayout = mainMessageLayout;
    this.nonScrollLayout = nonScrollLayout;
    this.scrollLayout = scrollLayout;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach false keeps the returned view as the layout root that bind casts; a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a LinearLayout throws ClassCastException
      // even when all children exist.
      LinearLayout contentMain = (LinearLayout) rootView;

      // The IDs keep their mixed case exactly as in the layout resource, so renaming one there
      // requires the same change here.
      LinearLayout mainMessageLayout = ViewBindings.findChildViewById(rootView, R.id.main_message_Layout);
      if (mainMessageLayout == null) {
        id = R.id.main_message_Layout;
        break missingId;
      }

      LinearLayout nonScrollLayout = ViewBindings.findChildViewById(rootView, R.id.non_scroll_Layout);
      if (nonScrollLayout == null) {
        id = R.id.non_scroll_Layout;
        break missingId;
      }

      LinearLayout scrollLayout = ViewBindings.findChildViewById(rootView, R.id.scroll_Layout);
      if (scrollLayout == null) {
        id = R.id.scroll_Layout;
        break missingId;
      }

      // Checked last, so a layout missing both scroll_Layout and scrollView reports scroll_Layout.
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, R.id.scrollView);
      if (scrollView == null) {
        id = R.id.scrollView;
        break missingId;
      }

      return new ContentMainBinding((LinearLayout) rootView, contentMain, mainMessageLayout,
          nonScrollLayout, scrollLayout, scrollView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
