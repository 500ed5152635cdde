/*
 * Binds the activity_mini_program_info layout. The result holds its list view and toolbar. inflate
 * inflates the layout without letting the inflater attach it, optionally adds the root to the
 * parent, and then calls bind. bind looks up the list first, then the toolbar, and throws on the
 * first one it cannot find. Otherwise it wraps them, with the root cast to LinearLayoutCompat, in
 * an instance whose fields are all set.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeto.library.view.XsToolBar;
import com.ixmeto.webview.R;

public final class ActivityMiniProgramInfoBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final RecyclerView rvMiniProgramInfoList;

  @NonNull
  public final XsToolBar xsToolbar;

  private ActivityMiniProgramInfoBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RecyclerView rvMiniProgramInfoList, @NonNull XsToolBar xsToolbar) {
    this.rootView = rootView;
    this.rvMiniProgramInfoList = rvMiniProgramInfoList;
    this.xsToolbar = xsToolbar;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiniProgramInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiniProgramInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attachment happens below, and needs a
    // non-null parent when requested.
    View root = inflater.inflate(R.layout.activity_mini_program_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiniProgramInfoBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      // missingId is set before each lookup so that the throw names the view that failed. A
      // missing list is reported even when the toolbar is also absent.
      missingId = "rvMiniProgramInfoList";
      RecyclerView rvMiniProgramInfoList = rootView.findViewById(R.id.rv_mini_program_info_list);
      if (rvMiniProgramInfoList == null) {
        break missingId;
      }

      missingId = "xsToolbar";
      XsToolBar xsToolbar = rootView.findViewById(R.id.xsToolbar);
      if (xsToolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayoutCompat.
      return new ActivityMiniProgramInfoBinding((LinearLayoutCompat) rootView,
          rvMiniProgramInfoList, xsToolbar);
    }
    // Reached only by a break, with missingId naming the first view that could not be found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
