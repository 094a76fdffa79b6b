/*
 * Binds a layout whose root view is itself the cancel button, so the private root and the public
 * cancelButton field hold the same IconButtonView.
 */
package com.sdk.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.s.gi.IconButtonView;

public final class CancelButtonBinding implements ViewBinding {
   @NonNull
   private final IconButtonView rootView;
   @NonNull
   public final IconButtonView cancelButton;

   private CancelButtonBinding(@NonNull IconButtonView rootView, @NonNull IconButtonView cancelButton) {
      this.rootView = rootView;
      this.cancelButton = cancelButton;
   }

   @NonNull
   public IconButtonView getRootView() {
      return this.rootView;
   }

   @Override
   @NonNull
   public View getRoot() {
      return this.getRootView();
   }

   @NonNull
   public static CancelButtonBinding bind(@NonNull View rootView) {
      // Without this check, a null would pass through the cast without error and be stored in both
      // fields.
      if (rootView == null) {
         throw new NullPointerException("rootView");
      } else {
         // There is no child lookup: the view is cast directly, so a view of any other type throws
         // ClassCastException.
         IconButtonView button = (IconButtonView) rootView;
         return new CancelButtonBinding(button, button);
      }
   }
}
