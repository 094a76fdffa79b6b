/*
 * Holds the label for a section header row, which the adapter binds through
 * SectionHeaderViewHolder.
 */
package com.app.paymentmethods

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class PaymentMethodSectionHeaderItem(
    val text: PaymentMethodText.PaymentMethodSectionLabel
) : Parcelable, PaymentMethodListItem
