/*
 * Stores the trip returned by an upload response in the local database.
 */
package midanix.ridemeter.receipt

import midanix.ridemeter.api.ApiService
import midanix.ridemeter.sql.SqliteUtils
import retrofit2.Response

class SendReceiptViewModelTripInserter internal constructor(
    private val response: Response<ApiService.UploadTripResponse>,
) {

    fun run() {
        // checkNotNull throws IllegalStateException when the response has no body.
        SqliteUtils.getInstance().insertTrip(checkNotNull(response.body()).trip)
    }
}
