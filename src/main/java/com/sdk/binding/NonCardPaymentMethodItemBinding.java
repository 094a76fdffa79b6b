/*
 * Binds the views of one non-card payment method row. inflate() inflates the layout and passes it
 * to bind(), which finds six child views by ID and casts the root to LinearLayout. The lookups run
 * in a fixed order and stop at the first missing view. Because id always holds the last ID tried,
 * the thrown message names the view that was missing. Callers then get typed access to the
 * description, name, image, image container, divider and select button.
 */
package com.sdk.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.s.gi.DividerView;
import com.s.gi.IconButtonView;
import com.sdk.widget.ThemedTextView;
import com.stripe.cots.R;

public final class NonCardPaymentMethodItemBinding implements ViewBinding {
   @NonNull
   private final LinearLayout rootLayout;
   @NonNull
   public final ThemedTextView bodyPaymentMethodDescription;
   @NonNull
   public final IconButtonView buttonSelect;
   @NonNull
   public final FrameLayout containerImage;
   @NonNull
   public final DividerView divider;
   @NonNull
   public final ThemedTextView headerPaymentMethodName;
   @NonNull
   public final ImageView imagePaymentMethod;

   /**
    * Private, so instances come only from bind(), which has already checked every view for null.
    */
   private NonCardPaymentMethodItemBinding(@NonNull LinearLayout rootView, @NonNull ThemedTextView bodyPaymentMethodDescription, @NonNull IconButtonView buttonSelect, @NonNull FrameLayout containerImage, @NonNull DividerView divider, @NonNull ThemedTextView headerPaymentMethodName, @NonNull ImageView imagePaymentMethod) {
      this.rootLayout = rootView;
      this.bodyPaymentMethodDescription = bodyPaymentMethodDescription;
      this.buttonSelect = buttonSelect;
      this.containerImage = containerImage;
      this.divider = divider;
      this.headerPaymentMethodName = headerPaymentMethodName;
      this.imagePaymentMethod = imagePaymentMethod;
   }

   @NonNull
   public LinearLayout getRootLayout() {
      return this.rootLayout;
   }

   @Override
   @NonNull
   public View getRoot() {
      return this.getRootLayout();
   }

   @NonNull
   public static NonCardPaymentMethodItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflates with attach set to false and adds the view afterwards, so the result is the row
      // root itself rather than the parent, which is what bind() expects.
      View root = inflater.inflate(R.layout.non_card_payment_method_item_layout, parent, false);
      // When attachToParent is true, parent must be non-null despite @Nullable, or addView fails
      // with a NullPointerException.
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   @NonNull
   public static NonCardPaymentMethodItemBinding bind(@NonNull View rootView) {
      // id is reassigned before each lookup. For example, if button_select is absent, id still
      // equals R.id.button_select when control falls through to the throw.
      int id = R.id.body_payment_method_description;
      ThemedTextView bodyPaymentMethodDescription = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
      if (bodyPaymentMethodDescription != null) {
         id = R.id.button_select;
         IconButtonView buttonSelect = (IconButtonView) ViewBindings.findChildViewById(rootView, id);
         if (buttonSelect != null) {
            id = R.id.container_image;
            FrameLayout containerImage = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (containerImage != null) {
               id = R.id.divider;
               DividerView divider = (DividerView) ViewBindings.findChildViewById(rootView, id);
               if (divider != null) {
                  id = R.id.header_payment_method_name;
                  ThemedTextView headerPaymentMethodName = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
                  if (headerPaymentMethodName != null) {
                     id = R.id.image_payment_method;
                     ImageView imagePaymentMethod = (ImageView) ViewBindings.findChildViewById(rootView, id);
                     if (imagePaymentMethod != null) {
                        // Assumes the layout's top-level element is a LinearLayout; any other root
                        // type throws ClassCastException.
                        return new NonCardPaymentMethodItemBinding((LinearLayout) rootView, bodyPaymentMethodDescription, buttonSelect, containerImage, divider, headerPaymentMethodName, imagePaymentMethod);
                     }
                  }
               }
            }
         }
      }

      // Reached only when a lookup returned null. The resource name turns the numeric ID into a
      // readable name for the error message.
      String resourceName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }
}
