/*
 * Holds a composable lambda that shows the localized meter-pay title as bold, centered text across
 * the full width, in the theme's small headline style.
 */
package midanix.ridemeter.screens.meterpay

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import midanix.ridemeter.R

/**
 * It can only run inside composition, because stringResource and MaterialTheme read composition
 * locals.
 */
internal val lambda1533709879: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.meter_pay),
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
