/*
 * Inflates the activity_log layout and holds typed references to its views. inflate calls bind,
 * which looks up six child views by ID in a fixed order and passes them, with the cast root, to
 * the private constructor. A caller can also call bind directly on a view it has already inflated.
 * The first missing view stops the lookup and throws, so an instance only ever exists with every
 * field set.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeto.library.view.XsToolBar;
import com.ixmeto.webview.R;

public final class ActivityLogBinding {
  /**
   * Kept private and exposed through getRoot; bind casts it from the given view, so the layout's
   * root must be a LinearLayoutCompat.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatEditText etLog;

  @NonNull
  public final AppCompatImageView ivBottom;

  @NonNull
  public final AppCompatImageView ivTop;

  @NonNull
  public final RecyclerView rvLog;

  @NonNull
  public final SwitchCompat swLog;

  @NonNull
  public final XsToolBar xsToolbar;

  private ActivityLogBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatEditText etLog, @NonNull AppCompatImageView ivBottom,
      @NonNull AppCompatImageView ivTop, @NonNull RecyclerView rvLog, @NonNull SwitchCompat swLog,
      @NonNull XsToolBar xsToolbar) {
    this.rootView = rootView;
    this.etLog = etLog;
    this.ivBottom = ivBottom;
    this.ivTop = ivTop;
    this.rvLog = rvLog;
    this.swLog = swLog;
    this.xsToolbar = xsToolbar;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not resolved against a container, and the
    // caller attaches the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that the layout parameters are resolved against it, but attachment
    // is done below, so the returned root is always the inflated layout.
    View root = inflater.inflate(R.layout.activity_log, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    String missingId;
    // Each lookup first records its field name in missingId; a break skips the return and reaches
    // the throw with the name of the first view not found.
    missingId: {
      missingId = "etLog";
      AppCompatEditText etLog = rootView.findViewById(R.id.et_log);
      if (etLog == null) {
        break missingId;
      }

      missingId = "ivBottom";
      AppCompatImageView ivBottom = rootView.findViewById(R.id.iv_bottom);
      if (ivBottom == null) {
        break missingId;
      }

      missingId = "ivTop";
      AppCompatImageView ivTop = rootView.findViewById(R.id.iv_top);
      if (ivTop == null) {
        break missingId;
      }

      missingId = "rvLog";
      RecyclerView rvLog = rootView.findViewById(R.id.rv_log);
      if (rvLog == null) {
        break missingId;
      }

      missingId = "swLog";
      SwitchCompat swLog = rootView.findViewById(R.id.sw_log);
      if (swLog == null) {
        break missingId;
      }

      missingId = "xsToolbar";
      XsToolBar xsToolbar = rootView.findViewById(R.id.xsToolbar);
      if (xsToolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayoutCompat, even when all six views
      // were found.
      return new ActivityLogBinding((LinearLayoutCompat) rootView, etLog, ivBottom, ivTop, rvLog,
          swLog, xsToolbar);
    }
    // For example, if iv_top is absent, the message ends in "ivTop" and rvLog, swLog and xsToolbar
    // are never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
