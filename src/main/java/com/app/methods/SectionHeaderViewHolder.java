/*
 * Binds a section header row, setting its text to the header title resolved against the row's
 * context.
 */
package com.app.methods;

import com.app.bindings.SectionHeaderBinding;

import org.jetbrains.annotations.NotNull;

final class SectionHeaderViewHolder extends PaymentListViewHolder {
    @NotNull
    private final SectionHeaderBinding view;

    public SectionHeaderViewHolder(@NotNull SectionHeaderBinding view) {
        super(view.getRootLayout(), null);
        this.view = view;
    }

    public final void bind(@NotNull PaymentMethodSectionHeader item) {
        this.view.headerText.setText(item.getTitle().resolve(this.view.getRootLayout().getContext()));
    }
}
