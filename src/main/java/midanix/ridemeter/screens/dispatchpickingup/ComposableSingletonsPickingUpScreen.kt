package midanix.ridemeter.screens.dispatchpickingup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Toll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

// Close icon shown in the top app bar of PickingUpScreen.
@Composable
internal fun CloseTopAppBarIcon() {
  // This icon has no text beside it, so its description is its only label.
  Icon(Icons.Default.Close, stringResource(R.string.close))
}

// Content of the button that starts the taxi meter.
@Composable
internal fun RowScope.TaxiButtonContent() {
  // No content description because the text beside it already names the button, so screen readers
  // don't read it twice.
  Icon(Icons.Outlined.Toll, null, tint = MaterialTheme.colorScheme.surface)
  Text(stringResource(R.string.start_taxi_meter))
}
