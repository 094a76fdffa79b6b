/*
 * Binds one history_list_item row, rooted at a ConstraintLayout, to typed references for its
 * barrier, check box, pay image, and three text views. inflate builds the row and hands the root
 * to bind; bind can also be called directly on an already inflated row view. bind looks up the six
 * ids in a fixed order under the root and constructs the binding only when all are found. The
 * first missing id ends the process with a NullPointerException naming it.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

public final class HistoryListItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Required like the visible children, so a row layout without a Barrier under end_barrier fails
   * in bind.
   */
  @NonNull
  public final Barrier endBarrier;

  /**
   * The lookup result is cast to CheckBox, so another class under this id throws a
   * ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public final CheckBox historyListItemCheckBox;

  @NonNull
  public final TextView historyListItemDate;

  @NonNull
  public final TextView historyListItemInfo;

  /**
   * Typed as ImageView, so any ImageView subclass under history_list_item_pay_button is accepted.
   */
  @NonNull
  public final ImageView historyListItemPayButton;

  @NonNull
  public final TextView historyListItemTripDuration;

  /**
   * Date, info and trip duration are all TextViews and are passed by position, so their order here
   * must match the call in bind or they would be bound to the wrong fields.
   */
  private HistoryListItemBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier endBarrier,
      @NonNull CheckBox historyListItemCheckBox, @NonNull TextView historyListItemDate,
      @NonNull TextView historyListItemInfo, @NonNull ImageView historyListItemPayButton,
      @NonNull TextView historyListItemTripDuration) {
    this.rootView = rootView;
    this.endBarrier = endBarrier;
    this.historyListItemCheckBox = historyListItemCheckBox;
    this.historyListItemDate = historyListItemDate;
    this.historyListItemInfo = historyListItemInfo;
    this.historyListItemPayButton = historyListItemPayButton;
    this.historyListItemTripDuration = historyListItemTripDuration;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the returned view is the row itself while parent supplies its
    // layout params. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.history_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryListItemBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the exception below with its id.
    int id;
    missingId: {
      // Ids are checked in this order, so a row missing both end_barrier and
      // history_list_item_date is reported as missing end_barrier.
      id = R.id.end_barrier;
      Barrier endBarrier = ViewBindings.findChildViewById(rootView, id);
      if (endBarrier == null) {
        break missingId;
      }

      id = R.id.history_list_item_check_box;
      CheckBox historyListItemCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (historyListItemCheckBox == null) {
        break missingId;
      }

      id = R.id.history_list_item_date;
      TextView historyListItemDate = ViewBindings.findChildViewById(rootView, id);
      if (historyListItemDate == null) {
        break missingId;
      }

      id = R.id.history_list_item_info;
      TextView historyListItemInfo = ViewBindings.findChildViewById(rootView, id);
      if (historyListItemInfo == null) {
        break missingId;
      }

      id = R.id.history_list_item_pay_button;
      ImageView historyListItemPayButton = ViewBindings.findChildViewById(rootView, id);
      if (historyListItemPayButton == null) {
        break missingId;
      }

      id = R.id.history_list_item_trip_duration;
      TextView historyListItemTripDuration = ViewBindings.findChildViewById(rootView, id);
      if (historyListItemTripDuration == null) {
        break missingId;
      }

      // The cast requires the row's root to be a ConstraintLayout; any other root class throws a
      // ClassCastException after all lookups have passed.
      return new HistoryListItemBinding((ConstraintLayout) rootView, endBarrier,
          historyListItemCheckBox, historyListItemDate, historyListItemInfo,
          historyListItemPayButton, historyListItemTripDuration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
