/*
 * Plain memo-and-cost pair with an optional id; unlike Fee, it is neither Parcelable nor annotated
 * Serializable.
 */
package midanix.ridemeter.models

data class FeeCost(val memo: String,
                   val cost: Float,
                   val id: String? = null)
