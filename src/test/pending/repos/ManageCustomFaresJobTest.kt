package midanix.ridemeter.oldcompose

import midanix.ridemeter.custom_fare.ManageCustomFaresViewModel
import midanix.ridemeter.custom_fare.ManageCustomFaresViewModel.ViewEffects
import midanix.ridemeter.trips.Trips
import midanix.ridemeter.trips.awaitUntil
import midanix.ridemeter.trips.db
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The older custom fares screen: the first custom fare is free, a second one needs Meter Pro. */
@RunWith(RobolectricTestRunner::class)
class ManageCustomFaresJobTest {
    @Test
    fun addingASecondFareWithoutMeterProOpensTheSubscriptionScreen() {
        Trips.useLocalServer()
        db { it.deleteAllFares() }
        val vm = Trips.viewModel<ManageCustomFaresViewModel>(ManageCustomFaresViewModel.Factory(Trips.context as android.app.Application, false))
        val effects = Trips.collected(vm.viewEffects)

        vm.onAddCustomFareClicked(Trips.context)
        awaitUntil { effects.lastOrNull() == ViewEffects.AddCustomFareScreen }

        db { it.insertFare(Trips.usdFare("Airport")) }
        vm.onAddCustomFareClicked(Trips.context)
        awaitUntil { effects.lastOrNull() == ViewEffects.NavigateToManageSubscriptionScreen }
    }
}
