/*
 * Backs the CSV export screen: it loads saved trips into a StateFlow, turns a trip list into CSV
 * text for preview, and writes the same CSV to a file for sharing. Both outputs go through
 * writeCSV, which reads the minimum-fare preference once per run. One-shot UI events (share,
 * upgrade, back) go out through a channel. onFileShareRequested exports whatever trips holds at
 * that moment, so loadTrips must finish first or the file has only a header row.
 */
package midanix.ridemeter.export_csv

import android.app.Application
import android.content.Context
import android.icu.text.SimpleDateFormat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.opencsv.CSVWriter
import java.io.File
import java.io.FileWriter
import java.io.StringWriter
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import midanix.ridemeter.models.Trip
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.sql.SqliteUtils
import midanix.ridemeter.utils.CostUtils
import midanix.ridemeter.common.util.Utils

class ExportCsvViewModel(application: Application, dataStoreRepository: DataStoreRepository) :
  AndroidViewModel(application) {
  sealed class ViewEffects {
    class ShareCSVFile(val file: File) : ViewEffects()
    object NavigateToMeterProUpgradeScreen : ViewEffects()
    object GoBack : ViewEffects()
  }

  /**
   * A default Channel has no buffer, so each send suspends until the screen collects it, and each
   * effect is delivered once.
   */
  private val _viewEffects = Channel<ViewEffects>()
  val viewEffects: Flow<ViewEffects> = _viewEffects.receiveAsFlow()

  private val _trips = MutableStateFlow<List<Trip>>(listOf())
  val trips: StateFlow<List<Trip>> = _trips.asStateFlow()
  private val _csvString = MutableStateFlow<String?>(null)
  /**
   * Kept so that a newer list cancels a preview build that has not finished.
   */
  private var csvJob: Job? = null
  /**
   * filterNotNull hides the initial null, so collectors see nothing until the first CSV is built.
   */
  val csvString = _csvString.asStateFlow().filterNotNull()

  /**
   * A missing preference counts as disabled.
   */
  private val isMinimumFareEnabled =
    dataStoreRepository.userPreferencesFlow.map { userPreferencesKey ->
      userPreferencesKey.minimumFareKey ?: false
    }

  private suspend fun writeCSV(context: Context, writer: CSVWriter, tripsList: List<Trip>) {
    val headers =
      mutableListOf(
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
    // Each distinct fee memo gets its own column after the fixed ones.
    val headerMap = HashMap<String, Int>()
    // Fee columns get offsets counted from the first fee column, not header indexes. Example: fees
    // Toll and Airport on one trip and Toll on the next give two extra columns, Toll at 0 and
    // Airport at 1.
    var colCount = 0
    for (trip in tripsList) {
      trip.fees?.forEach { fee ->
        val memo = fee.memo
        if (!headerMap.containsKey(memo)) {
          headerMap[memo] = colCount
          headers.add(memo)
          colCount += 1
        }
      }
    }

    writer.writeNext(headers.toTypedArray())

    // Read once so every row uses the same setting.
    val isMinimumFareEnabled = isMinimumFareEnabled.first()

    for (trip in tripsList) {
      val line = arrayListOf<String>()

      val dateFormat = SimpleDateFormat("y-M-d", Locale.getDefault())
      val timeFormat = SimpleDateFormat("H:m", Locale.getDefault())
      val cal = Calendar.getInstance()

      // startDate is in seconds and Calendar needs milliseconds, e.g. 90 becomes 90000.
      cal.timeInMillis = TimeUnit.SECONDS.toMillis(trip.startDate)

      val date = dateFormat.format(cal.time)
      val time = timeFormat.format(cal.time)

      line.add(date)
      line.add(time)
      line.add(CostUtils.metersToMilesOrKiloMeters(trip.meters, true).toString())
      // Both dates are in seconds, so a start of 1000 and an end of 1600 writes "600".
      line.add((trip.endDate - trip.startDate).toString())
      line.add(trip.fareInfo?.displayName ?: "")

      val cost = CostUtils.getCost(trip, isMinimumFareEnabled)

      line.add(Utils.formatCurrency(cost.totalCost, context))
      // The Tip column is always written as zero.
      line.add(Utils.formatCurrency(0.0, context))
      line.add(Utils.formatCurrency(trip.fareInfo?.safeRideFee ?: 0f, context))
      // Left at zero when the preference is off, matching the flag passed to getCost.
      line.add(
        Utils.formatCurrency(
          if (isMinimumFareEnabled) trip.fareInfo?.minimumFare ?: 0f else 0f,
          context
        ),
      )
      line.add(Utils.formatCurrency(cost.taxCost, context))

      // Every slot starts at zero so trips without a given memo keep columns aligned. Each memo
      // has a slot because headerMap was built from this same list. If a trip has two fees with
      // the same memo, the later price replaces the earlier.
      val feeList = ArrayList<String>()
      for (i in 0 until headerMap.size) {
        feeList.add(Utils.formatCurrency(0.0, context))
      }
      trip.fees?.forEach {
        val headerSlot = checkNotNull(headerMap.get(it.memo))
        feeList[headerSlot] = Utils.formatCurrency(it.price, context)
      }
      line.addAll(feeList)

      writer.writeNext(line.toTypedArray())
    }
    // Closing flushes the remaining rows into the underlying writer.
    writer.close()
  }

  fun onTripListReady(context: Context, tripsList: List<Trip>) {
    val stringWriter = StringWriter()
    val writer = CSVWriter(stringWriter)

    // Each call creates its own StringWriter, so a cancelled run cannot mix rows into the new one.
    csvJob?.cancel()
    csvJob = viewModelScope.launch {
      withContext(Dispatchers.IO) { writeCSV(context, writer, tripsList) }
      // Set only after writing finishes, so a cancelled job never publishes partial text.
      _csvString.value = stringWriter.toString()
    }
  }

  fun loadTrips() {
    viewModelScope.launch {
      withContext(Dispatchers.IO) { _trips.value = SqliteUtils.getInstance().allTrips }
    }
  }

  fun onFileShareRequested(context: Context) {
    val dir = File(context.filesDir, "csv")
    val file = File(dir, "history.csv")
    var writer: CSVWriter
    if (!dir.exists()) {
      // mkdir creates only this one level, under filesDir.
      dir.mkdir()
    }

    viewModelScope.launch {
      withContext(Dispatchers.IO) {
        // Both branches open the file without append, so any earlier export is overwritten.
        writer =
          if (file.exists() && !file.isDirectory) {
            CSVWriter(FileWriter(file, false))
          } else {
            CSVWriter(FileWriter(file.absolutePath))
          }
        writeCSV(context, writer, trips.value)
      }
      // Sent only after the file is fully written and closed.
      _viewEffects.send(ViewEffects.ShareCSVFile(file))
    }
  }

  /** Shares the CSV file with Meter Pro; without it, sends the user to the upgrade screen. */
  fun onExportHistoryClicked(context: Context) {
    // Checks the purchase state at click time.
    if (InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
      onFileShareRequested(context)
    } else {
      onExportHistoryClickedWithNoMeterPro()
    }
  }

  fun onBackPressed() {
    viewModelScope.launch { _viewEffects.send(ViewEffects.GoBack) }
  }

  fun onExportHistoryClickedWithNoMeterPro() {
    viewModelScope.launch { _viewEffects.send(ViewEffects.NavigateToMeterProUpgradeScreen) }
  }

  /**
   * Builds the ViewModel with the DataStoreRepository from getInstance.
   */
  class Factory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return ExportCsvViewModel(
        application,
        dataStoreRepository = DataStoreRepository.getInstance(application)
      )
        as T
    }
  }
}
