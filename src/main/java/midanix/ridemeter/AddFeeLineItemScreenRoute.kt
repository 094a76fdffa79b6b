/*
 * Serializable route holding a fee line item, which may be null.
 */
package midanix.ridemeter

import kotlinx.serialization.Serializable
import midanix.ridemeter.models.FeeLineItem

@Serializable
class AddFeeLineItemScreenRoute(val feeLineItem: FeeLineItem?)
