/*
 * Holds three prebuilt composable lambdas for the export screen: a title text, a back-arrow icon,
 * and a content block that draws the state's CSV as a table.
 */
package midanix.ridemeter.screens.exportcsv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

object ComposableSingletonsExportCSVScreenKt {

  val `lambda-1009902126`: @Composable () -> Unit = { Text(text = stringResource(R.string.exportcsv)) }

  /**
   * The back icon's content description comes from the back string resource, so screen readers
   * have a label for it.
   */
  val `lambda-1141382450`: @Composable () -> Unit =
    {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
      )
    }

  /**
   * A null csvString is passed to CsvTable as an empty string, so CsvTable always gets a non-null
   * String.
   */
  val `lambda-1649105263`: @Composable (ExportCsvUiState) -> Unit = { state ->
    CsvTable(state.csvString ?: "")
  }
}
