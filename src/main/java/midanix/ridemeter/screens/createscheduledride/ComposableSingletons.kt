/*
 * Holds the fixed UI pieces of the create-scheduled-ride screen as composable lambdas stored in
 * object properties, so each is built once and every caller gets the same instance. Each icon
 * pairs a Material vector with a localized content description for accessibility, and each text
 * shows one localized string. Because stringResource runs inside the lambda, the string is looked
 * up at composition and follows the current configuration. Lambdas with a RowScope receiver fit
 * button content slots; the rest fit plain slots.
 */
package midanix.ridemeter.screens.createscheduledride

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

@Suppress("unused")
object ComposableSingletonsCreateScheduledRide {

    /**
     * The nested object groups the screen's lambdas, and callers reach them through both object
     * names.
     */
    object CreateScheduledRideScreenKt {
        val createScheduledRideTitle: @Composable () -> Unit = {
            Text(text = stringResource(R.string.create_scheduled_ride))
        }

        /**
         * The auto-mirrored arrow flips to point the right way in right-to-left layouts.
         */
        val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back)
            )
        }

        /**
         * The pickup, stop and dropoff icons all draw LocationOn and differ only in content
         * description, which is what lets screen readers tell them apart.
         */
        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val pickupLocationIcon: @Composable () -> Unit =
            {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = stringResource(R.string.select_pickup_location),
                )
            }

        /**
         * Shares the Remove glyph with decreasePassengersIcon, and only the description differs.
         */
        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val removeStopIcon: @Composable () -> Unit =
            {
                Icon(
                    Icons.Default.Remove,
                    contentDescription = stringResource(R.string.remove_stop),
                )
            }

        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val stopLocationIcon: @Composable () -> Unit =
            {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = stringResource(R.string.select_stop_location),
                )
            }

        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val dropoffLocationIcon: @Composable () -> Unit =
            {
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = stringResource(R.string.select_dropoff_location),
                )
            }

        val dateAndTimeIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.DateRange,
                contentDescription = stringResource(R.string.select_date_and_time),
            )
        }

        val decreasePassengersIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Remove,
                contentDescription = stringResource(R.string.decrease_passengers),
            )
        }

        val increasePassengersIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Add,
                contentDescription = stringResource(R.string.increase_passengers),
            )
        }

        /**
         * The RowScope receiver matches the content slot of material3 buttons, so these labels can
         * be passed straight in as button content.
         */
        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val nextButtonText: @Composable RowScope.() -> Unit =
            {
                Text(text = stringResource(R.string.next))
            }

        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val cancelButtonText: @Composable RowScope.() -> Unit =
            {
                Text(text = stringResource(R.string.cancel))
            }

        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val okButtonText: @Composable RowScope.() -> Unit =
            {
                Text(text = stringResource(R.string.ok))
            }

        /**
         * Shows the same string as cancelButtonText but is a separate instance, so the two can
         * change independently.
         */
        @Suppress("ktlint:standard:multiline-expression-wrapping")
        val cancelDialogButtonText: @Composable RowScope.() -> Unit =
            {
                Text(text = stringResource(R.string.cancel))
            }

        /**
         * Has no RowScope receiver, so it fits plain () -> Unit slots rather than button content.
         */
        val selectTimeText: @Composable () -> Unit = {
            Text(text = stringResource(R.string.select_time))
        }
    }
}
