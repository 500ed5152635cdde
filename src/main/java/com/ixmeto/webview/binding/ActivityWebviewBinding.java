/*
 * Binds the activity_webview layout to typed fields: a container, a progress view and a toolbar.
 * inflate inflates the layout, attaches it to the parent when asked, and calls bind. bind looks up
 * flContainer, webProgress and xsToolbar in that order. The first one missing ends the lookup with
 * an exception naming it; otherwise the constructor stores all three with the LinearLayout root.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixmeto.library.view.WebProgress;
import com.ixmeto.library.view.XsToolBar;
import com.ixmeto.webview.R;

public final class ActivityWebviewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flContainer;

  @NonNull
  public final WebProgress webProgress;

  @NonNull
  public final XsToolBar xsToolbar;

  private ActivityWebviewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flContainer, @NonNull WebProgress webProgress,
      @NonNull XsToolBar xsToolbar) {
    this.rootView = rootView;
    this.flContainer = flContainer;
    this.webProgress = webProgress;
    this.xsToolbar = xsToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to resolve layout parameters; the root is added to it below only
    // when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      // The order of lookups decides which name is reported: if both flContainer and webProgress
      // are missing, only flContainer appears in the message.
      missingId = "flContainer";
      FrameLayout flContainer = rootView.findViewById(R.id.flContainer);
      if (flContainer == null) {
        break missingId;
      }

      missingId = "webProgress";
      WebProgress webProgress = rootView.findViewById(R.id.webProgress);
      if (webProgress == null) {
        break missingId;
      }

      missingId = "xsToolbar";
      XsToolBar xsToolbar = rootView.findViewById(R.id.xsToolbar);
      if (xsToolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityWebviewBinding((LinearLayout) rootView, flContainer, webProgress,
          xsToolbar);
    }
    // Holds the field name recorded just before the failed lookup, for example "webProgress" when
    // that view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
