/*
 * Holds one line item's name, description, quantity, unit price and optional tax details in
 * private immutable fields, serializable through both kotlinx.serialization and Java
 * serialization.
 */
package midanix.ridemeter.pro.paypal

import kotlinx.serialization.Serializable

@Serializable
class Item private constructor(private val name: String, private val description: String, private val quantity: Double?,
                private val taxRate: String?, private val taxName: String?, private val unitPrice: Double?) : java.io.Serializable {
    companion object {
        private const val NAME: String = "name"
        private const val DESC: String = "desc"
        private const val QUANTITY: String = "quantity"

        private const val TAX_NAME: String = "taxName"
        private const val TAX_RATE: String = "taxRate"
        private const val PRICE: String = "price"
    }

    /**
     * Callers outside the class get an item with null taxRate and taxName, since the tax-carrying
     * primary constructor is private.
     */
    constructor(name: String, description: String, quantity: Double?, unitPrice: Double?): this(name, description, quantity, null, null, unitPrice)
}
