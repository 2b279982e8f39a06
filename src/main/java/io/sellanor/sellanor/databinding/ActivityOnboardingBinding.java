/*
 * Turns the onboarding activity layout into a holder of typed view references. Both inflate
 * overloads build the tree from R.layout.activity_onboarding and pass its root to bind, which
 * callers can also use on a tree they already have. bind checks that the pager, orb view, skip
 * text and tab layout all exist before constructing the holder, so a layout without one of those
 * ids fails at binding time with an exception that names the id.
 */
package io.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import io.sellanor.sellanor.R;
import io.sellanor.sellanor.ui.onboarding.SellanorOrbView;

public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts the given view to ConstraintLayout, so a root of any
   * other class fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewPager2 onboardingPager;

  @NonNull
  public final SellanorOrbView orbView;

  @NonNull
  public final TextView skip;

  @NonNull
  public final TabLayout tabLayout;

  private ActivityOnboardingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewPager2 onboardingPager, @NonNull SellanorOrbView orbView, @NonNull TextView skip,
      @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.onboardingPager = onboardingPager;
    this.orbView = orbView;
    this.skip = skip;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root, which bind needs; a non-null
    // parent still supplies layout params. Attaching is done by hand below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before every lookup, so a null result that breaks out of this block leaves
    // id naming the view that was missing. Lookups run in field-name order, and only the first
    // absent view is reported.
    missingId: {
      id = R.id.onboardingPager;
      ViewPager2 onboardingPager = ViewBindings.findChildViewById(rootView, id);
      if (onboardingPager == null) {
        break missingId;
      }

      id = R.id.orbView;
      SellanorOrbView orbView = ViewBindings.findChildViewById(rootView, id);
      if (orbView == null) {
        break missingId;
      }

      id = R.id.skip;
      TextView skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      return new ActivityOnboardingBinding((ConstraintLayout) rootView, onboardingPager, orbView,
          skip, tabLayout);
    }
    // getResourceName gives the package:type/entry form, so a layout lacking only the skip view
    // yields a message ending in id/skip.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
