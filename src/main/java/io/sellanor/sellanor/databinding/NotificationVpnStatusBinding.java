/*
 * Inflates the notification_vpn_status layout, or wraps a view tree already built from it, and
 * exposes its LinearLayout root, five text views and one image view as typed fields. The inflate
 * overloads pass the new root to bind, which checks the six children in a fixed order and either
 * builds the instance through the private constructor or throws, naming the first child it could
 * not find. The fields are final, so a binding keeps the views it was built with.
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

public final class NotificationVpnStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView buttonLockdown;

  @NonNull
  public final TextView buttonToggle;

  @NonNull
  public final ImageView imageFlag;

  @NonNull
  public final TextView textPing;

  @NonNull
  public final TextView textServer;

  @NonNull
  public final TextView textStatus;

  private NotificationVpnStatusBinding(@NonNull LinearLayout rootView,
      @NonNull TextView buttonLockdown, @NonNull TextView buttonToggle,
      @NonNull ImageView imageFlag, @NonNull TextView textPing, @NonNull TextView textServer,
      @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.buttonLockdown = buttonLockdown;
    this.buttonToggle = buttonToggle;
    this.imageFlag = imageFlag;
    this.textPing = textPing;
    this.textServer = textServer;
    this.textStatus = textStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationVpnStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationVpnStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root itself; attaching is done by hand
    // afterwards, and a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.notification_vpn_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationVpnStatusBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A break leaves this block with id still holding the lookup that failed, so the code after
    // the block runs only when a view is missing.
    missingId: {
      id = R.id.buttonLockdown;
      // The generic result is cast to TextView at this assignment, so a view with this id but of
      // another class throws ClassCastException instead of being reported as missing.
      TextView buttonLockdown = ViewBindings.findChildViewById(rootView, id);
      if (buttonLockdown == null) {
        break missingId;
      }

      id = R.id.buttonToggle;
      TextView buttonToggle = ViewBindings.findChildViewById(rootView, id);
      if (buttonToggle == null) {
        break missingId;
      }

      id = R.id.imageFlag;
      ImageView imageFlag = ViewBindings.findChildViewById(rootView, id);
      if (imageFlag == null) {
        break missingId;
      }

      id = R.id.textPing;
      TextView textPing = ViewBindings.findChildViewById(rootView, id);
      if (textPing == null) {
        break missingId;
      }

      id = R.id.textServer;
      TextView textServer = ViewBindings.findChildViewById(rootView, id);
      if (textServer == null) {
        break missingId;
      }

      id = R.id.textStatus;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      return new NotificationVpnStatusBinding((LinearLayout) rootView, buttonLockdown, buttonToggle,
          imageFlag, textPing, textServer, textStatus);
    }
    // For example, if buttonToggle is absent the message ends in a name of the form
    // package:id/buttonToggle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
