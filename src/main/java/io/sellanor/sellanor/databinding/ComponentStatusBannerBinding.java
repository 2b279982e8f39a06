/*
 * Gives typed access to the status banner layout, a LinearLayout holding an action text, an icon
 * and title and subtitle texts. inflate creates the tree from R.layout.component_status_banner and
 * delegates to bind. bind resolves each child id and builds an immutable holder only when all four
 * are present, otherwise it throws a NullPointerException naming the first absent id.
 */
package io.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.sellanor.sellanor.R;

public final class ComponentStatusBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bannerAction;

  @NonNull
  public final ImageView bannerIcon;

  @NonNull
  public final TextView bannerSubtitle;

  @NonNull
  public final TextView bannerTitle;

  private ComponentStatusBannerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bannerAction, @NonNull ImageView bannerIcon,
      @NonNull TextView bannerSubtitle, @NonNull TextView bannerTitle) {
    this.rootView = rootView;
    this.bannerAction = bannerAction;
    this.bannerIcon = bannerIcon;
    this.bannerSubtitle = bannerSubtitle;
    this.bannerTitle = bannerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentStatusBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentStatusBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to inflate, so the returned view is always the banner root;
    // when attachToParent is true the parent is dereferenced and must not be null.
    View root = inflater.inflate(R.layout.component_status_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentStatusBannerBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a single failure exit: each null lookup breaks here with id still
    // holding the id just tried, in the order action, icon, subtitle, title.
    missingId: {
      id = R.id.banner_action;
      TextView bannerAction = ViewBindings.findChildViewById(rootView, id);
      if (bannerAction == null) {
        break missingId;
      }

      id = R.id.banner_icon;
      ImageView bannerIcon = ViewBindings.findChildViewById(rootView, id);
      if (bannerIcon == null) {
        break missingId;
      }

      id = R.id.banner_subtitle;
      TextView bannerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (bannerSubtitle == null) {
        break missingId;
      }

      id = R.id.banner_title;
      TextView bannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (bannerTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root class throws
      // ClassCastException instead of the missing-view error.
      return new ComponentStatusBannerBinding((LinearLayout) rootView, bannerAction, bannerIcon,
          bannerSubtitle, bannerTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
