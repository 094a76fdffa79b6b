/*
 * Binds the QR code payment screen. bind() finds ten views under a ConstraintLayout root: the
 * amount header, tip edit button, included cancel button, details area, label, icon, QR image,
 * card container, its content layout and the scan prompt. Each lookup is nested inside the
 * previous one's success, and the shared id variable lets the single throw at the end name
 * whichever view was missing first. The included cancel button is wrapped in its own
 * CancelButtonBinding rather than kept as a raw view.
 */
package com.sdk.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.s.gi.ThemedButton;
import com.sdk.widget.ThemedTextView;
import com.stripe.cots.R;

public final class QrCodeBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootLayout;
   @NonNull
   public final ThemedTextView amountHeader;
   @NonNull
   public final ThemedButton editTipButton;
   @NonNull
   public final CancelButtonBinding cancelButtonInclude;
   @NonNull
   public final LinearLayout details;
   @NonNull
   public final ThemedTextView headerQrCodeLabel;
   @NonNull
   public final ImageView qrCodeIcon;
   @NonNull
   public final ImageView qrCodeImage;
   /**
    * The CardView found under layout_qr_code. qrCodeContent is a separate ConstraintLayout found
    * under layout_qr_code_content.
    */
   @NonNull
   public final CardView qrCodeLayout;
   @NonNull
   public final ConstraintLayout qrCodeContent;
   @NonNull
   public final ThemedTextView scanPrompt;

   private QrCodeBinding(@NonNull ConstraintLayout rootView, @NonNull ThemedTextView amountHeader, @NonNull ThemedButton editTipButton, @NonNull CancelButtonBinding cancelButtonInclude, @NonNull LinearLayout details, @NonNull ThemedTextView headerQrCodeLabel, @NonNull ImageView qrCodeIcon, @NonNull ImageView qrCodeImage, @NonNull CardView qrCodeLayout, @NonNull ConstraintLayout qrCodeContent, @NonNull ThemedTextView scanPrompt) {
      this.rootLayout = rootView;
      this.amountHeader = amountHeader;
      this.editTipButton = editTipButton;
      this.cancelButtonInclude = cancelButtonInclude;
      this.details = details;
      this.headerQrCodeLabel = headerQrCodeLabel;
      this.qrCodeIcon = qrCodeIcon;
      this.qrCodeImage = qrCodeImage;
      this.qrCodeLayout = qrCodeLayout;
      this.qrCodeContent = qrCodeContent;
      this.scanPrompt = scanPrompt;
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
   public static QrCodeBinding bind(@NonNull View rootView) {
      int id = R.id.amount_header;
      ThemedTextView amountHeader = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
      if (amountHeader != null) {
         // Several IDs differ from their field names: button_edit_tip, image_qr_code_icon and
         // image_view_qr_code. Renaming an ID means updating the matching lookup here.
         id = R.id.button_edit_tip;
         ThemedButton editTipButton = (ThemedButton) ViewBindings.findChildViewById(rootView, id);
         if (editTipButton != null) {
            id = R.id.cancel_button_include;
            View cancelButtonView = ViewBindings.findChildViewById(rootView, id);
            if (cancelButtonView != null) {
               // If the included root is not an IconButtonView, this call throws
               // ClassCastException before the remaining lookups run, and that failure bypasses
               // the missing-view message.
               CancelButtonBinding cancelButtonInclude = CancelButtonBinding.bind(cancelButtonView);
               id = R.id.details;
               LinearLayout details = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
               if (details != null) {
                  id = R.id.header_qr_code_label;
                  ThemedTextView headerQrCodeLabel = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
                  if (headerQrCodeLabel != null) {
                     id = R.id.image_qr_code_icon;
                     ImageView qrCodeIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                     if (qrCodeIcon != null) {
                        id = R.id.image_view_qr_code;
                        ImageView qrCodeImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (qrCodeImage != null) {
                           id = R.id.layout_qr_code;
                           CardView qrCodeLayout = (CardView) ViewBindings.findChildViewById(rootView, id);
                           if (qrCodeLayout != null) {
                              id = R.id.layout_qr_code_content;
                              ConstraintLayout qrCodeContent = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                              if (qrCodeContent != null) {
                                 // The last lookup. For example, if only scan_prompt is absent,
                                 // every earlier branch succeeds and the throw reports
                                 // scan_prompt.
                                 id = R.id.scan_prompt;
                                 ThemedTextView scanPrompt = (ThemedTextView) ViewBindings.findChildViewById(rootView, id);
                                 if (scanPrompt != null) {
                                    // The root must be a ConstraintLayout; it is cast only after
                                    // all ten children are found.
                                    return new QrCodeBinding((ConstraintLayout) rootView, amountHeader, editTipButton, cancelButtonInclude, details, headerQrCodeLabel, qrCodeIcon, qrCodeImage, qrCodeLayout, qrCodeContent, scanPrompt);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // A single exit for every missing view. getResourceName converts the last ID tried into its
      // readable name.
      String resourceName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }
}
