/*
 * Defines the one-off view effect that asks the view to share a CSV File.
 */
package midanix.ridemeter.screens.exportcsv

import java.io.File
import midanix.ridemeter.screens.base.BaseViewEffect

sealed class ExportCsvViewEffect : BaseViewEffect() {
  data class ShareCSVFile(val file: File) : ExportCsvViewEffect()
}
