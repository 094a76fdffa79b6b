/*
 * Fills the payment methods screen. It flattens the items of every section into one list for the
 * adapter, sets up the back button, and reveals the container once everything is bound.
 */
package com.app.methods;

import com.app.bindings.PaymentMethodsBinding;
import com.app.views.ViewHelpers;
import com.app.widgets.IconButton;
import com.stripe.cots.R;
import com.stripe.stripeterminal.external.models.PaymentMethodType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class PaymentMethodScreen {
    public static final void bind(@NotNull PaymentMethodsBinding binding, @NotNull Map<PaymentMethodSectionHeader, ? extends List<? extends PaymentMethodItem>> paymentMethods, boolean isCollectScreen, @NotNull Function0<Unit> onBackPressed, @NotNull Function1<? super PaymentMethodType, Unit> onPaymentMethodPressed) {
        // Flatten the items of all sections into a single list
        ArrayList destination = new ArrayList<>();
        // Items follow the map's iteration order; the section header keys are not added, so the
        // adapter receives only the items.
        for (Map.Entry entry : paymentMethods.entrySet()) {
            CollectionsKt.addAll(destination, (Iterable) (List) entry.getValue());
        }
        List flatList = CollectionsKt.toList(destination);
        IconButton backButton = binding.header.backButton;

        // On the collect screen the header keeps its own back icon and description; elsewhere they
        // become a back arrow with the return-to-collect description.
        if (!isCollectScreen) {
            backButton.setIcon(R.drawable.ic_button_back);
            backButton.setContentDescription(backButton.getContext().getString(R.string.message_return_to_collect_payment_screen));
        }

        ViewHelpers.setClickAction(backButton, true, onBackPressed);
        binding.paymentMethodsList.setAdapter(new PaymentMethodAdapter(flatList, onPaymentMethodPressed));
        ViewHelpers.reveal(binding.container);
    }
}
