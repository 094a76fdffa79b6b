/*
 * Holds ready-made composable lambdas for the riding bottom sheet: two round 40dp action buttons,
 * a centred end-navigation label, and small icons for close, dropdown and scheduled-time controls.
 * Each button lambda builds a primary-coloured circular Card and passes it a private icon lambda
 * as content, so those icon lambdas take a ColumnScope receiver to fit Card's content slot. Every
 * label is read with stringResource when the lambda is composed, so text follows the current
 * locale. Because each value is a property of one object, callers get the same lambda instance
 * every time they use it.
 */
package midanix.ridemeter.screens.ridingv2.bottomsheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * Each property is initialised once, when the object is first used, and is then shared by every
 * caller.
 */
internal object ComposableSingletonsRidingSheetKt {

    /**
     * The Box fills the whole card and centres its child, so the 20dp icon sits inside the 40dp
     * circle with a 10dp margin on each side.
     */
    private val navigateIcon: @Composable (ColumnScope.() -> Unit) =
        {
           Box(
                modifier = Modifier.Companion.fillMaxSize(),
                contentAlignment = Alignment.Companion.Center
            ) {
               // The onPrimary tint is chosen to stand out against the primary container colour
               // that startNavigationButton gives the card.
               Icon(
                   imageVector = Icons.Filled.Navigation,
                    contentDescription = stringResource(R.string.navigate),
                    modifier = Modifier.Companion.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }

    /**
     * A 40dp card with CircleShape draws as a filled primary-coloured circle. The icon comes from
     * navigateIcon.
     */
    internal val startNavigationButton: @Composable (() -> Unit) =
        {
           Card(
                modifier = Modifier.Companion.size(40.dp),
                shape = CircleShape,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                content = ComposableSingletonsRidingSheetKt.navigateIcon
            )
        }

    /**
     * Same layout as navigateIcon, but with the DirectionsCar icon. It reuses the navigate
     * string as its content description.
     */
    private val cameraModeIcon: @Composable (ColumnScope.() -> Unit) =
        {
           Box(
                modifier = Modifier.Companion.fillMaxSize(),
                contentAlignment = Alignment.Companion.Center
            ) {
               // The tint matches navigateIcon, so both round buttons look the same apart from
               // their glyph.
               Icon(
                   imageVector = Icons.Filled.DirectionsCar,
                    contentDescription = stringResource(R.string.navigate),
                    modifier = Modifier.Companion.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }

    /**
     * Same circular 40dp primary card as startNavigationButton, wrapping cameraModeIcon instead.
     */
    internal val cameraModeButton: @Composable (() -> Unit) =
        {
           Card(
                modifier = Modifier.Companion.size(40.dp),
                shape = CircleShape,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primary
                ),
                content = ComposableSingletonsRidingSheetKt.cameraModeIcon
            )
        }

    /**
     * This is a plain slot lambda with no ColumnScope receiver. It builds its own full-width
     * Column with 8dp padding and centres the label horizontally.
     */
    private val endNavigationLabel: @Composable (() -> Unit) =
        {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The error colour, bold weight and titleLarge style set this label apart from the
                // primary-coloured buttons. The full-width modifier and centre alignment keep long
                // translations centred.
                Text(
                    text = stringResource(R.string.end_navigation),
                    modifier = Modifier.Companion.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Companion.Bold,
                    textAlign = TextAlign.Companion.Center,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }

    /**
     * This is the only small icon here with an explicit tint. The icons below leave tint unset, so
     * Material3 Icon falls back to the content colour of whatever slot hosts them.
     */
    internal val closeIcon: @Composable (() -> Unit) =
        {
           Icon(
               imageVector = Icons.Default.Close,
               contentDescription = stringResource(R.string.close),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

    /**
     * It uses the same ExpandMore glyph as selectFareTypeIcon. Only the content description
     * differs, so accessibility services can tell the two dropdowns apart.
     */
    internal val selectRideServiceIcon: @Composable (() -> Unit) =
        {
           Icon(
               imageVector = Icons.Default.ExpandMore,
               contentDescription = stringResource(R.string.select_ride_service)
            )
        }

    /**
     * Apart from its description string, this is the same as selectRideServiceIcon.
     */
    internal val selectFareTypeIcon: @Composable (() -> Unit) =
        {
           Icon(
               imageVector = Icons.Default.ExpandMore,
               contentDescription = stringResource(R.string.select_fare_type)
            )
        }

    /**
     * It draws the same Close glyph as closeIcon but without the onSurfaceVariant tint, and its
     * description is specific to clearing the scheduled time.
     */
    internal val clearScheduledTimeIcon: @Composable (() -> Unit) =
        {
           Icon(
               imageVector = Icons.Default.Close,
               contentDescription = stringResource(R.string.clear_scheduled_time)
            )
        }

    /**
     * The CalendarToday glyph is tinted by the surrounding content colour, like the other untinted
     * icons.
     */
    internal val selectScheduledTimeIcon: @Composable (() -> Unit) =
        {
           Icon(
               imageVector = Icons.Default.CalendarToday,
               contentDescription = stringResource(R.string.select_scheduled_time)
            )
        }
}
