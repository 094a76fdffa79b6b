/*
 * Describes a payment method's name, optional description, icon and color in one of two ways: as
 * Android resource ids in the app, or as values held directly, with the icon as raw bytes and the
 * color as an ARGB int. getText wraps the name in a UiText of the matching kind.
 */
package com.app.paymentmethods

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.app.ui.UiText
import okio.ByteString

internal sealed interface PaymentMethodAssetPack {

    data class OnDeviceResources(
        @param:StringRes val nameRes: Int,
        @param:StringRes val descriptionRes: Int?,
        @param:DrawableRes val iconRes: Int,
        @param:ColorRes val colorRes: Int
    ) : PaymentMethodAssetPack {
        override fun getText(): UiText = PaymentMethodText.Resource(nameRes)
    }

    data class LuxePaymentMethodAssetPack(
        val name: String,
        val description: String?,
        val icon: ByteString,
        @param:ColorInt val color: Int
    ) : PaymentMethodAssetPack {
        override fun getText(): UiText = PaymentMethodText.Literal(name)
    }

    fun getText(): UiText
}
