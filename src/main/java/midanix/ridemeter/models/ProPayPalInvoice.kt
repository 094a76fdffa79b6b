package midanix.ridemeter.models

import android.net.Uri
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import midanix.ridemeter.pro.paypal.Item

/**
 * The invoice handed to the PayPal Here app through its takePayment URL: the items with their
 * prices and the currency they are charged in.
 */
@Serializable
class ProPayPalInvoice {
    var currencyCode: String? = null
    private val itemList: MutableList<Item> = mutableListOf()

    fun addItemWithName(name: String, description: String, unitPrice: Double, quantity: Double) {
        itemList.add(Item(name, description, quantity, unitPrice))
    }

    object Converter {
        private val json = Json { encodeDefaults = true }

        /**
         * The invoice as JSON, percent-encoded so that it travels as one query value.
         */
        fun serializeToUrlEncodedJSonString(invoice: ProPayPalInvoice): String =
            Uri.encode(json.encodeToString(ProPayPalInvoice.serializer(), invoice))
    }
}
