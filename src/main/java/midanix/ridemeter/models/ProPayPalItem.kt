/*
 * Holds one priced line item with optional quantity, unit price and tax fields, and moves it in
 * and out of an Android Bundle. The class supports both kotlinx and Java serialization, and
 * Converter stores the whole object under a single key, the class's fully qualified name, so
 * fromBundle only finds items written by toBundle.
 */
package midanix.ridemeter.models

import android.os.Bundle
import kotlinx.serialization.Serializable

@Serializable
class ProPayPalItem : java.io.Serializable {
    val name: String
    val description: String
    val quantity: Double?
    val taxRate: String?
    val taxName: String?
    val unitPrice: Double?

    constructor(
        name: String,
        description: String,
        quantity: Double?,
        taxRate: String,
        taxName: String,
        unitPrice: Double?
    ) {
        this.name = name
        this.description = description
        this.quantity = quantity
        this.taxRate = taxRate
        this.taxName = taxName
        this.unitPrice = unitPrice
    }

    // Item without tax information
    constructor(name: String, description: String, quantity: Double?, unitPrice: Double?) {
        this.name = name
        this.description = description
        this.quantity = quantity
        // The tax fields are only null through this constructor, because the full constructor
        // requires non-null tax strings.
        this.taxRate = null
        this.taxName = null
        this.unitPrice = unitPrice
    }

    companion object {
        val NAME = "name"
        val DESC = "desc"
        val QUANTITY = "quantity"
        val TAX_NAME = "taxName"
        val TAX_RATE = "taxRate"
        val PRICE = "price"
    }


    object Converter {
        fun toBundle(proPayPalItem: ProPayPalItem): Bundle {
            val bundle = Bundle()
            bundle.putSerializable(ProPayPalItem::class.java.name, proPayPalItem)
            return bundle
        }


        fun fromBundle(bundle: Bundle): ProPayPalItem {
            // The cast throws if the key is absent or holds another type.
            return bundle.getSerializable(ProPayPalItem::class.java.name) as ProPayPalItem
        }
    }

}
