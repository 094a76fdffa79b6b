/*
 * Payment method kinds, stored as lowercase snake_case strings through
 * PaymentMethodTypeSerializer.
 */
package midanix.ridemeter.models

import kotlinx.serialization.Serializable

@Serializable(with = PaymentMethodTypeSerializer::class)
enum class PaymentMethodType {
    TERMINAL,
    WEB_LINK,
    CASH,
    WEB_LINK_PREPAID,
    UNKNOWN
}
