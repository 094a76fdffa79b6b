/*
 * Binds the non-card payments header, whose root is a ThemedLayout that holds a header text view
 * and an icon. Only bind() is offered, with no inflate(). The root is stored twice: as rootLayout,
 * returned by getRootView() and getRoot(), and as the public root field. Both expose the same
 * instance.
 */
package com.sdk.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.s.gi.ThemedImageView;
import com.sdk.widget.ThemedLayout;
import com.sdk.widget.ThemedTextView;
import com.stripe.cots.R;

public final class NonCardPaymentsHeaderBinding implements ViewBinding {
   @NonNull
   private final ThemedLayout rootLayout;
   @NonNull
   public final ThemedTextView headerNonCardPayments;
   @NonNull
   public final ThemedImageView iconNonCardPayments;
   /**
    * The same object as rootLayout, exposed as a public field.
    */
   @NonNull
   public final ThemedLayout root;

   private NonCardPaymentsHeaderBinding(@NonNull ThemedLayout rootView, @NonNull ThemedTextView headerNonCardPayments, @NonNull ThemedImageView iconNonCardPayments, @NonNull ThemedLayout root) {
      this.rootLayout = rootView;
      this.headerNonCardPayments = headerNonCardPayments;
      this.iconNonCardPayments = iconNonCardPayments;
      this.root = root;
   }

   @NonNull
   public ThemedLayout getRootView() {
      return this.rootLayout;
   }

   @Override
   @NonNull
   public View getRoot() {
      return this.getRootView();
   }

   @NonNull
   public static NonCardPaymentsHeaderBinding bind(@NonNull View rootView) {
      // Looks up the header first, then the icon. id records whichever lookup failed so the
      // message below can name it.
      int id = R.id.header_non_card_payments;
      ThemedTextView headerNonCardPayments = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
      if (headerNonCardPayments != null) {
         id = R.id.icon_non_card_payments;
         ThemedImageView iconNonCardPayments = (ThemedImageView) ViewBindings.findChildViewById(rootView, id);
         if (iconNonCardPayments != null) {
            // The cast happens only after both children are found, so a missing child is reported
            // before a wrong root type would be.
            ThemedLayout rootLayout = (ThemedLayout) rootView;
            return new NonCardPaymentsHeaderBinding(rootLayout, headerNonCardPayments, iconNonCardPayments, rootLayout);
         }
      }

      String resourceName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }
}
