/*
 * Saves the held trip by passing it to the shared SqliteUtils instance's insertTrip.
 */
package midanix.ridemeter.receipt

import midanix.ridemeter.models.Trip
import midanix.ridemeter.sql.SqliteUtils

class SendReceiptViewModelMutateTip internal constructor(
    private val trip: Trip,
) {

    fun run() {
        SqliteUtils.getInstance().insertTrip(trip)
    }
}
