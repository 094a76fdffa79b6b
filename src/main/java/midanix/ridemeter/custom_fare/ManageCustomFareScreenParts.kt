/*
 * The pieces ManageCustomFareScreen calls by name: its top bar, the pro banner, the empty message,
 * one row per fare, the fees card, the effect handler, and the fixed slot contents the decompiled
 * TopAppBar/OutlinedCard helpers read from ComposableSingletons.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import midanix.ridemeter.R
import midanix.ridemeter.models.Fare

/**
 * TopAppBarContent returns a composable built from the selection flag, view model, controller and
 * context; it is invoked at once, so this call draws the bar in place.
 */
@Composable
internal fun ManageCustomFareTopBar(
  isSelectingFares: Boolean,
  viewModel: ManageCustomFaresViewModel,
  navHostController: NavHostController,
  context: Context,
) = TopAppBarContent(isSelectingFares, viewModel, navHostController, context)()

/**
 * LazyItemContent builds the banner content in the same way, and the result is drawn right away.
 */
@Composable
internal fun ProUpgradeBanner(viewModel: ManageCustomFaresViewModel, context: Context) =
  LazyItemContent(viewModel, context)()

/**
 * The add button passes the context on to the view model's onAddCustomFareClicked.
 */
@Composable
internal fun EmptyFaresMessage(viewModel: ManageCustomFaresViewModel, context: Context) {
  ListItem(
    headlineContent = { Text(stringResource(R.string.no_custom_fares_created)) },
    trailingContent = {
      TextButton(onClick = { viewModel.onAddCustomFareClicked(context) }) {
        Text(stringResource(R.string.add_custom_fare))
      }
    },
  )
}

// As in ManageCustomFaresAdapter: while any fare is selected every row shows its check box and a
// tap toggles it like a long press.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FareRow(
  fare: Fare,
  viewModel: ManageCustomFaresViewModel,
  isMultiSelecting: Boolean,
  selectedFares: Set<Fare>?,
) {
  // The check box calls the same toggle as the row, and a null selectedFares leaves every box
  // unchecked. Outside multi-select the leading slot is null, so the row shows no check box.
  ListItem(
    modifier = Modifier.combinedClickable(
      onClick = { if (isMultiSelecting) viewModel.onFareLongPressed(fare) else viewModel.onFareSelected(fare) },
      onLongClick = { viewModel.onFareLongPressed(fare) },
    ),
    headlineContent = { Text(fare.displayName.orEmpty()) },
    leadingContent = if (isMultiSelecting) {
      { Checkbox(checked = selectedFares?.contains(fare) == true, onCheckedChange = { viewModel.onFareLongPressed(fare) }) }
    } else null,
  )
}

/**
 * Pro users see the plain label; other users get the pro variant of it.
 */
@Composable
internal fun ManageFeesCardContent(isProUser: Boolean) {
  ListItem(headlineContent = {
    Text(stringResource(if (isProUser) R.string.manage_fees else R.string.manage_fees_pro))
  })
}

/**
 * Builds a new ManageCustomFareEffectCollector for each effect and emits only that one effect into
 * it; this function suspends because emit does.
 */
internal suspend fun handleViewEffect(
  effect: ManageCustomFaresViewModel.ViewEffects,
  navHostController: NavHostController,
  context: Context,
  isFleetFare: Boolean,
  viewModel: ManageCustomFaresViewModel,
) = ManageCustomFareEffectCollector(navHostController, context, isFleetFare, viewModel).emit(effect)

internal object ComposableSingletons {
  // These slot contents are fixed. lambda-1 is the title text, lambda-2 to lambda-4 are the back,
  // delete and add icons, and lambda-5 to lambda-7 are the unlimited-fares text, the upgrade
  // prompt and the upgrade label.
  object ManageCustomFareScreenKt {
    val `lambda-1`: @Composable () -> Unit = { Text(stringResource(R.string.manage_custom_fares)) }
    val `lambda-2`: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }
    val `lambda-3`: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete))
    }
    /**
     * The add icon uses the same content description string as the empty message's add button, so
     * both read the same.
     */
    val `lambda-4`: @Composable () -> Unit = {
      Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.add_custom_fare))
    }
    val `lambda-5`: @Composable () -> Unit = { Text(stringResource(R.string.unlimited_custom_fares)) }
    val `lambda-6`: @Composable () -> Unit = { Text(stringResource(R.string.upgrade_meter_pro_to_enjoy_this_feature)) }
    val `lambda-7`: @Composable () -> Unit = { Text(stringResource(R.string.upgrade)) }
  }
}
