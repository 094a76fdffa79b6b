/*
 * Passes the raw, possibly null tax rate text straight to the view model.
 */
package midanix.ridemeter.screens.editcustomfare

class TaxRateChanged(private val model: EditCustomFareViewModel) : (String?) -> Unit {
    override fun invoke(taxRate: String?) = model.onTaxRateChanged(taxRate)
}
