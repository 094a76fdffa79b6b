/*
 * Fills the QR code screen for one payment: back button, title, scan prompt, method label and a
 * colored frame, then the method's icon and the QR image decoded from raw bytes. The icon step and
 * the image step each run in their own try block, and any failure is caught and dropped, so a bad
 * icon or image does not stop the rest of the binding. The method name is revealed last.
 */
package com.app.methods;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sdk.binding.QrCodeBinding;
import com.app.views.ViewHelpers;
import com.app.widgets.IconButton;
import com.stripe.cots.R;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import labels.ConnectSource;
import labels.Prompts;

import org.jetbrains.annotations.NotNull;

public final class QrCodeScreen {
    public static final void bind(@NotNull QrCodeBinding qrBinding, @NotNull ConnectSource paymentId, @NotNull PaymentAsset paymentMethod, @NotNull byte[] barcodeBytes, boolean isCollectScreen, @NotNull Function0<Unit> onBackPressed) {
        IconButton backButton = qrBinding.header.backButton;
        // The back button becomes a back arrow with the restart-transaction description only when
        // this is not the collect screen.
        if (!isCollectScreen) {
            backButton.setIcon(R.drawable.ic_button_back);
            backButton.setContentDescription(backButton.getContext().getString(R.string.message_restart_transaction));
        }

        ViewHelpers.setClickAction(backButton, true, onBackPressed);
        qrBinding.titleText.setText(paymentId.resolve(qrBinding.getRootLayout().getContext()));
        qrBinding.scanPrompt.setText(Prompts.scanPrompt.resolve(qrBinding.getRootLayout().getContext()));
        ColorStateList qrBackgroundColor = paymentMethod.getColorStateList(qrBinding.getRootLayout().getContext());
        qrBinding.qrCodeLayout.setBackgroundTintList(qrBackgroundColor);
        qrBinding.qrCodeLayout.setContentDescription(ColorUtils.colorToHex(qrBackgroundColor));
        qrBinding.methodName.setText(paymentMethod.getLabel(qrBinding.getRootLayout().getContext()));

        try {
            Result.Companion companion = Result.Companion;
            // The icon view is made visible before loading, so if getIcon throws it stays visible
            // with whatever image it already had.
            qrBinding.qrCodeIcon.setVisibility(0);
            qrBinding.qrCodeIcon.setImageIcon(paymentMethod.getIcon(qrBinding.getRootLayout().getContext()));
            Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            Result.constructor_impl(ResultKt.createFailure(e));
        }

        try {
            // BitmapFactory returns null instead of throwing for bytes it cannot decode, including
            // an empty array, so the image is cleared rather than reaching the catch.
            Bitmap qrCodeBitmap = BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length);
            qrBinding.qrCodeImage.setClipToOutline(true);
            qrBinding.qrCodeImage.setImageBitmap(qrCodeBitmap);
            Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            Result.constructor_impl(ResultKt.createFailure(e));
        }

        ViewHelpers.reveal(qrBinding.methodName);
    }
}
