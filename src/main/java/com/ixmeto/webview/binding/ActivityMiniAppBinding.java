/*
 * Binds the activity_mini_app layout: a LinearLayout root with one FrameLayout found by ID.
 * inflate inflates the layout and hands the root to bind. bind throws if the FrameLayout is
 * absent, so a binding always holds both views.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixmeto.webview.R;

public final class ActivityMiniAppBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flContainer;

  private ActivityMiniAppBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout flContainer) {
    this.rootView = rootView;
    this.flContainer = flContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiniAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiniAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_mini_app, parent, false);
    if (attachToParent) {
      // Attaching is done here rather than by the inflater, and requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiniAppBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      missingId = "flContainer";
      FrameLayout flContainer = rootView.findViewById(R.id.flContainer);
      if (flContainer == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityMiniAppBinding((LinearLayout) rootView, flContainer);
    }
    // Only reached through the break above, so the message always names flContainer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
