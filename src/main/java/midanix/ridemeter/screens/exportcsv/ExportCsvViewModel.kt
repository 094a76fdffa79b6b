/*
 * Turns the saved trip history into CSV text, one row per trip plus one extra column per distinct
 * fee memo. Collecting the trip flow stores the latest list in `trips`, updates the export button
 * and regenerates an in-memory CSV string into the UI state. Tapping export runs through the
 * subscription check, writes the same CSV to `history.csv` in the app's files directory and then
 * emits a share effect. Both paths share `writeCSV`, which closes whatever writer it is given, so
 * each call needs a fresh writer.
 */
package midanix.ridemeter.screens.exportcsv

import android.content.Context
import android.icu.text.SimpleDateFormat
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.opencsv.CSVWriter
import io.sentry.instrumentation.file.SentryFileWriter
import java.io.File
import java.io.StringWriter
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.common.currency.TripCostCurrencyAmount
import midanix.ridemeter.common.distance.DistanceValue
import midanix.ridemeter.models.Trip
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.sql.SqliteUtils

class ExportCsvViewModel(
    private val sqliteUtils: SqliteUtils,
    subscriptionRepository: SubscriptionRepository,
) : BaseViewModel<ExportCsvUiState>(
        initialState = ExportCsvUiState(),
        subscriptionRepository = subscriptionRepository,
    ) {
    override val testTag: String = "export_csv"
    /**
     * Holds the latest emitted list and is what the file export reads, so it stays empty until the
     * first emission arrives.
     */
    var trips: List<Trip> = emptyList()
    /**
     * Only one in-memory generation runs at a time; a newer list cancels the job held here.
     */
    private var csvJob: Job? = null

    init {
        loadTripsAndGenerateCsv()
    }

    /**
     * Makes two passes over the trips: one to collect fee memos for the header, then one to write
     * the rows. It closes the writer when done.
     */
    private suspend fun writeCSV(
        writer: CSVWriter,
        trips: List<Trip>,
    ) {
        val line1: MutableList<String> =
            arrayListOf(
                "Date",
                "Time",
                "Distance (km)",
                "Duration (seconds)",
                "Name",
                "Total",
                "Tip",
                "Fees",
                "Minimum fare",
                "Tax Cost",
            )

        // One extra column per distinct fee memo, in order of first appearance
        val feeHeaderIndices = hashMapOf<String, Int>()
        // Gives each memo its position among the extra columns. For example, trips with fees Toll
        // and Airport, then Toll and Parking, give Toll=0, Airport=1 and Parking=2.
        var idx = 0
        for (trip: Trip in trips) {
            trip.fees?.forEach { fee ->
                val memo = fee.memo
                if (!feeHeaderIndices.containsKey(memo)) {
                    feeHeaderIndices[memo] = idx++
                    line1.add(memo)
                }
            }
        }

        writer.writeNext(line1.toTypedArray())

        // Reads the preference once per export, so every row uses the same setting.
        val minimumFareKey = dataStoreRepository.userPreferencesFlow.map { it.minimumFareKey }.first()

        for (trip in trips) {
            val line: MutableList<String> = arrayListOf()
            // These unpadded patterns write 9:05 as "9:5".
            val dateFormat = SimpleDateFormat("y-M-d", Locale.getDefault())
            val timeFormat = SimpleDateFormat("H:m", Locale.getDefault())
            val calendar = Calendar.getInstance()
            // Trip timestamps are in seconds, while Calendar needs milliseconds.
            calendar.timeInMillis = TimeUnit.SECONDS.toMillis(trip.startDate)
            val date: String = dateFormat.format(calendar.time)
            val time: String = timeFormat.format(calendar.time)
            line.add(date)
            line.add(time)
            line.add(DistanceValue(trip.meters, isMetric = true).toKilometers().toString())
            // Both ends are in seconds, so the difference is already the duration column's unit.
            line.add((trip.endDate - trip.startDate).toString())
            val fareInfo = trip.fareInfo
            line.add(fareInfo?.displayName ?: "")
            val tripCost = TripCostCurrencyAmount.fromTrip(trip, minimumFareKey)
            // The total is left blank rather than printing the fallback values.
            line.add(if (tripCost.isDefaultValuesDueToError) "" else tripCost.format())
            line.add(CurrencyUtil.formatCurrency(0.0)) // tip column is always zero
            line.add(CurrencyUtil.formatCurrency((fareInfo?.safeRideFee ?: 0f).toDouble()))
            // The minimum fare is reported only when the preference is on and the trip has fare
            // info; otherwise it is zero.
            line.add(CurrencyUtil.formatCurrency((if (minimumFareKey && fareInfo != null) fareInfo.minimumFare else 0f).toDouble()))
            line.add(if (tripCost.isDefaultValuesDueToError) "" else tripCost.formattedTaxCost)

            // Every fee column starts at a formatted zero, so a trip with only Parking gives zero,
            // zero and then its Parking price.
            val feeValues = MutableList(feeHeaderIndices.size) { CurrencyUtil.formatCurrency(0.0) }
            trip.fees?.forEach { fee ->
                val i = feeHeaderIndices[fee.memo] ?: error("Required value was null.")
                feeValues[i] = CurrencyUtil.formatCurrency(fee.price.toDouble())
            }
            line.addAll(feeValues)

            writer.writeNext(line.toTypedArray())
        }
        writer.close()
    }

    private fun loadTripsAndGenerateCsv() {
        viewModelScope.launch {
            sqliteUtils.allTripsFlow.collect { tripList ->
                trips = tripList
                updateUiState { state ->
                    state.copy(
                        primaryLoadingState = LoadingState.SUCCESS,
                        exportButton =
                            state.exportButton.copy(
                                enabled = tripList.isNotEmpty(),
                                onClickWithContext = ::onExportHistoryTapped,
                            ),
                    )
                }
                // An empty list disables the button and leaves the earlier csvString in place.
                if (tripList.isNotEmpty()) {
                    generateCsvString(tripList)
                }
            }
        }
    }

    @VisibleForTesting
    internal fun generateCsvString(trips: List<Trip>) {
        // A new StringWriter is created on each call because writeCSV closes the writer it is
        // given.
        val writer = StringWriter()
        val csvWriter = CSVWriter(writer)

        // Cancelling here keeps a slower run for an older list from overwriting the newer result.
        csvJob?.cancel()
        csvJob = viewModelScope.launch(Dispatchers.IO) {
            writeCSV(csvWriter, trips)
            // The only suspension point in writeCSV comes before the rows are written, so without
            // this check a cancelled job could still publish its string.
            ensureActive()
            updateUiState { state -> state.copy(csvString = writer.toString()) }
        }
    }

    fun onExportHistoryTapped(context: Context) {
        executeIfMeterProEnabled(
            placement = "export_history_paywall",
            action = { onFileShareRequested(context) },
        )
    }

    private fun onFileShareRequested(context: Context) {
        val file = File(context.filesDir, "csv")
        val filePath = File(file, "history.csv")
        // The directory is created on the calling thread before the write starts.
        if (!file.exists()) file.mkdir()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val writer =
                    if (filePath.exists() && !filePath.isDirectory) {
                        CSVWriter(SentryFileWriter(filePath, false))
                    } else {
                        CSVWriter(SentryFileWriter(filePath.absolutePath))
                    }
                writeCSV(writer, trips)
            }
            // Sent only after the IO block has finished writing the file.
            sendViewEffect(ExportCsvViewEffect.ShareCSVFile(filePath))
        }
    }

    /**
     * Builds the view model from the shared SqliteUtils and SubscriptionRepository instances.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ExportCsvViewModel(SqliteUtils.getInstance(), SubscriptionRepository.getInstance()) as T
    }
}
