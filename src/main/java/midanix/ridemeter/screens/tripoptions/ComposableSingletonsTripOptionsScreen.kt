/*
 * Holds a fixed set of composable lambdas that each show localized text or an icon from string
 * resources, so screen code can pass them in as ready-made content for titles, labels and buttons.
 * Lambdas with a RowScope receiver fit button-style slots that lay out their content in a row. The
 * plain no-argument lambdas fit title, label, prefix and suffix slots. Because each value is a
 * property of one object, each lambda is built once and the same instance goes to every caller,
 * while stringResource resolves the text again each time a lambda composes.
 */
package midanix.ridemeter.screens.tripoptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import midanix.ridemeter.R

/**
 * Internal visibility keeps these shared lambdas inside the module. None of them captures outside
 * state; they read only resources and the theme, so one instance can serve every call site and
 * every recomposition without being created again.
 */
internal object ComposableSingletonsTripOptionsScreen {

    //region Text
    val lambda1: @Composable() () -> Unit = {
            Text(stringResource(id = R.string.trip_options))
        }
    //endregion

    //region Icon
    val lambda3: @Composable() () -> Unit = {
            Icon(
            Icons.Default.Close, contentDescription = stringResource(id = R.string.close)
            )
        }
    //endregion

    //region Text
    val lambda4: @Composable() (RowScope.() -> Unit) = {
                Text(stringResource(id = R.string.cancel))
            }
    //endregion

    //region Text
    val lambda6: @Composable() () -> Unit = {
                    Text(stringResource(id = R.string.select_payment_method))
                }
    //endregion

    //region Text
    val lambda7: @Composable() (RowScope.() -> Unit) = {
                Text(stringResource(id = R.string.subscribe_to_remove_ads))
            }
    //endregion

    //region Text
    val lambda8: @Composable() (RowScope.() -> Unit) = {
                Text(stringResource(id = R.string.continue_with_ads))
            }
    //endregion

    //region Text
    val lambda9: @Composable() () -> Unit = {
                Text(stringResource(id = R.string.support_us))
            }
    //endregion

    //region Text
    val lambda10: @Composable() () -> Unit = {
            Text(stringResource(id = R.string.you_re_seeing_ads_to_help_keep_the_app_running_we_understand_ads_can_be_disruptive_so_we_offer_a_way_to_enjoy_an_ad_free_experience))
        }
    //endregion

    //region Text
    val lambda11: @Composable() (RowScope.() -> Unit) = {
            Text(stringResource(id = R.string.ok))
        }
    //endregion

    //region Text
    val lambda12: @Composable() () -> Unit = {
        Text(stringResource(id = R.string.rider_hub_features))
    }
    //endregion

    //region Column
    val lambda13: @Composable() () -> Unit = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The bullet is added in code rather than stored in the resource, so
                    // translations stay plain sentences. Arrangement.Top with Alignment.Start
                    // stacks the items from the top-left edge of the Column.
                    Text(
                        "• " + stringResource(id = R.string.itemized_receipts_riders_will_see_itemized_breakdowns_of_their_trip)
                    )
                    // Each feature is its own Text, so a long translation wraps inside its own
                    // item instead of running into the next bullet.
                    Text(
                        "• " + stringResource(id = R.string.flexible_payments_riders_can_pay_with_apple_pay_google_pay_ali_pay_credit_card_and_more_local_payment_options_when_your_meter_account_is_connected_with_stripe)
                    )
                    // The order of these Text calls is the order shown on screen, so moving one
                    // moves where it appears in the list.
                    Text(
                        "• " + stringResource(id = R.string.automatic_receipts_stripe_sends_a_receipt_directly_to_the_riders_email_once_they_complete_the_payment)
                    )
                    // Adding another feature means adding another bullet-prefixed Text here, plus
                    // a matching string resource for its wording.
                    Text(
                        "• " + stringResource(id = R.string.increased_tips_riders_are_more_likely_to_tip_through_the_convenient_tipping_feature_in_the_rider_hub)
                    )
                }
            }
    //endregion

    //region Text
    val lambda14: @Composable() () -> Unit = {
        Text(stringResource(id = R.string.apply_discount))
    }
    //endregion

    //region Text
    val lambda15: @Composable() () -> Unit = {
        Text(
            text = stringResource(id = R.string.currency_symbol_dollar),
            style = MaterialTheme.typography.bodyLarge
        )
    }
    //endregion

    //region Text
    val lambda16: @Composable() () -> Unit = {
        Text(
            text = stringResource(id = R.string.percent_symbol),
            style = MaterialTheme.typography.bodyLarge
        )
    }
    //endregion

    //region Text
    val lambda17: @Composable() () -> Unit = {
        Text(stringResource(id = R.string.discount))
    }
    //endregion

    //region Text
    val lambda18: @Composable() () -> Unit = {
                    Text(stringResource(id = R.string.reason_optional))
                }
    //endregion

    //region Text
    val lambda19: @Composable() (RowScope.() -> Unit) = {
                Text(stringResource(id = R.string.send))
            }
    //endregion

    //region Text
    val lambda20: @Composable() (RowScope.() -> Unit) = {
                Text(stringResource(id = R.string.cancel))
            }
    //endregion

    //region Text
    val lambda21: @Composable() () -> Unit = {
                    Text(stringResource(id = R.string.send_receipt))
                }
    //endregion

    //region Text
    val lambda22: @Composable() () -> Unit = {
                        Text(stringResource(id = R.string.enter_email))
                    }
    //endregion
}
