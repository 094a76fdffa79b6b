/*
 * Holds the fixed pieces of the scheduled-rides tab UI: an add icon, a title, a bold upsell
 * call-to-action label, a column of three fleet benefit rows, and three list-item fragments (two
 * spacers and a centered loading spinner). Each piece is stored once in a private val and read
 * through an internal getter, so callers get the same lambda object every time. No state is shared
 * between the pieces. Strings are looked up with stringResource each time a piece is composed, so
 * the text follows the current configuration.
 */
package midanix.ridemeter.screens.scheduledtab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

// Composable lambdas shared by ScheduledTabScreen, each created once.
internal object ComposableSingletonsScheduledTabScreenKt {
    /**
     * The content description comes from a string resource, so accessibility services can announce
     * what the add icon does.
     */
    private val lambda_2134282487: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = stringResource(id = R.string.create_scheduled_ride_description)
        )
    }
    private val lambda_448123252: @Composable () -> Unit = {
        Text(text = stringResource(R.string.scheduled_rides))
    }
    /**
     * The RowScope receiver lets this label be placed in slots that take row content, such as a
     * button's content.
     */
    private val lambda_1752999794: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.scheduled_rides_fleet_upsell_cta),
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * spacedBy adds 20dp only between neighbouring rows, so the three rows get two 20dp gaps,
     * inside 20dp side padding and 24dp top and bottom padding.
     */
    private val lambda_610001342: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 20.dp,
                vertical = 24.dp
            ),
            verticalArrangement = Arrangement.spacedBy(space = 20.dp)
        ) {
            // The order of these three calls sets the display order: discovery, then payments,
            // then time savings.
            FleetUpsellBenefitRow(
                icon = Icons.Filled.Language,
                label = stringResource(R.string.scheduled_rides_fleet_upsell_benefit_discovery)
            )
            FleetUpsellBenefitRow(
                icon = Icons.Filled.CreditCard,
                label = stringResource(R.string.scheduled_rides_fleet_upsell_benefit_payments)
            )
            FleetUpsellBenefitRow(
                icon = Icons.Filled.Schedule,
                label = stringResource(R.string.scheduled_rides_fleet_upsell_benefit_time_savings)
            )
        }
    }
    /**
     * The LazyItemScope receiver means this lambda is meant to be the content of a lazy list item,
     * here an 8dp gap.
     */
    private val lambda_235544682: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 8.dp))
    }
    /**
     * The 16dp padding on every side makes this item at least 32dp taller and wider than the
     * spinner, which stays centered across the full width.
     */
    private val lambda_652650885: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(all = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }
    /**
     * A 16dp gap item, twice the height of the earlier 8dp spacer.
     */
    private val lambda_1206303329: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 16.dp))
    }

    /**
     * Each getter returns the stored instance rather than building a new lambda, so repeated reads
     * give an identical object.
     */
    internal val `lambda$-2134282487` get() = lambda_2134282487
    internal val `lambda$-448123252` get() = lambda_448123252
    internal val `lambda$-1752999794` get() = lambda_1752999794
    internal val `lambda$-610001342` get() = lambda_610001342
    internal val `lambda$235544682` get() = lambda_235544682
    internal val `lambda$652650885` get() = lambda_652650885
    internal val `lambda$1206303329` get() = lambda_1206303329
}
