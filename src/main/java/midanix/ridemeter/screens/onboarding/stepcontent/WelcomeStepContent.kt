/*
 * Draws the welcome step of onboarding, with a tinted logo above the bold app name, both centered
 * horizontally. The logo comes from safePainterResource, and the Image is left out when that call
 * returns null, so the step can still show the name alone.
 */
package midanix.ridemeter.screens.onboarding.stepcontent

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.common.composable.safePainterResource

@Composable
fun WelcomeStepContent() {
    Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // LocalContext.current gives the helper the Context of this composition, and a null
            // painter skips the whole Image block below.
            val painter = safePainterResource(LocalContext.current, R.drawable.ic_meter)
            if (painter != null) {
                // The tint uses the theme's primary color, so the drawable's own colors are
                // replaced and the logo follows the active color scheme.
                Image(
                    painter = painter,
                    contentDescription = stringResource(R.string.onboarding_meter_logo_description),
                    modifier = Modifier.size(144.dp),
                    colorFilter = ColorFilter.tint(color = MaterialTheme.colorScheme.primary),
                )
            }

            // This fixed 24dp gap sits between the logo and the title, and it is still drawn above
            // the title when the logo is skipped.
            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.displayLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
