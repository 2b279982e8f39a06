/*
 * Creates or wraps the 2x1 widget view tree and hands back a binding with every required child
 * resolved. The inflate overloads build the tree and pass its root to bind, which looks up the
 * children in order and throws, naming the first absent one, before any instance exists. Only bind
 * calls the private constructor, and every field is final.
 */
package io.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.sellanor.sellanor.R;

/**
 * Typed handle on widget_sellanor_2x1: a LinearLayout root and five required text views, with the
 * root also exposed as widgetRoot.
 */
public final class WidgetSellanor2x1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetConnectButton;

  @NonNull
  public final TextView widgetHint;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetServer;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetTitle;

  private WidgetSellanor2x1Binding(@NonNull LinearLayout rootView,
      @NonNull TextView widgetConnectButton, @NonNull TextView widgetHint,
      @NonNull LinearLayout widgetRoot, @NonNull TextView widgetServer,
      @NonNull TextView widgetStatus, @NonNull TextView widgetTitle) {
    this.rootView = rootView;
    this.widgetConnectButton = widgetConnectButton;
    this.widgetHint = widgetHint;
    // widgetRoot and rootView are the same object, since bind passes the cast root for both.
    this.widgetRoot = widgetRoot;
    this.widgetServer = widgetServer;
    this.widgetStatus = widgetStatus;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSellanor2x1Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSellanor2x1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout root that bind expects;
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.widget_sellanor_2x1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSellanor2x1Binding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // Lookup order decides which id is reported: with both widget_hint and widget_status absent,
      // the message names widget_hint.
      id = R.id.widget_connect_button;
      TextView widgetConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (widgetConnectButton == null) {
        break missingId;
      }

      id = R.id.widget_hint;
      TextView widgetHint = ViewBindings.findChildViewById(rootView, id);
      if (widgetHint == null) {
        break missingId;
      }

      // findChildViewById searches only the children of rootView, so the root's own id could not
      // be found that way; the root is taken by cast instead, and this step never breaks out.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_server;
      TextView widgetServer = ViewBindings.findChildViewById(rootView, id);
      if (widgetServer == null) {
        break missingId;
      }

      id = R.id.widget_status;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widget_title;
      TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetSellanor2x1Binding((LinearLayout) rootView, widgetConnectButton, widgetHint,
          widgetRoot, widgetServer, widgetStatus, widgetTitle);
    }
    // getResourceName turns the int id back into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
