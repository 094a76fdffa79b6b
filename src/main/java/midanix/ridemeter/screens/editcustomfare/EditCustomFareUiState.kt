/*
 * Holds the edit-custom-fare screen state and builds it from a stored Fare. fromFare reads each
 * money amount through CurrencyUtil.convertToInteger under one currency code and turns the result
 * into field text. It groups these fields into price fields, per-tier rows and a tax field, and
 * adds fixed option rows and fee rows. Fee rows come from createFeeLineItems, which formats each
 * fee amount as localized currency text. That function is public and needs only a fee list and a
 * code, so it can be called apart from fromFare.
 */
package midanix.ridemeter.screens.editcustomfare

import android.icu.text.NumberFormat
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Straighten
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.screens.base.uistate.BaseUiState
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonTint
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.screens.base.uistate.component.textfield.MeterFieldType
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * Immutable snapshot of everything the screen shows; as a data class it has copy() and value
 * equality, so one changed field means one new instance. generalAlertDialog is the only property
 * with a default, null, and fromFare leaves it there.
 */
data class EditCustomFareUiState(
    override val generalAlertDialog: GeneralAlertDialog? = null,
    val title: StringWrapper,
    val deleteButton: IconButtonState,
    val saveButton: IconButtonState,
    val fareNameField: TextFieldState,
    val priceFields: List<TextFieldState>,
    val distanceTiers: List<DistanceTierUi>,
    val taxRateField: TextFieldState,
    val optionItems: List<ListItemState>,
    val feeLineItems: List<ListItemState>,
    val manageFeesItem: ListItemState,
) : BaseUiState {

    /**
     * Factory helpers only; the companion keeps no state, so every call builds fresh
     * ListItemState, TextFieldState and IconButtonState objects.
     */
    companion object {
        /**
         * Builds the screen state from a stored Fare. Field money goes through
         * CurrencyUtil.convertToInteger with the fare's currency code, or the repository's current
         * currency when it is null, the same code the fields' own currencyCode falls back to.
         * Every onClick and onValueChange set here is a no-op lambda.
         */
        fun fromFare(fare: Fare, currencyRepository: CurrencyRepository): EditCustomFareUiState {
            // Only null or "" falls back to the generic resource title; a name made of spaces is
            // not empty and becomes the title as it stands.
            val title = if (fare.displayName.isNullOrEmpty()) {
                StringWrapper.fromResource(R.string.fare_details)
            } else {
                // The null case was ruled out by isNullOrEmpty in the condition above, so the
                // non-null assertion cannot fail here.
                StringWrapper.fromString(fare.displayName!!)
            }

            // Properties are passed by name, so their order here does not matter;
            // generalAlertDialog is omitted and keeps its null default.
            return EditCustomFareUiState(
                title = title,
                deleteButton = IconButtonState(
                    testTag = "delete_custom_fare_button",
                    icon = IconWrapper.fromVector(Icons.Default.Delete),
                    contentDescription = StringWrapper.fromResource(R.string.delete),
                    tint = IconButtonTint.NEGATIVE,
                    onClick = {},
                ),
                saveButton = IconButtonState(
                    testTag = "save_custom_fare_button",
                    icon = IconWrapper.fromVector(Icons.Default.Save),
                    contentDescription = StringWrapper.fromResource(R.string.save),
                    tint = IconButtonTint.POSITIVE,
                    onClick = {},
                ),
                fareNameField = TextFieldState(
                    testTag = "fare_name_input",
                    value = fare.displayName ?: "",
                    onValueChange = {},
                    label = StringWrapper.fromResource(R.string.fare_name),
                ),
                priceFields = listOf(
                    TextFieldState(
                        testTag = "price_per_minute_input",
                        value = CurrencyUtil.convertToInteger(
                            fare.currencyCode ?: currencyRepository.currency.value.currencyCode,
                            fare.minuteRate,
                        ).toString(),
                        onValueChange = {},
                        label = StringWrapper.fromResource(R.string.price_per_minute),
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = fare.currencyCode
                            ?: currencyRepository.currency.value.currencyCode,
                    ),
                    TextFieldState(
                        testTag = "base_fare_input",
                        value = CurrencyUtil.convertToInteger(
                            fare.currencyCode ?: currencyRepository.currency.value.currencyCode,
                            fare.base,
                        ).toString(),
                        onValueChange = {},
                        label = StringWrapper.fromResource(R.string.base_fare),
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = fare.currencyCode
                            ?: currencyRepository.currency.value.currencyCode,
                    ),
                    TextFieldState(
                        testTag = "extra_fees_input",
                        value = CurrencyUtil.convertToInteger(
                            fare.currencyCode ?: currencyRepository.currency.value.currencyCode,
                            fare.safeRideFee,
                        ).toString(),
                        onValueChange = {},
                        label = StringWrapper.fromResource(R.string.extra_fees),
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = fare.currencyCode
                            ?: currencyRepository.currency.value.currencyCode,
                    ),
                    TextFieldState(
                        testTag = "minimum_fare_input",
                        value = CurrencyUtil.convertToInteger(
                            fare.currencyCode ?: currencyRepository.currency.value.currencyCode,
                            fare.minimumFare,
                        ).toString(),
                        onValueChange = {},
                        label = StringWrapper.fromResource(R.string.minimum_fare),
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = fare.currencyCode
                            ?: currencyRepository.currency.value.currencyCode,
                    ),
                    TextFieldState(
                        testTag = "price_per_distance_input",
                        value = CurrencyUtil.convertToInteger(
                            fare.currencyCode ?: currencyRepository.currency.value.currencyCode,
                            fare.distanceRate,
                        ).toString(),
                        onValueChange = {},
                        label = if (fare.metric) {
                            // fare.metric picks only the label; the rate value above is the same
                            // converted amount whichever unit is shown.
                            StringWrapper.fromResource(R.string.price_per_kilometer)
                        } else {
                            // Non-metric fares get the per-mile label for the fifth price field,
                            // whose position in priceFields stays fixed at index 4 after minute,
                            // base, extra fees and minimum fare.
                            StringWrapper.fromResource(R.string.price_per_mile)
                        },
                        fieldType = MeterFieldType.CURRENCY,
                        currencyCode = fare.currencyCode
                            ?: currencyRepository.currency.value.currencyCode,
                    ),
                ),
                distanceTiers = (fare.distanceTiers ?: emptyList()).map { tier ->
                    DistanceTierUi(
                        thresholdField = TextFieldState(
                            testTag = "distance_tier_threshold_input",
                            value = tier.threshold.toString(),
                            onValueChange = {},
                            label = if (fare.metric) {
                                // Threshold text is tier.threshold.toString() with no currency
                                // conversion, so it shows the stored number in the unit the label
                                // names.
                                StringWrapper.fromResource(R.string.threshold_km)
                            } else {
                                // Every tier row gets the same test tags, so with two or more
                                // tiers the tags "distance_tier_threshold_input",
                                // "distance_tier_rate_input" and "distance_tier_delete_button"
                                // repeat once per row. A null distanceTiers list maps to no rows.
                                StringWrapper.fromResource(R.string.threshold_miles)
                            },
                        ),
                        rateField = TextFieldState(
                            testTag = "distance_tier_rate_input",
                            value = CurrencyUtil.convertToInteger(
                                fare.currencyCode ?: currencyRepository.currency.value.currencyCode,
                                tier.rate,
                            ).toString(),
                            onValueChange = {},
                            label = StringWrapper.fromResource(R.string.rate),
                            fieldType = MeterFieldType.CURRENCY,
                            currencyCode = fare.currencyCode
                                ?: currencyRepository.currency.value.currencyCode,
                        ),
                        deleteButton = IconButtonState(
                            testTag = "distance_tier_delete_button",
                            icon = IconWrapper.fromVector(Icons.Default.Delete),
                            contentDescription = StringWrapper.fromResource(R.string.delete),
                            tint = IconButtonTint.NEGATIVE,
                            onClick = {},
                        ),
                    )
                },
                taxRateField = TextFieldState(
                    testTag = "tax_rate_input",
                    value = fare.taxRate.toString(),
                    onValueChange = {},
                    fieldType = MeterFieldType.PERCENTAGE,
                    label = StringWrapper.fromResource(R.string.tax_rate),
                ),
                optionItems = createOptionItems(),
                feeLineItems = createFeeLineItems(fare.fees ?: emptyList(), fare.currencyCode ?: "USD"),
                manageFeesItem = createManageFeesItem(),
            )
        }

        /**
         * Takes no Fare, so these three rows are identical for every fare. The currency row names
         * USD no matter what fare.currencyCode holds, and the switch starts unchecked with a null
         * onCheckedChange.
         */
        private fun createOptionItems(): List<ListItemState> {
            // Row order is distance unit, currency, then minimum-fare adjustment; each row's
            // testTag identifies it independently of that order.
            return listOf(
                ListItemState(
                    testTag = "distance_unit_list_item",
                    headlineText = StringWrapper.fromResource(R.string.distance_unit),
                    supportingText = StringWrapper.fromString(""),
                    leadingIcon = IconWrapper.fromVector(Icons.Default.Straighten),
                ),
                ListItemState(
                    testTag = "currency_list_item",
                    headlineText = StringWrapper.fromResource(R.string.currency),
                    supportingText = StringWrapper.fromString(
                        "${android.icu.util.Currency.getInstance("USD").displayName} (USD)",
                    ),
                    leadingIcon = IconWrapper.fromVector(Icons.Default.MonetizationOn),
                ),
                ListItemState(
                    testTag = "minimum_fare_enabled_list_item",
                    headlineText = StringWrapper.fromResource(
                        R.string.adjust_fare_at_the_end_if_below_minimum,
                    ),
                    leadingIcon = IconWrapper.fromVector(Icons.Default.MonetizationOn),
                    trailingContent = ListItemTrailingContent.Switch(
                        checked = false,
                        onCheckedChange = null,
                    ),
                ),
            )
        }

        /**
         * A single navigation-style row with a forward arrow icon; it has no supporting text and
         * no trailing content.
         */
        private fun createManageFeesItem(): ListItemState {
            // The AutoMirrored icon flips horizontally in right-to-left layouts, so the arrow
            // keeps pointing toward the reading direction.
            return ListItemState(
                testTag = "manage_fees_list_item",
                headlineText = StringWrapper.fromResource(R.string.manage_fees_pro),
                leadingIcon = IconWrapper.fromVector(Icons.AutoMirrored.Filled.ArrowForwardIos),
            )
        }

        /**
         * Creates list item states for fee line items with formatted currency values.
         */
        fun createFeeLineItems(
            fees: List<FeeLineItem>,
            currencyCode: String,
        ): List<ListItemState> {
            // One formatter is built per call and shared by every fee, so all rows use the same
            // currency and locale.
            val formatter =
                NumberFormat.getCurrencyInstance().apply {
                    // getCurrencyInstance() uses the default locale for symbol position and
                    // separators, and setting currency swaps only the symbol and code.
                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // a valid three-letter form, and the whole call fails with it. fromFare passes
                    // fare.currencyCode ?: "USD", so a fare without a code formats its fees as USD
                    // rather than the repository currency.
                    currency = android.icu.util.Currency.getInstance(currencyCode)
                    // Caps decimals at the currency's own default: for "USD" that is 2, so 12.5
                    // prints with at most two decimals; for "JPY" it is 0, so amounts print as
                    // whole yen.
                    maximumFractionDigits =
                        android.icu.util.Currency.getInstance(currencyCode)
                            .defaultFractionDigits
                }

            // An empty fee list yields an empty list. Each fee's unitAmount goes through
            // CurrencyUtil.convertToDouble with the same code before formatting. The test tag
            // replaces only spaces and lowercases the name, so "Airport Fee" becomes
            // "fee_line_item_airport_fee". Two fees with the same name share a tag.
            return fees.map { fee ->
                ListItemState(
                    testTag = "fee_line_item_${fee.name.replace(" ", "_").lowercase()}",
                    headlineText = StringWrapper.fromString(fee.name),
                    supportingText = StringWrapper.fromString(
                        formatter.format(
                            CurrencyUtil.convertToDouble(
                                currencyCode,
                                fee.unitAmount,
                            ),
                        ),
                    ),
                )
            }
        }
    }
}
