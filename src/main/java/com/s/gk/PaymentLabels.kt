/*
 * Groups parcelable ResourceText labels for payment screens. Each label holds a string resource
 * id, plus any format arguments, and is turned into text later against a Context.
 */
package com.s.gk

import android.content.Context

import androidx.annotation.StringRes

import com.stripe.cots.R

import com.melnonex.text.ResourceText

import kotlinx.parcelize.Parcelize

class PaymentLabels {

    @Parcelize
    data class PaymentMethodLabel(
        @StringRes private val paymentMethodNameRes: Int
    ) : ResourceText(paymentMethodNameRes)

    @Parcelize
    data class PaymentMethodSectionLabel(
        @StringRes private val sectionLabelRes: Int
    ) : ResourceText(sectionLabelRes)

    /**
     * Luxe labels pass a plain name string as the format argument, not a resource id.
     */
    @Parcelize
    data class LuxePaymentMethodLabel(
        private val paymentMethodName: String
    ) : ResourceText(R.string.luxe_payment_method_name, paymentMethodName)

    @Parcelize
    data object MessageScanToPay : ResourceText(R.string.message_scan_to_pay)

    @Parcelize
    data class CardAmount(
        private val amount: String
    ) : ResourceText(R.string.card_amount, amount)

    /**
     * Only this label's argument is itself a resource id. The override below turns each entry of
     * formatArgs() into the same resolved name, so the argument count stays the same.
     */
    @Parcelize
    data class PayWithMessage(
        @StringRes private val paymentMethodNameRes: Int
    ) : ResourceText(R.string.message_pay_with, paymentMethodNameRes) {
        // The format argument is a string resource id, so it is resolved to text before formatting.
        override fun resolve(context: Context): String =
            formatText(
                context,
                *formatArgs().map { context.getString(paymentMethodNameRes) }.toTypedArray()
            )
    }

    @Parcelize
    data class LuxePayWithMessage(
        private val paymentMethodName: String
    ) : ResourceText(R.string.message_pay_with, paymentMethodName)
}
