/*
 * Binds one payment method row. It tints the icon background from the item's color, fills the
 * icon, name and optional descriptor using the row's context, and passes clicks on an inner target
 * on to the root view.
 */
package com.app.methods;

import android.content.res.ColorStateList;
import android.view.View;

import com.app.bindings.PaymentMethodItemBinding;
import com.app.views.DisplayText;

import org.jetbrains.annotations.NotNull;

final class PaymentMethodItemViewHolder extends PaymentListViewHolder {
    @NotNull
    private final PaymentMethodItemBinding binding;

    public PaymentMethodItemViewHolder(@NotNull PaymentMethodItemBinding view) {
        super(view.getRootLayout(), null);
        this.binding = view;
    }

    public final void bind(@NotNull PaymentMethodItem paymentMethod) {
        // The same holder can later be bound to another item, so every branch below sets or clears
        // each view it touches rather than leaving values from the earlier item.
        ColorStateList background = paymentMethod.resolveColorStateList(this.binding.getRootLayout().getContext());
        // A null color clears the tint and content description.
        if (background != null) {
            this.binding.iconBackground.setBackgroundTintList(background);
            // The content description holds the color as text from ColorUtils.colorToHex.
            this.binding.iconBackground.setContentDescription(ColorUtils.colorToHex(background));
        } else {
            this.binding.iconBackground.setBackgroundTintList(null);
            this.binding.iconBackground.setContentDescription(null);
        }

        this.binding.icon.setImageIcon(paymentMethod.getIcon(this.binding.getRootLayout().getContext()));
        this.binding.nameText.setText(paymentMethod.getName().resolve(this.binding.getRootLayout().getContext()));
        DisplayText descriptor = paymentMethod.getDescriptor();
        // The descriptor view is shown only when the item has a descriptor.
        if (descriptor != null) {
            // 0 is View.VISIBLE, which undoes a GONE left by an earlier bind.
            this.binding.descriptorText.setVisibility(0);
            this.binding.descriptorText.setText(descriptor.resolve(this.binding.getRootLayout().getContext()));
        } else {
            this.binding.descriptorText.setVisibility(View.GONE);
        }

        // A new listener is set on each bind and replaces the previous one rather than adding to
        // it.
        this.binding.clickTarget.setOnClickListener(it -> onItemClicked(this, it));
    }

    // Forwards a click on the inner target to the whole row
    private static final void onItemClicked(PaymentMethodItemViewHolder holder, View it) {
        holder.binding.getRootLayout().performClick();
    }
}
