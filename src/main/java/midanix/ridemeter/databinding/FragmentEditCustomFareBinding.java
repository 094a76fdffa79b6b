/*
 * Binds the fragment_edit_custom_fare layout to one object that holds typed references to its
 * seventeen id-tagged views plus its ScrollView root. Callers either call inflate, which builds
 * the view tree and hands it to bind, or call bind on a tree they already have. bind looks up
 * every view by id in a fixed order. It then either passes all of them to the private constructor
 * or throws as soon as one is absent, so an instance never exists with a null field. All fields
 * are final, so after construction the binding is a fixed map from id to view.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

public final class FragmentEditCustomFareBinding {
  /**
   * Root of the bound tree; it stays private and is reached through getRoot, which returns it
   * already typed as a ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button fragmentEditCustomFareButtonAddCustomFee;

  @NonNull
  public final EditText fragmentEditCustomFareEditTextBaseFareCost;

  @NonNull
  public final EditText fragmentEditCustomFareEditTextDistanceCost;

  @NonNull
  public final EditText fragmentEditCustomFareEditTextExtraFeesCost;

  @NonNull
  public final EditText fragmentEditCustomFareEditTextFareName;

  @NonNull
  public final EditText fragmentEditCustomFareEditTextMinimumFareCost;

  @NonNull
  public final EditText fragmentEditCustomFareEditTextTaxRate;

  @NonNull
  public final EditText fragmentEditCustomFareEditTextTimeCost;

  @NonNull
  public final LinearLayout fragmentEditCustomFareLinearLayoutContainer;

  @NonNull
  public final LinearLayout fragmentEditCustomFareLinearLayoutCustomFeesContainer;

  /**
   * Typed as a FrameLayout, so the view under this id must be a FrameLayout or a subclass, or the
   * typed assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final FrameLayout fragmentEditCustomFareLinearLayoutFocus;

  @NonNull
  public final ProgressBar fragmentEditCustomFareProgressBarLoading;

  @NonNull
  public final SwitchCompat fragmentEditCustomFareSwitchMetric;

  @NonNull
  public final SwitchCompat fragmentEditCustomFareSwitchMinimumFare;

  @NonNull
  public final TextView fragmentEditCustomFareTextViewDistanceLabel;

  @NonNull
  public final TextView fragmentEditCustomFareTextViewMinimumFareLabel;

  @NonNull
  public final TextView fragmentEditCustomFareTextViewTaxLabel;

  /**
   * Private, so bind is the only way to create an instance, and bind calls it only after every
   * lookup succeeded; it just copies each reference into its field.
   */
  private FragmentEditCustomFareBinding(@NonNull ScrollView rootView,
      @NonNull Button fragmentEditCustomFareButtonAddCustomFee,
      @NonNull EditText fragmentEditCustomFareEditTextBaseFareCost,
      @NonNull EditText fragmentEditCustomFareEditTextDistanceCost,
      @NonNull EditText fragmentEditCustomFareEditTextExtraFeesCost,
      @NonNull EditText fragmentEditCustomFareEditTextFareName,
      @NonNull EditText fragmentEditCustomFareEditTextMinimumFareCost,
      @NonNull EditText fragmentEditCustomFareEditTextTaxRate,
      @NonNull EditText fragmentEditCustomFareEditTextTimeCost,
      @NonNull LinearLayout fragmentEditCustomFareLinearLayoutContainer,
      @NonNull LinearLayout fragmentEditCustomFareLinearLayoutCustomFeesContainer,
      @NonNull FrameLayout fragmentEditCustomFareLinearLayoutFocus,
      @NonNull ProgressBar fragmentEditCustomFareProgressBarLoading,
      @NonNull SwitchCompat fragmentEditCustomFareSwitchMetric,
      @NonNull SwitchCompat fragmentEditCustomFareSwitchMinimumFare,
      @NonNull TextView fragmentEditCustomFareTextViewDistanceLabel,
      @NonNull TextView fragmentEditCustomFareTextViewMinimumFareLabel,
      @NonNull TextView fragmentEditCustomFareTextViewTaxLabel) {
    this.rootView = rootView;
    this.fragmentEditCustomFareButtonAddCustomFee = fragmentEditCustomFareButtonAddCustomFee;
    this.fragmentEditCustomFareEditTextBaseFareCost = fragmentEditCustomFareEditTextBaseFareCost;
    this.fragmentEditCustomFareEditTextDistanceCost = fragmentEditCustomFareEditTextDistanceCost;
    this.fragmentEditCustomFareEditTextExtraFeesCost = fragmentEditCustomFareEditTextExtraFeesCost;
    this.fragmentEditCustomFareEditTextFareName = fragmentEditCustomFareEditTextFareName;
    this.fragmentEditCustomFareEditTextMinimumFareCost = fragmentEditCustomFareEditTextMinimumFareCost;
    this.fragmentEditCustomFareEditTextTaxRate = fragmentEditCustomFareEditTextTaxRate;
    this.fragmentEditCustomFareEditTextTimeCost = fragmentEditCustomFareEditTextTimeCost;
    this.fragmentEditCustomFareLinearLayoutContainer = fragmentEditCustomFareLinearLayoutContainer;
    this.fragmentEditCustomFareLinearLayoutCustomFeesContainer = fragmentEditCustomFareLinearLayoutCustomFeesContainer;
    this.fragmentEditCustomFareLinearLayoutFocus = fragmentEditCustomFareLinearLayoutFocus;
    this.fragmentEditCustomFareProgressBarLoading = fragmentEditCustomFareProgressBarLoading;
    this.fragmentEditCustomFareSwitchMetric = fragmentEditCustomFareSwitchMetric;
    this.fragmentEditCustomFareSwitchMinimumFare = fragmentEditCustomFareSwitchMinimumFare;
    this.fragmentEditCustomFareTextViewDistanceLabel = fragmentEditCustomFareTextViewDistanceLabel;
    this.fragmentEditCustomFareTextViewMinimumFareLabel = fragmentEditCustomFareTextViewMinimumFareLabel;
    this.fragmentEditCustomFareTextViewTaxLabel = fragmentEditCustomFareTextViewTaxLabel;
  }

  /**
   * Every bound view is a descendant of this root, so attaching or detaching it moves all of them
   * together.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false, so parent only supplies layout params. It then calls addView
   * itself when attachToParent is true, and binds the result. With attachToParent true, parent
   * must be non-null or addView throws a NullPointerException; with false, parent may be null.
   */
  @NonNull
  public static FragmentEditCustomFareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_edit_custom_fare, parent, false);
    // Attaching before bind means the binding that is returned already has its root inside parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the required views in field order and constructs the binding only if every one is
   * found. Example: if only the tax-rate EditText is absent, the first six lookups succeed, id is
   * left at the tax-rate id, and the break jumps to the throw that names it.
   */
  @NonNull
  public static FragmentEditCustomFareBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last assigned value survives a break and tells the
    // code after the block which view was missing.
    int id;
    // The labeled block acts as a forward jump. Any break missingId skips to the exception below,
    // while a full pass returns from inside the block, so the code after it runs only on failure.
    missingId: {
      // id is always assigned before the lookup it belongs to, so at any break it names exactly
      // the view that failed.
      id = R.id.fragment_edit_custom_fare_button_add_custom_fee;
      // findChildViewById yields null when no view with this id is found under rootView. Its
      // generic result is assigned to a typed local, so a view of an incompatible type under the
      // id fails here with a ClassCastException rather than with a null.
      Button fragmentEditCustomFareButtonAddCustomFee = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareButtonAddCustomFee == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_edit_text_base_fare_cost;
      EditText fragmentEditCustomFareEditTextBaseFareCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareEditTextBaseFareCost == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_edit_text_distance_cost;
      EditText fragmentEditCustomFareEditTextDistanceCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareEditTextDistanceCost == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_edit_text_extra_fees_cost;
      EditText fragmentEditCustomFareEditTextExtraFeesCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareEditTextExtraFeesCost == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_edit_text_fare_name;
      EditText fragmentEditCustomFareEditTextFareName = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareEditTextFareName == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_edit_text_minimum_fare_cost;
      EditText fragmentEditCustomFareEditTextMinimumFareCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareEditTextMinimumFareCost == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_edit_text_tax_rate;
      EditText fragmentEditCustomFareEditTextTaxRate = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareEditTextTaxRate == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_edit_text_time_cost;
      EditText fragmentEditCustomFareEditTextTimeCost = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareEditTextTimeCost == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_linear_layout_container;
      LinearLayout fragmentEditCustomFareLinearLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareLinearLayoutContainer == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_linear_layout_custom_fees_container;
      LinearLayout fragmentEditCustomFareLinearLayoutCustomFeesContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareLinearLayoutCustomFeesContainer == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_linear_layout_focus;
      FrameLayout fragmentEditCustomFareLinearLayoutFocus = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareLinearLayoutFocus == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_progress_bar_loading;
      ProgressBar fragmentEditCustomFareProgressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareProgressBarLoading == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_switch_metric;
      SwitchCompat fragmentEditCustomFareSwitchMetric = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareSwitchMetric == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_switch_minimum_fare;
      SwitchCompat fragmentEditCustomFareSwitchMinimumFare = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareSwitchMinimumFare == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_text_view_distance_label;
      TextView fragmentEditCustomFareTextViewDistanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareTextViewDistanceLabel == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_text_view_minimum_fare_label;
      TextView fragmentEditCustomFareTextViewMinimumFareLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareTextViewMinimumFareLabel == null) {
        break missingId;
      }

      id = R.id.fragment_edit_custom_fare_text_view_tax_label;
      TextView fragmentEditCustomFareTextViewTaxLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentEditCustomFareTextViewTaxLabel == null) {
        break missingId;
      }

      // bind accepts any View, so a tree whose root is not a ScrollView fails at this cast with a
      // ClassCastException, even though all seventeen lookups succeeded.
      return new FragmentEditCustomFareBinding((ScrollView) rootView,
          fragmentEditCustomFareButtonAddCustomFee, fragmentEditCustomFareEditTextBaseFareCost,
          fragmentEditCustomFareEditTextDistanceCost, fragmentEditCustomFareEditTextExtraFeesCost,
          fragmentEditCustomFareEditTextFareName, fragmentEditCustomFareEditTextMinimumFareCost,
          fragmentEditCustomFareEditTextTaxRate, fragmentEditCustomFareEditTextTimeCost,
          fragmentEditCustomFareLinearLayoutContainer,
          fragmentEditCustomFareLinearLayoutCustomFeesContainer,
          fragmentEditCustomFareLinearLayoutFocus, fragmentEditCustomFareProgressBarLoading,
          fragmentEditCustomFareSwitchMetric, fragmentEditCustomFareSwitchMinimumFare,
          fragmentEditCustomFareTextViewDistanceLabel, fragmentEditCustomFareTextViewMinimumFareLabel,
          fragmentEditCustomFareTextViewTaxLabel);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form, so the message names the layout entry instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning means callers never receive a partial binding; only the
    // first missing view in lookup order is reported, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
