/*
 * Holds a composable lambda that draws the auto-mirrored back arrow, which flips in right-to-left
 * layouts, with a localized accessibility description.
 */
package midanix.ridemeter.screens.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import midanix.ridemeter.R

/**
 * It must be invoked from composition so stringResource can resolve the string.
 */
internal val lambda1725035906: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(id = R.string.onboarding_back_button_description)) }
