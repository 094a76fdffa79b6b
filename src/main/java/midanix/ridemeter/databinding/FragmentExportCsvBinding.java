/*
 * Binds the fragment_export_csv layout, a ConstraintLayout root holding one required TextView, to
 * an object that exposes both. inflate creates the tree and calls bind, which looks up the
 * TextView by id and throws a NullPointerException naming the id if it is absent.
 */
package midanix.ridemeter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import midanix.ridemeter.R;

public final class FragmentExportCsvBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView fragmentExportCsvText;

  private FragmentExportCsvBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView fragmentExportCsvText) {
    this.rootView = rootView;
    this.fragmentExportCsvText = fragmentExportCsvText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentExportCsvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so parent only supplies layout params; the addView below
    // attaches it on request and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_export_csv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExportCsvBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fragment_export_csv_text;
      TextView fragmentExportCsvText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentExportCsvText == null) {
        break missingId;
      }

      // Requires the bound root to be a ConstraintLayout; any other root type throws a
      // ClassCastException here.
      return new FragmentExportCsvBinding((ConstraintLayout) rootView, fragmentExportCsvText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
