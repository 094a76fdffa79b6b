/*
 * Binds the section header layout, whose only looked-up child is the header text view. inflate()
 * inflates the layout without attaching it, optionally adds it to the parent, and then calls
 * bind(). bind() checks for the text view and casts the root to ConstraintLayout.
 */
package com.sdk.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sdk.widget.ThemedTextView;
import com.stripe.cots.R;

public final class NonCardPaymentMethodSectionHeaderBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootLayout;
   @NonNull
   public final ThemedTextView headerContent;

   private NonCardPaymentMethodSectionHeaderBinding(@NonNull ConstraintLayout rootView, @NonNull ThemedTextView headerContent) {
      this.rootLayout = rootView;
      this.headerContent = headerContent;
   }

   @NonNull
   public ConstraintLayout getRootLayout() {
      return this.rootLayout;
   }

   @Override
   @NonNull
   public View getRoot() {
      return this.getRootLayout();
   }

   @NonNull
   public static NonCardPaymentMethodSectionHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Passing parent with attach set to false lets the inflater use the parent's layout
      // parameters while still returning the header root.
      View root = inflater.inflate(R.layout.non_card_payment_method_section_header, parent, false);
      if (attachToParent) {
         // Requires a non-null parent whenever attachToParent is true.
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static NonCardPaymentMethodSectionHeaderBinding bind(@NonNull View rootView) {
      int id = R.id.header_content;
      ThemedTextView headerContent = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
      // With a single lookup, the else branch is the only failure path, and there id is always
      // header_content.
      if (headerContent != null) {
         // The root must be a ConstraintLayout, or this cast throws ClassCastException.
         return new NonCardPaymentMethodSectionHeaderBinding((ConstraintLayout) rootView, headerContent);
      } else {
         String resourceName = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
      }
   }
}
