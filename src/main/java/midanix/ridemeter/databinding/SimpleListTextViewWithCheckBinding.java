/*
 * Binds a list row made of a checkbox and a text label inside a ConstraintLayout. inflate inflates
 * the row without attaching it, adds it to parent only when asked, and then hands the row to bind.
 * bind checks the checkbox first and then the label, and builds the holder only when both are
 * found. Otherwise it throws, naming the first view that was missing.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

public final class SimpleListTextViewWithCheckBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox simpleListWithCheckCheckBox;

  @NonNull
  public final TextView simpleListWithCheckTextView;

  private SimpleListTextViewWithCheckBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox simpleListWithCheckCheckBox,
      @NonNull TextView simpleListWithCheckTextView) {
    this.rootView = rootView;
    this.simpleListWithCheckCheckBox = simpleListWithCheckCheckBox;
    this.simpleListWithCheckTextView = simpleListWithCheckTextView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleListTextViewWithCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout params during inflation; with attachToParent true a null
    // parent makes addView throw.
    View root = inflater.inflate(R.layout.simple_list_text_view_with_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleListTextViewWithCheckBinding bind(@NonNull View rootView) {
    int id;
    // Checkbox is checked before text, so a row lacking both reports the checkbox ID.
    missingId: {
      id = R.id.simple_list_with_check_check_box;
      CheckBox simpleListWithCheckCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (simpleListWithCheckCheckBox == null) {
        break missingId;
      }

      id = R.id.simple_list_with_check_text_view;
      TextView simpleListWithCheckTextView = ViewBindings.findChildViewById(rootView, id);
      if (simpleListWithCheckTextView == null) {
        break missingId;
      }

      // Requires the row's root element to be a ConstraintLayout, otherwise the cast throws
      // ClassCastException after both children were already found.
      return new SimpleListTextViewWithCheckBinding((ConstraintLayout) rootView,
          simpleListWithCheckCheckBox, simpleListWithCheckTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
