/*
 * Maps the onboarding page layout to typed references for its text, input, mode-selection and
 * preview views. inflate builds the tree from R.layout.fragment_onboarding and hands the root to
 * bind, the one place where all eighteen child ids are resolved and checked. bind fills the
 * private constructor only when every lookup succeeds; the first absent id ends it with a
 * NullPointerException carrying that id's resource name. The resulting object only holds
 * references and keeps no other state.
 */
package io.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.sellanor.sellanor.R;

public final class FragmentOnboardingBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind requires the supplied view to be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is final and set only in the constructor, and bind returns an instance only
   * after all eighteen lookups are non-null, so no field of a returned binding is null.
   */
  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final MaterialButton cta;

  @NonNull
  public final MaterialButtonToggleGroup displayToggle;

  @NonNull
  public final TextInputEditText input;

  @NonNull
  public final LinearLayout inputActions;

  @NonNull
  public final LinearLayout inputContainer;

  @NonNull
  public final TextView inputError;

  @NonNull
  public final CircularProgressIndicator inputProgress;

  @NonNull
  public final MaterialButton listMode;

  @NonNull
  public final MaterialCardView listPreview;

  @NonNull
  public final MaterialButton mapMode;

  @NonNull
  public final MaterialCardView mapPreview;

  @NonNull
  public final LinearLayout modeSelector;

  @NonNull
  public final MaterialButton pasteButton;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextInputLayout textInputLayout;

  @NonNull
  public final TextView title;

  /**
   * Arguments are positional and several share a type (listMode and mapMode, listPreview and
   * mapPreview, subtitle and title, and the four LinearLayouts), so swapping two of them compiles
   * without error but binds the wrong view; keep this order in step with bind's call.
   */
  private FragmentOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout contentContainer, @NonNull MaterialButton cta,
      @NonNull MaterialButtonToggleGroup displayToggle, @NonNull TextInputEditText input,
      @NonNull LinearLayout inputActions, @NonNull LinearLayout inputContainer,
      @NonNull TextView inputError, @NonNull CircularProgressIndicator inputProgress,
      @NonNull MaterialButton listMode, @NonNull MaterialCardView listPreview,
      @NonNull MaterialButton mapMode, @NonNull MaterialCardView mapPreview,
      @NonNull LinearLayout modeSelector, @NonNull MaterialButton pasteButton,
      @NonNull FrameLayout previewContainer, @NonNull TextView subtitle,
      @NonNull TextInputLayout textInputLayout, @NonNull TextView title) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.cta = cta;
    this.displayToggle = displayToggle;
    this.input = input;
    this.inputActions = inputActions;
    this.inputContainer = inputContainer;
    this.inputError = inputError;
    this.inputProgress = inputProgress;
    this.listMode = listMode;
    this.listPreview = listPreview;
    this.mapMode = mapMode;
    this.mapPreview = mapPreview;
    this.modeSelector = modeSelector;
    this.pasteButton = pasteButton;
    this.previewContainer = previewContainer;
    this.subtitle = subtitle;
    this.textInputLayout = textInputLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Standalone form: no container, so no parent layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflate is told not to attach so that it returns this layout's root rather than the parent;
    // attachment follows explicitly and dereferences parent, which therefore must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // id carries the id of the lookup in progress, so any break below leaves it pointing at the
    // missing view. Lookups go alphabetically from contentContainer to title, and only the first
    // failure is reported even if several views are absent.
    missingId: {
      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.cta;
      // The result type comes from the assignment target: a view that exists under this id but has
      // another class throws ClassCastException here rather than taking the missing-id path.
      MaterialButton cta = ViewBindings.findChildViewById(rootView, id);
      if (cta == null) {
        break missingId;
      }

      id = R.id.displayToggle;
      MaterialButtonToggleGroup displayToggle = ViewBindings.findChildViewById(rootView, id);
      if (displayToggle == null) {
        break missingId;
      }

      id = R.id.input;
      TextInputEditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.inputActions;
      LinearLayout inputActions = ViewBindings.findChildViewById(rootView, id);
      if (inputActions == null) {
        break missingId;
      }

      id = R.id.inputContainer;
      LinearLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.inputError;
      TextView inputError = ViewBindings.findChildViewById(rootView, id);
      if (inputError == null) {
        break missingId;
      }

      id = R.id.inputProgress;
      CircularProgressIndicator inputProgress = ViewBindings.findChildViewById(rootView, id);
      if (inputProgress == null) {
        break missingId;
      }

      id = R.id.listMode;
      MaterialButton listMode = ViewBindings.findChildViewById(rootView, id);
      if (listMode == null) {
        break missingId;
      }

      id = R.id.listPreview;
      MaterialCardView listPreview = ViewBindings.findChildViewById(rootView, id);
      if (listPreview == null) {
        break missingId;
      }

      id = R.id.mapMode;
      MaterialButton mapMode = ViewBindings.findChildViewById(rootView, id);
      if (mapMode == null) {
        break missingId;
      }

      id = R.id.mapPreview;
      MaterialCardView mapPreview = ViewBindings.findChildViewById(rootView, id);
      if (mapPreview == null) {
        break missingId;
      }

      id = R.id.modeSelector;
      LinearLayout modeSelector = ViewBindings.findChildViewById(rootView, id);
      if (modeSelector == null) {
        break missingId;
      }

      id = R.id.pasteButton;
      MaterialButton pasteButton = ViewBindings.findChildViewById(rootView, id);
      if (pasteButton == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // textInputLayout and input are each looked up directly under rootView, so both ids must be
      // present in the layout on their own.
      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all eighteen checks pass; the root cast throws ClassCastException if the
      // layout's root is not a FrameLayout.
      return new FragmentOnboardingBinding((FrameLayout) rootView, contentContainer, cta,
          displayToggle, input, inputActions, inputContainer, inputError, inputProgress, listMode,
          listPreview, mapMode, mapPreview, modeSelector, pasteButton, previewContainer, subtitle,
          textInputLayout, title);
    }
    // Builds the message from the full resource name, so a layout without only the cta view
    // reports a name ending in id/cta.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
