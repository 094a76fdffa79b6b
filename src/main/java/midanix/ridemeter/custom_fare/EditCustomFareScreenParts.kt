/*
 * The pieces EditCustomFareScreen calls by name: the fare summary at the top, the sticky section
 * headers, the collector of the view model's one-off effects, and the tax rate check.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.text.NumberFormat
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.ManageSubscriptionScreenRoute
import midanix.ridemeter.R
import midanix.ridemeter.common.util.Utils

/** The fare's name over its base, distance and time prices as typed. */
@Composable
internal fun FareSummary(viewModel: EditCustomFareViewModel) {
  val name by viewModel.displayName.collectAsState()
  val isMetric by viewModel.isMetric.collectAsState()
  val distanceLabel = stringResource(if (isMetric) R.string.price_per_kilometer else R.string.price_per_mile)
  ListItem(
    headlineContent = { Text(name.orEmpty()) },
    supportingContent = {
      Text(
        "${stringResource(R.string.base_fare)}: ${viewModel.getBaseFareCost()}\n" +
          "$distanceLabel: ${viewModel.getDistanceCost()}\n" +
          "${stringResource(R.string.price_per_minute)}: ${viewModel.getTimeCost()}"
      )
    },
  )
}

@Composable
internal fun fareDetailsHeader() = SectionHeader(stringResource(R.string.fare_details))

@Composable
internal fun metricHeader() = SectionHeader(stringResource(R.string.unit_system))

@Composable
internal fun feesHeader() = SectionHeader(stringResource(R.string.fees))

// Opaque, so the rows scrolling beneath a pinned header don't show through it.
@Composable
private fun SectionHeader(title: String) {
  Surface(Modifier.fillMaxWidth()) {
    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 8.dp))
  }
}

/** The Clear* effects empty the fragment's EditTexts; the Compose fields hold their own text. */
internal fun editCustomFareEffectCollector(navHostController: NavHostController, context: Context) =
  FlowCollector<EditCustomFareViewModel.ViewEffects> { effect ->
    when (effect) {
      EditCustomFareViewModel.ViewEffects.GoBack -> navHostController.popBackStack()
      EditCustomFareViewModel.ViewEffects.ShowNetworkToast ->
        Toast.makeText(context, R.string.failed_to_save_fare_please_try_again, Toast.LENGTH_SHORT).show()
      EditCustomFareViewModel.ViewEffects.NavigateToManageSubscriptionScreen -> {
        Toast.makeText(context, R.string.upgrade_meter_pro_to_enjoy_this_feature, Toast.LENGTH_LONG).show()
        navHostController.navigate(ManageSubscriptionScreenRoute)
      }
      else -> Unit
    }
  }

/** The typed tax rate as a percentage; throws ParseException when it is no number. */
internal fun formatPercentageString(value: String): String =
  Utils.formatPercentage(NumberFormat.getInstance().parse(value).toFloat())
