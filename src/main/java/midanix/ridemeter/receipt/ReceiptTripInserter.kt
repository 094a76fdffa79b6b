/*
 * Saves the view model's trip through SqliteUtils as a copy with creates_account set true, leaving
 * model.trip unchanged.
 */
package midanix.ridemeter.receipt

import midanix.ridemeter.sql.SqliteUtils

internal class ReceiptTripInserter(private val model: SendReceiptViewModel) {
    fun insert() {
        val sanitizedTrip = model.trip.copy (
            creates_account = true
        )
        SqliteUtils.getInstance().insertTrip(sanitizedTrip)
    }
}
