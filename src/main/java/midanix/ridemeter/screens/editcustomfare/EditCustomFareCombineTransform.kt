/*
 * Turns one snapshot of the combined edit-screen values into a repository update and a rebuilt UI
 * state for the custom fare editor. The snapshot arrives as a positional array whose slots are
 * cast to the name, five money amounts, tax rate, minimum-fare flag, distance tiers, fare and pro
 * flag. It first hands these values to the view model's fare repository. It then rebuilds the
 * screen state, reading the repository again for the dirty flag and the metric setting, and
 * finally emits Unit. Most handlers are objects built with the view model, and tier handlers also
 * carry the tier's list position.
 */
package midanix.ridemeter.screens.editcustomfare

import android.icu.util.Currency
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.FlowCollector
import midanix.ridemeter.R
import midanix.ridemeter.common.currency.CurrencyUtil
import midanix.ridemeter.models.DistanceTier
import midanix.ridemeter.models.Fare
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonTint
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * Runs once per array it receives. vm supplies the repository, currency code, save action and
 * state updater, and the handlers created below keep a reference to it. The array must hold at
 * least eleven slots in the order read below, or indexing throws.
 */
internal suspend fun FlowCollector<Unit>.transformEditCustomFare(
    array: Array<Any?>,
    vm: EditCustomFareViewModel
) {
                // Slot positions are fixed, so each index must match the order of the combined
                // source values. A value of the wrong type makes the cast throw, and so does a
                // null in a non-nullable slot.
                val name = array[0] as String
                // Slots 1 to 5 hold Long money amounts that go unchanged to both the repository
                // update and the currency fields.
                val pricePerMinute = array[1] as Long
                val baseFare = array[2] as Long
                val extraFees = array[3] as Long
                val minimumFare = array[4] as Long
                val pricePerDistance = array[5] as Long
                // Tax rate stays a nullable String. A missing rate goes to the repository as null
                // but is shown as an empty field.
                val taxRate = array[6] as String?
                val minimumFareEnabled = array[7] as Boolean
                // Because of type erasure this cast only checks that the value is a List. A
                // non-DistanceTier element fails later, when tier.threshold or tier.rate is read.
                val distanceTiers = array[8] as List<DistanceTier>
                // Fare may be null, and it feeds only the fee list below.
                val fare = array[9] as Fare?
                val isProUser = array[10] as Boolean
                // With no fare, the fee line items are built from an empty list rather than
                // skipped. The repository update that follows runs before the UI state is built,
                // so the later reads of isEditedFareDirty and currentFareEdit see whatever that
                // update stores.
                val fees = fare?.fees ?: emptyList()
                // Update FareRepository with current edit state
                vm.fareRepository.updateCurrentFareEdit(midanix.ridemeter.screens.editcustomfare.CustomFareUpdate(
                    model = vm,
                    pricePerMinute = pricePerMinute,
                    baseFare = baseFare,
                    extraFees = extraFees,
                    minimumFare = minimumFare,
                    pricePerDistance = pricePerDistance,
                    taxRate = taxRate,
                    fareName = name,
                    minimumFareEnabled = minimumFareEnabled,
                    distanceTiers = distanceTiers,
                ))
                
                // One top padding is shared by the name field and all five price fields. Tier
                // fields, the tax field and the option items get no padding here.
                val STANDARD_PADDING = 16.dp
    // updateUiState hands over the current state and keeps it through copy, so unlisted fields and
    // the buttons' other properties carry over. The save button is enabled only while
    // isEditedFareDirty returns true. Option icons are reused from the current state by test tag
    // and fall back to the vector icons only when no item with that tag exists. If
    // Currency.getInstance rejects vm.currencyCode, the currency text becomes USD. manageFeesItem
    // is rebuilt from its current fields with only onClick replaced.
    vm.updateUiState { currentState ->
                    currentState.copy(
                        title = if (name.isNotEmpty()) {
                            // Example: a fare named Airport shows Airport as the title, and
                            // clearing the name switches to the fare details resource.
                            StringWrapper.fromString(name)
                        } else {
                            StringWrapper.fromResource(R.string.fare_details)
                        },
                        deleteButton = currentState.deleteButton.copy(
                            onClick = ShowDeleteConfirmation(model = vm)
                        ),
                        saveButton = currentState.saveButton.copy(
                            enabled = vm.fareRepository.isEditedFareDirty(),
                            onClick = vm.saveFareAction()
                        ),
                        // Basic text field states
                        fareNameField = TextFieldState.create(
                            testTag = "fare_name_input",
                            value = name,
                            onValueChange = FareNameChanged(receiver = vm),
                            label = StringWrapper.fromResource(R.string.fare_name),
                            modifier = Modifier.padding(top = STANDARD_PADDING)
                        ),
                        priceFields = listOf(
                            TextFieldState.createCurrency(
                                testTag = "price_per_minute_input",
                                value = pricePerMinute,
                                onValueChange = PricePerMinuteChanged(receiver = vm),
                                currencyCode = vm.currencyCode,
                                label = StringWrapper.fromResource(R.string.price_per_minute),
                                modifier = Modifier.padding(top = STANDARD_PADDING)
                            ),
                            TextFieldState.createCurrency(
                                testTag = "base_fare_input",
                                value = baseFare,
                                onValueChange = BaseFareChanged(vm),
                                currencyCode = vm.currencyCode,
                                label = StringWrapper.fromResource(R.string.base_fare),
                                modifier = Modifier.padding(top = STANDARD_PADDING)
                            ),
                            TextFieldState.createCurrency(
                                testTag = "extra_fees_input",
                                value = extraFees,
                                onValueChange = ExtraFeesChanged(vm),
                                currencyCode = vm.currencyCode,
                                label = StringWrapper.fromResource(R.string.extra_fees),
                                modifier = Modifier.padding(top = STANDARD_PADDING)
                            ),
                            TextFieldState.createCurrency(
                                testTag = "minimum_fare_input",
                                value = minimumFare,
                                onValueChange = MinimumFareChanged(vm),
                                currencyCode = vm.currencyCode,
                                label = StringWrapper.fromResource(R.string.minimum_fare),
                                modifier = Modifier.padding(top = STANDARD_PADDING)
                            ),
                            // Price per distance (unit depends on metric/imperial)
                            TextFieldState.createCurrency(
                                testTag = "price_per_distance_input",
                                value = pricePerDistance,
                                onValueChange = PricePerDistanceChanged(vm),
                                currencyCode = vm.currencyCode,
                                label = if (vm.fareRepository.currentFareEdit?.metric == true) {
                                    // The per-kilometer label appears only when a current edit
                                    // exists and its metric flag is true. A null edit selects
                                    // per-mile, unlike the distance unit option further down,
                                    // which falls back to vm.fare.metric.
                                    StringWrapper.fromResource(R.string.price_per_kilometer)
                                } else {
                                    StringWrapper.fromResource(R.string.price_per_mile)
                                },
                                modifier = Modifier.padding(top = STANDARD_PADDING)
                            )
                        ),
                        // Distance tier fields
                        distanceTiers = distanceTiers.mapIndexed { index, tier ->
                            DistanceTierUi(
                                thresholdField = TextFieldState.create(
                                    testTag = "distance_tier_threshold_input",
                                    value = tier.threshold.toString(),
                                    onValueChange = DistanceTierThresholdChanged(model = vm, index = index),
                                    label = if (vm.fareRepository.currentFareEdit?.metric == true) {
                                        // Same metric rule as the price-per-distance label. Each
                                        // tier's handlers carry its mapIndexed index, so that
                                        // index names the tier's position in distanceTiers. The
                                        // threshold is shown through toString, and the rate passes
                                        // through CurrencyUtil.convertToInteger with the screen
                                        // currency before display. Threshold, rate and delete
                                        // controls are enabled only for pro users, and only the
                                        // delete button's test tag includes the index.
                                        StringWrapper.fromResource(R.string.threshold_km)
                                    } else {
                                        StringWrapper.fromResource(R.string.threshold_miles)
                                    },
                                    enabled = isProUser,
                                ),
                                rateField = TextFieldState.createCurrency(
                                    testTag = "distance_tier_rate_input",
                                    value = CurrencyUtil.convertToInteger(vm.currencyCode, tier.rate),
                                    onValueChange = DistanceTierRateChanged(model = vm, index = index),
                                    currencyCode = vm.currencyCode,
                                    label = StringWrapper.fromResource(R.string.rate),
                                    enabled = isProUser
                                ),
                                deleteButton = IconButtonState(
                                    testTag = "distance_tier_delete_button_$index",
                                    icon = IconWrapper.fromVector(Icons.Default.Delete),
                                    contentDescription = StringWrapper.fromResource(R.string.delete),
                                    tint = IconButtonTint.NEGATIVE,
                                    enabled = isProUser,
                                    onClick = DeleteDistanceTierClick(model = vm, index = index)
                                )
                            )
                        },
                        // Tax rate field
                        taxRateField = TextFieldState.createPercentage(
                            testTag = "tax_rate_input",
                            value = taxRate ?: "",
                            onValueChange = TaxRateChanged(model = vm),
                            label = StringWrapper.fromResource(R.string.tax_rate),
                        ),
                        
                        // Option items
                        optionItems = listOf(
                            ListItemState(
                                testTag = "distance_unit_list_item",
                                headlineText = StringWrapper.fromResource(R.string.distance_unit),
                                supportingText = StringWrapper.fromResource(
                                    if ((vm.fareRepository.currentFareEdit ?: vm.fare).metric) R.string.kilometers else R.string.miles
                                ),
                                leadingIcon = currentState.optionItems.find { it.testTag == "distance_unit_list_item" }?.leadingIcon ?: IconWrapper.fromVector(Icons.Default.Straighten),
                            ),
                            ListItemState(
                                testTag = "currency_list_item",
                                headlineText = StringWrapper.fromResource(R.string.currency),
                                supportingText = StringWrapper.fromString(
                                    try {
                                        "${Currency.getInstance(vm.currencyCode).displayName} (${vm.currencyCode})"
                                    } catch (_: Exception) {
                                        "USD"
                                    }
                                ),
                                leadingIcon = currentState.optionItems.find { it.testTag == "currency_list_item" }?.leadingIcon ?: IconWrapper.fromVector(Icons.Default.MonetizationOn)
                            ),
                            ListItemState(
                                testTag = "minimum_fare_enabled_list_item",
                                headlineText = StringWrapper.fromResource(R.string.adjust_fare_at_the_end_if_below_minimum),
                                leadingIcon = currentState.optionItems.find { it.testTag == "minimum_fare_enabled_list_item" }?.leadingIcon ?: IconWrapper.fromVector(Icons.Default.MonetizationOn),
                                trailingContent = ListItemTrailingContent.Switch(
                                    checked = minimumFareEnabled,
                                    onCheckedChange = MinimumFareSwitch(model = vm)
                                ),
                                onClick = MinimumFareToggleClick(model = vm)
                            )
                        ),
                        
                        // Fee items
                        feeLineItems = EditCustomFareUiState.createFeeLineItems(fees, vm.currencyCode),
                        
                        // Manage fees item
                        manageFeesItem = ListItemState(
                            testTag = currentState.manageFeesItem.testTag,
                            headlineText = currentState.manageFeesItem.headlineText,
                            supportingText = currentState.manageFeesItem.supportingText,
                            leadingIcon = currentState.manageFeesItem.leadingIcon,
                            trailingContent = currentState.manageFeesItem.trailingContent,
                            isVisible = currentState.manageFeesItem.isVisible,
                            isEnabled = currentState.manageFeesItem.isEnabled,
                            onClick = ManageFeesClick(receiver = vm)
                        )
                    )
                }

                // Emits exactly one Unit after updateUiState returns, so anything downstream sees
                // this snapshot's state already applied.
                emit(Unit)

}
