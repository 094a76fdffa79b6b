/*
 * State reducer that rebuilds the trip options screen from a loaded trip and payment-related
 * flags. From the current state it derives the loading state, the checkout QR code, the decoded
 * route points, the receipt, the list items and the active dialog. It copies these into a new
 * state and keeps the fields it does not set. The view model supplies the trip id, list building
 * and click handlers.
 */
package midanix.ridemeter.screens.tripoptions

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.currency.CurrencyAmount
import midanix.ridemeter.common.util.EnvironmentUtils
import midanix.ridemeter.models.Trip
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.LoadingState
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemColorScheme
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.qrcode.QrCodeState
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptState
import midanix.ridemeter.screens.base.uistate.component.receipt.ReceiptUtils

internal class TripOptionsStateUpdater(
    private val trip: Trip?,
    private val formattedTotalAmount: String?,
    private val shouldShowAd: Boolean,
    private val viewModel: TripOptionsViewModel,
    private val stripeFinancialInfo: ApiService.StripeFinancialInfoResponse?,
    private val isMeterPayEnabled: Boolean,
    private val isTapToPaySupported: Boolean,
    private val isMeterProEnabled: Boolean,
) : (TripOptionsUiState) -> TripOptionsUiState {

    override fun invoke(currentState: TripOptionsUiState): TripOptionsUiState {
        // A null trip means loading is still in progress, so the screen stays LOADING. Until then
        // the label falls back to an empty string and the currency to USD.
        val loadingState = if (trip == null) LoadingState.LOADING else LoadingState.SUCCESS
        val tripLabel = formattedTotalAmount ?: ""
        val currencyCode = trip?.fareInfo?.currencyCode ?: "USD"

        // The QR code appears only for an unpaid trip that has receipt info. For example, a paid
        // trip or one without receipt_info yields null and no code.
        val qrCodeState = if (trip?.receipt_info != null && !trip.is_paid) {
            QrCodeState(
                "stripe_checkout_qr_code",
                "",
                { EnvironmentUtils.getRiderTripUrl(viewModel.tripId) },
                180.dp,
                currentState.isDarkTheme,
                onClickWithContext = { context: Context ->
                    viewModel.viewModelScope.launch {
                        // The link opens inside viewModelScope. Any exception from building the
                        // URL or starting the activity is swallowed, so a failed open does
                        // nothing.
                        try {
                            val url = EnvironmentUtils.getRiderTripUrl(viewModel.tripId)
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (e: Exception) {
                            // failures while opening the link are ignored
                        }
                    }
                },
                contentDescription = StringWrapper.fromResource(R.string.stripe_checkout_qr_code),
            )
        } else {
            null
        }

        // A missing polyline is decoded as an empty string, which gives no points. A decoding
        // exception also yields an empty list instead of failing the update.
        val mapPoints: List<LatLng> = try {
            PolyUtil.decode(trip?.encoded_polyline_locations ?: "")
        } catch (e: Exception) {
            emptyList()
        }

        // The receipt exists only when both the trip and its receipt_info are present. Its total
        // is formatted only if the trip has a currency code, and the upgrade prompt is enabled
        // when isMeterProEnabled is false.
        val receiptState = trip?.let { t ->
            t.receipt_info?.let { receiptInfo ->
                ReceiptState(
                    receiptInfo.title,
                    receiptInfo.metadata_titles,
                    ReceiptUtils.formatReceiptLineItems(t, receiptInfo.line_items),
                    t.fareInfo?.currencyCode?.let { currencyCode ->
                        CurrencyAmount(receiptInfo.total.unitAmount, currencyCode).format()
                    },
                    !isMeterProEnabled,
                    viewModel::onReceiptUpgradePromptTapped,
                    "trip_options_receipt",
                )
            }
        }

        // A pending ad forces the ads explanation dialog. Once shouldShowAd is false, a previously
        // shown ads dialog is cleared and any other dialog is kept.
        val dialog = when {
            shouldShowAd -> TripOptionsDialog.AdsExplanationDialog
            currentState.activeDialog is TripOptionsDialog.AdsExplanationDialog -> null
            else -> currentState.activeDialog
        }
        // Screenshots are allowed only when isMeterProEnabled is true.
        return currentState.copy(
            primaryLoadingState = loadingState,
            activeDialog = dialog,
            formattedTotalAmount = tripLabel,
            stripeCheckoutQrCodeState = qrCodeState,
            listItems = viewModel.buildListItems(
                trip,
                stripeFinancialInfo,
                isMeterPayEnabled,
                isTapToPaySupported,
            ),
            latLngPolylineList = mapPoints,
            receiptState = receiptState,
            deleteTripListItem = ListItemState(
                testTag = "delete_trip_list_item",
                headlineText = StringWrapper.fromResource(R.string.delete_trip),
                leadingIcon = IconWrapper.fromVector(Icons.Outlined.Delete),
                colorScheme = ListItemColorScheme.ERROR,
                onClick = viewModel::onDeleteTripTapped,
            ),
            canTakeScreenshot = isMeterProEnabled,
            currencyCode = currencyCode,
        )
    }
}
