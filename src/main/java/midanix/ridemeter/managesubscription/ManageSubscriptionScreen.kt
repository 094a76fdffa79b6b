/*
 * Builds the subscription management screen, a horizontal pager of plan cards for Meter Pro, Ad
 * Free and Classic, with a dots indicator and a learn-more button. The public
 * ManageSubscriptionScreen reads the entitlement flows and the billing product-details map from
 * InAppPurchaseUtil. It builds one SubscriptionPageModel per plan and hands the list, with
 * callbacks that forward to the view model, to the private overload that lays out the Scaffold.
 * SubscriptionOptionPage draws one plan card: its value props, then, for a plan the user is not
 * on, a choice of base plans and an upgrade button.
 */
package midanix.ridemeter.managesubscription

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdUnits
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.android.billingclient.api.ProductDetails
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.internal.Ref
import midanix.ridemeter.MainActivity
import midanix.ridemeter.R
import midanix.ridemeter.pro.InAppPurchaseUtil

@Composable
fun ManageSubscriptionScreen(model: ManageSubscriptionViewModel) {
    // Both entitlements are collected as state, so a purchase or expiry recomposes this function
    // and rebuilds every page with fresh current-plan flags.
    val isAdFree by InAppPurchaseUtil.instance.isAdFreeEnabled.collectAsState()
    val map = InAppPurchaseUtil.instance.productWithProductDetails.value
    // A null map or a missing key leaves the details null, and SubscriptionOptionPage then shows
    // no offers and no upgrade button for that plan.
    val meterProDetails = map?.get(MainActivity.METER_PRO_PRODUCT)
    val adFreeDetails = map?.get(MainActivity.AD_FREE_PRODUCT)
    // Pages are appended in the order Meter Pro, Ad Free, Classic, and that order is both the
    // pager page index and the dot index in the indicator.
    val items = mutableListOf<SubscriptionPageModel>()
    val meterProValueProps = mutableListOf<SubscriptionValueProp>()
    val isMeterPro by InAppPurchaseUtil.instance.isMeterProEnabled.collectAsState()
    // Every Meter Pro row passes true as the first argument, while the Classic rows all pass
    // false, so the same feature can be marked differently from card to card.
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.take_stripe_qr_code_payments), link = "https://help.app.example/help/app-features/stripe-qr-code-payments"))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.navigation_meter_value_prop)))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.unlimited_custom_fares)))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.send_email_receipts)))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.charge_credit_cards)))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.route_on_meter_screen)))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.toll_calculator)))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.no_ads_ever)))
    meterProValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.custom_fees_value_prop)))
    items.add(SubscriptionPageModel(stringResource(id = R.string.meter_pro_lowercase), Icons.Outlined.Diamond, isMeterPro, meterProValueProps, meterProDetails))

    val adFreeValueProps = mutableListOf<SubscriptionValueProp>()
    // Only the first two Ad Free rows pass true; the remaining eight pass false.
    adFreeValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.no_ads_ever)))
    adFreeValueProps.add(SubscriptionValueProp(true, stringResource(id = R.string.take_stripe_qr_code_payments_higher_fee), link = "https://help.app.example/help/app-features/stripe-qr-code-payments"))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.navigation_meter_value_prop)))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.unlimited_custom_fares)))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.send_email_receipts)))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.charge_credit_cards)))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.change_currency)))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.route_on_meter_screen)))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.toll_calculator)))
    adFreeValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.custom_fees_value_prop)))
    items.add(SubscriptionPageModel(stringResource(id = R.string.ad_free), Icons.Filled.AdUnits, isAdFree, adFreeValueProps, adFreeDetails))


    val classicValueProps = mutableListOf<SubscriptionValueProp>()
    classicValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.navigation_meter_value_prop)))
    classicValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.unlimited_custom_fares)))
    classicValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.send_email_receipts)))
    classicValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.charge_credit_cards)))
    classicValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.change_currency)))
    classicValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.no_ads_ever)))
    classicValueProps.add(SubscriptionValueProp(false, stringResource(id = R.string.custom_fees_value_prop)))
    // Classic has no product details, so its card never offers an upgrade. It counts as current
    // only when neither entitlement is active. With both isMeterPro and isAdFree true, Meter Pro
    // and Ad Free are both flagged current and Classic is not.
    items.add(SubscriptionPageModel(stringResource(id = R.string.classic), Icons.Outlined.Person, !isMeterPro && !isAdFree, classicValueProps, null))

    // Delegates to the private overload; each lambda only forwards its arguments to the view
    // model, so the layout code never touches the model directly.
    ManageSubscriptionScreen(
        items = items,
        onBackPressed = {
            model.onBackPressed()
        },
        onLearnMoreClicked = {
            model.onLearnMoreClicked()
        },
        onUpgradeToClicked = { productDetails, pricingPhaseIndex ->
            model.onUpgradeToClicked(productDetails, pricingPhaseIndex)
        }
    )
}

/**
 * Draws one DotsIndicatorItem per page in a LazyRow. Each item receives its own index, the
 * selected index, both colours and the total, so every dot can pick its own look.
 */
@Composable
fun DotsIndicator(
    totalDots: Int,
    selectedIndex: Int,
    selectedColor: Color,
    unSelectedColor: Color
) {

    LazyRow(
        modifier = Modifier
            .wrapContentWidth()
            .wrapContentHeight()
    ) {

        items(totalDots) { index ->
            DotsIndicatorItem(
                index,
                selectedIndex,
                selectedColor,
                unSelectedColor,
                totalDots
            )
        }
    }
}

/**
 * Renders a single plan card. The value-prop list sits above an optional offer section. That
 * section appears only when the plan has subscription offers and is not the current plan, and its
 * upgrade button sends the chosen ProductDetails and the selected index to onUpgradeToClicked.
 */
@Composable
fun SubscriptionOptionPage(pageModel: SubscriptionPageModel, onUpgradeToClicked: (productDetails: ProductDetails, pricingPhaseIndex: Int) -> Unit) {
    Card(
        modifier = Modifier.padding(8.dp)
    ) {
        Column (modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.padding(4.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.primary, shape = CircleShape)
                        .padding(8.dp)
                    ,
                    imageVector = pageModel.icon,
                    contentDescription = "edit",
                    tint = MaterialTheme.typography.headlineLarge.color
                )
            }
            Spacer(Modifier.padding(8.dp))
            Text(text = pageModel.title,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            if(pageModel.isCurrentPlan) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.current_plan),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(Modifier.padding(8.dp))
            // Index into simpleOffers, starting at 0 and remembered per page. It is passed to both
            // the offer list content and the upgrade click handler, so the highlighted row and the
            // purchased offer come from the same state.
            val selectedOfferIdIndex = remember { mutableStateOf(0) }
            // Caps the value-prop list at 55% of the available height, leaving the rest of the
            // card for the offer list, the cancel note and the button.
            LazyColumn(modifier = Modifier
                .fillMaxHeight(0.55f)) {
                subscriptionValuePropList(pageModel)
            }
            val productDetails = pageModel.productDetail
            val offerDetails: List<ProductDetails.SubscriptionOfferDetails>? = productDetails?.subscriptionOfferDetails
            // The current plan's card shows only its value props, because buying what the user
            // already has is not offered.
            if(offerDetails != null && !pageModel.isCurrentPlan) {
                // Keeps only offers with exactly one pricing phase, which are the plain base
                // plans. An offer with a free-trial phase followed by a monthly phase has two
                // phases, so it is dropped from the choice list here. It is still found again
                // below through its base plan id.
                val simpleOffers = offerDetails
                    .filter { it.pricingPhases.pricingPhaseList.size == 1 }

                val selectedOfferId: Long? = null
                Column (modifier = Modifier.selectableGroup(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {



                    LazyColumn(content = SubscriptionOptionLazyColumnContent(simpleOffers, selectedOfferIdIndex, Ref.ObjectRef<Long?>().apply { element = selectedOfferId }))
                    // With the index starting at 0, simpleOffers needs at least one entry by the
                    // time this line runs.
                    val selectedBasePlanId = simpleOffers[selectedOfferIdIndex.value].basePlanId
                    // Collects every offer on the chosen base plan, including multi-phase
                    // promotional ones, so an introductory phase on that plan can make the button
                    // read as free.
                    val selectedBaseOffers = offerDetails.filter { it.basePlanId == selectedBasePlanId }
                    var isFree = false
                    val numOffers = selectedBaseOffers.size
                    // Logs "multiple_offers" when the chosen base plan has two or more offers,
                    // otherwise "single_offer". Both events carry the same count parameter.
                    if (numOffers >= 2) {
                        FirebaseAnalytics.getInstance(LocalContext.current).logEvent("multiple_offers", Bundle().apply {
                            putInt("count", numOffers)
                        })
                    } else {
                        FirebaseAnalytics.getInstance(LocalContext.current).logEvent("single_offer", Bundle().apply {
                            putInt("count", numOffers)
                        })
                    }
                    // The labelled run lets return@foo leave both forEach loops at the first phase
                    // priced at zero or less. For phases of 0 and 4,990,000 micros, the first
                    // phase sets isFree to true and the second is never checked.
                    run foo@ {
                        selectedBaseOffers.forEach { offerDetails->
                            offerDetails.pricingPhases.pricingPhaseList.forEach { pricingPhase ->
                                if(pricingPhase.priceAmountMicros <= 0) {
                                    isFree = true
                                    return@foo
                                }
                            }
                        }
                    }
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = stringResource(R.string.cancel_anytime),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.padding(horizontal=8.dp))
                    // checkNotNull holds here because offerDetails was read from productDetails
                    // and checked non-null above. The label receives the final isFree value
                    // wrapped in a BooleanRef along with the page model.
                    Button(onClick = SubscriptionOptionUpgradeClick(onUpgradeToClicked, checkNotNull(productDetails), selectedOfferIdIndex), modifier = Modifier.fillMaxWidth(),
                        content = SubscriptionOptionButtonLabel(Ref.BooleanRef().apply { element = isFree }, pageModel))

                }
            }
        }
    }
}

/**
 * Lays out the screen chrome: a top app bar with a back button, the pager of plan pages, the page
 * dots and a learn-more text button, stacked top to bottom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ManageSubscriptionScreen(
    items: List<SubscriptionPageModel>,
    onBackPressed: () -> Unit,
    onLearnMoreClicked: () -> Unit,
    onUpgradeToClicked: (productDetails: ProductDetails, pricingPhaseIndex: Int) -> Unit
) {

    // The page count is read through a lambda, so it follows the size of items; with the three
    // plans built above it is 3.
    val pagerState = rememberPagerState(pageCount = {
        items.size
    })
    Scaffold(topBar = {
        TopAppBar(title = { Text(stringResource(R.string.manage_subscription)) }, navigationIcon = { BackNavigationIcon(onBackPressed) })
    }) { paddingValues: PaddingValues ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // With beyondViewportPageCount set to the page count, every page stays composed. A
            // page's remembered offer selection therefore survives swiping to another page and
            // back.
            HorizontalPager(
                modifier = Modifier.padding(paddingValues),
                state=pagerState,
                beyondViewportPageCount = items.size) {page ->
                PagerPageContent(page, items, onUpgradeToClicked)
            }
            Spacer(Modifier.padding(4.dp))
            Row(
                Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center
            ) {
                DotsIndicator(
                    totalDots = items.size,
                    selectedIndex = pagerState.currentPage,
                    selectedColor = MaterialTheme.colorScheme.primary,
                    unSelectedColor = MaterialTheme.colorScheme.secondary
                )
            }
            Spacer(Modifier.padding(4.dp))
            // Reports the tap to the caller and does not navigate by itself.
            TextButton(onClick = onLearnMoreClicked, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.learn_more))
            }
        }

    }
}
