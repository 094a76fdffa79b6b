package midanix.ridemeter.fleet

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import midanix.ridemeter.FleetService
import midanix.ridemeter.FleetServiceMessageCollector
import midanix.ridemeter.R
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.fleetmap.FleetMapViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The live fleet map. Members show online through Realtime presence (online first), a
 * member without a verified phone gets instructions instead of a call, going online starts the
 * fleet location service, and a walkie-talkie message is broadcast and spoken by text to speech.
 */
@RunWith(RobolectricTestRunner::class)
class FleetMapJobTest {
    @Test
    fun presenceCallsGoingOnlineAndWalkieTalkie() {
        Fleet.signIn()
        val owner = Fleet.Remote()
        val fleet = owner.createFleet()
        Fleet.joinInApp(fleet.getString("join_code"))
        Fleet.setPremiumFleet(true)

        val map = FleetMapViewModel.Factory().create(FleetMapViewModel::class.java)
        val effects = Fleet.collected(map.viewEffects)
        map.startQueryingLocationUpdates()
        awaitUntil { map.uiState.value.fleetMembers.size == 2 }
        // Both members are offline here, so they are listed by name from A to Z.
        map.uiState.value.fleetMembers.map { it.displayName }.let { assertEquals(it.sorted(), it) }
        val socket = owner.goOnline(fleet.getString("fleet_id"))
        awaitUntil { map.uiState.value.fleetMembers.first().let { it.id == owner.id && it.isOnline } }
        assertFalse(map.uiState.value.fleetMembers.last().isOnline)

        // The contact card's call and text buttons: the owner has no verified phone yet.
        map.onContactCardPhoneClicked(map.uiState.value.fleetMembers.first().phone)
        awaitUntil { effects.any { it is BaseViewEffect.ShareContent } }
        map.onContactCardPhoneClicked("+15555550100")
        map.onContactCardSmsClicked("+15555550100")
        awaitUntil { BaseViewEffect.StartPhoneCall("+15555550100") in effects && BaseViewEffect.SendSms("+15555550100") in effects }

        val app = ApplicationProvider.getApplicationContext<Application>()
        map.onOnlineOfflineButtonClicked()
        awaitUntil { map.uiState.value.isOnlineButtonVisible && map.uiState.value.isWalkieTalkieIconVisible }
        awaitUntil { shadowOf(app).nextStartedService?.component?.className == FleetService::class.java.name }

        val service = Robolectric.buildService(FleetService::class.java).create().get()
        map.onWalkieTalkieClicked()
        map.onSendTextToSpeechMessage("Airport pickup in five")
        awaitUntil {
            effects.any { (it as? BaseViewEffect.ShowToast)?.message.let { m -> m is StringWrapper.Resource && m.resId == R.string.message_sent_successfully } }
        }
        assertFalse(map.uiState.value.isWalkieTalkieDialogVisible)
        // The engine reports ready only after the service holds it (its constructor runs on an IO thread).
        awaitUntil { service.textToSpeech != null }
        val tts = shadowOf(service.textToSpeech)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Airport pickup in five", tts.lastSpokenText)

        map.onOnlineOfflineButtonClicked()
        awaitUntil { map.uiState.value.isOfflineButtonVisible }
        awaitUntil { shadowOf(app).nextStoppedService?.component?.className == FleetService::class.java.name }
        socket.close(1000, null)
    }

    @Test
    fun aMessageThatArrivesWhileTheEngineStartsIsSpokenOnceItIsReady() = runBlocking {
        val service = Robolectric.buildService(FleetService::class.java).get()
        val collector = FleetServiceMessageCollector<SupabaseRealtimeRepository.ViewEffects>(service)
        collector.emit(SupabaseRealtimeRepository.ViewEffects.PlayMessage(SupabaseRealtimeRepository.Message("Pickup at gate 2")))
        collector.emit(SupabaseRealtimeRepository.ViewEffects.PlayMessage(SupabaseRealtimeRepository.Message("Then the hotel")))
        val tts = shadowOf(service.textToSpeech)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("Pickup at gate 2", "Then the hotel"), tts.spokenTextList)
    }
}
