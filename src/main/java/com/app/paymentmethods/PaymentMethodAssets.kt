/*
 * Supplies a payment method's label, color list and icon from one of two Parcelable sources, so
 * callers resolve all three against a Context without knowing the source. One variant holds
 * resource ids that are looked up in the Context, and the other holds ready values.
 */
package com.app.paymentmethods

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Icon
import android.os.Parcelable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.app.ui.createIcon
import kotlinx.parcelize.Parcelize
import okio.ByteString

internal sealed interface PaymentMethodAssets {

    @Parcelize
    data class OnDeviceResources(
        val label: PaymentMethodText.PaymentMethodLabel,
        @param:DrawableRes val iconRes: Int?,
        @param:ColorRes val colorRes: Int
    ) : Parcelable, PaymentMethodAssets {
        override fun getLabel(context: Context): String = label.resolve(context)

        override fun getColorStateList(context: Context): ColorStateList =
            context.getColorStateList(colorRes)

        /**
         * A null iconRes gives no icon rather than a default one.
         */
        override fun getIcon(context: Context): Icon? = iconRes?.let {
            createIcon(context = context, res = it)
        }
    }

    @Parcelize
    data class LuxePaymentMethodAssets(
        val label: PaymentMethodText.LuxeLabel,
        val icon: ByteString?,
        @param:ColorInt val colorInt: Int
    ) : Parcelable, PaymentMethodAssets {
        override fun getLabel(context: Context): String = label.resolve(context)

        /**
         * valueOf builds a list that holds this one color for every state.
         */
        override fun getColorStateList(context: Context): ColorStateList =
            ColorStateList.valueOf(colorInt)

        /**
         * The icon bytes are decoded whole, from offset 0 for their full length; a null icon gives
         * null.
         */
        override fun getIcon(context: Context): Icon? = icon?.toByteArray()?.let {
            Icon.createWithData(it, 0, it.size)
        }
    }

    fun getLabel(context: Context): String

    fun getColorStateList(context: Context): ColorStateList

    fun getIcon(context: Context): Icon?
}
