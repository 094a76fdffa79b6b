/*
 * Binds the payment-method selection screen. bind() finds the included cancel button, the pay-with
 * header, the content layout and the payment-method list inside a ConstraintLayout root. The
 * included cancel button is wrapped in its own CancelButtonBinding, and the other views are cast
 * directly. IDs are checked in order, and the first missing one is named in the thrown exception.
 */
package com.sdk.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sdk.widget.ThemedTextView;
import com.stripe.cots.R;

public final class PaymentMethodsBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootLayout;
   /**
    * A nested binding whose root and cancelButton are the same button view.
    */
   @NonNull
   public final CancelButtonBinding cancelButtonInclude;
   @NonNull
   public final ThemedTextView headerPayWith;
   @NonNull
   public final ConstraintLayout layoutContent;
   @NonNull
   public final RecyclerView paymentMethodsList;

   private PaymentMethodsBinding(@NonNull ConstraintLayout rootView, @NonNull CancelButtonBinding cancelButtonInclude, @NonNull ThemedTextView headerPayWith, @NonNull ConstraintLayout layoutContent, @NonNull RecyclerView paymentMethodsList) {
      this.rootLayout = rootView;
      this.cancelButtonInclude = cancelButtonInclude;
      this.headerPayWith = headerPayWith;
      this.layoutContent = layoutContent;
      this.paymentMethodsList = paymentMethodsList;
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
   public static PaymentMethodsBinding bind(@NonNull View rootView) {
      int id = R.id.cancel_button_include;
      // Found as a plain View because CancelButtonBinding.bind performs the cast to
      // IconButtonView.
      View cancelButtonView = ViewBindings.findChildViewById(rootView, id);
      if (cancelButtonView != null) {
         CancelButtonBinding cancelButtonInclude = CancelButtonBinding.bind(cancelButtonView);
         id = R.id.header_pay_with;
         ThemedTextView headerPayWith = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
         if (headerPayWith != null) {
            id = R.id.layout_content;
            ConstraintLayout layoutContent = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (layoutContent != null) {
               // The list is found under list_payment_methods, an ID that differs from the field
               // name, so renaming the ID means updating this lookup.
               id = R.id.list_payment_methods;
               RecyclerView paymentMethodsList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
               if (paymentMethodsList != null) {
                  return new PaymentMethodsBinding((ConstraintLayout) rootView, cancelButtonInclude, headerPayWith, layoutContent, paymentMethodsList);
               }
            }
         }
      }

      // Names the first missing view. For example, if header_pay_with is absent, id still holds
      // that ID when control reaches this line.
      String resourceName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }
}
