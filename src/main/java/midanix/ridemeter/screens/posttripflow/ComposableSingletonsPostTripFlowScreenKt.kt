/*
 * Keeps fixed pieces of composable UI as stored lambdas, so each piece is one reusable instance
 * rather than a new lambda per call. Each piece reads its text through stringResource only when
 * invoked inside composition, so the text follows the current configuration.
 */
package midanix.ridemeter.screens.posttripflow

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

public object ComposableSingletonsPostTripFlowScreenKt {
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.ArrowBack,
      contentDescription = stringResource(R.string.back),
    )
  }

  internal val applyDiscountTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.apply_discount))
  }

  /**
   * The currency and percent symbols take the bodyLarge style from the active MaterialTheme. The
   * discount and reason labels and the title use the default text style.
   */
  internal val dollarSymbol: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.currency_symbol_dollar),
      style = MaterialTheme.typography.bodyLarge,
    )
  }

  internal val percentSymbol: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.percent_symbol),
      style = MaterialTheme.typography.bodyLarge,
    )
  }

  internal val discountLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.discount))
  }

  internal val reasonLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.reason_optional))
  }
}
