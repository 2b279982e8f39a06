/*
 * Inflates the item_indicator_tab layout, or wraps a view tree already built from it, and exposes
 * its FrameLayout root and the indicatorDot child as typed fields. Both inflate overloads end in
 * bind, which looks up the child, casts the root and builds the instance through the private
 * constructor.
 */
package io.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.sellanor.sellanor.R;

public final class ItemIndicatorTabBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View indicatorDot;

  private ItemIndicatorTabBinding(@NonNull FrameLayout rootView, @NonNull View indicatorDot) {
    this.rootView = rootView;
    this.indicatorDot = indicatorDot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIndicatorTabBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root stays detached and gets no layout params generated by a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIndicatorTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout root rather than parent and
    // bind sees that root; a true attachToParent needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_indicator_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIndicatorTabBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.indicatorDot;
      // ViewBindings.findChildViewById searches only below rootView and returns null when rootView
      // is not a ViewGroup, which ends in the exception below.
      View indicatorDot = ViewBindings.findChildViewById(rootView, id);
      if (indicatorDot == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is handed a root that is not a FrameLayout.
      return new ItemIndicatorTabBinding((FrameLayout) rootView, indicatorDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
