/*
 * Drives a join-fleet dialog: typed codes are stripped of spaces and capped at six characters, and
 * the confirm button is enabled only for exactly six. The init block binds the field and button
 * callbacks into the UI state, so all input returns here. Confirming sends the current code
 * through FleetRepository, shows a loading, disabled button, reports the outcome as a view effect,
 * then restores the button.
 */
package midanix.ridemeter.screens.joinfleet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.coroutines.launch
import org.json.JSONObject
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.StringWrapper

class JoinFleetViewModel(private val fleetRepository: FleetRepository) : BaseViewModel<JoinFleetUiState>(JoinFleetUiState()) {

	override val testTag = "join_fleet_dialog"

	init {
		updateUiState { uiState ->
			uiState.copy(
				joinCodeTextField = uiState.joinCodeTextField.copy(
					onValueChange = ::onJoinCodeInputValueChanged
				),
				dialogConfirmButton = uiState.dialogConfirmButton.copy(
					onClick = ::onJoinFleetClicked
				)
			)
		}
	}

	private fun onJoinCodeInputValueChanged(joinCode: String) {
		// Example: "AB 12 C3D" becomes "AB12C3D", then "AB12C3", which enables the button.
		val parsedCode = joinCode.replace(" ", "").take(FLEET_CODE_LENGTH)
		val canJoinFleet = FLEET_CODE_REGEX.toRegex().matches(parsedCode)

		updateUiState { uiState ->
			uiState.copy(
				joinCodeTextField = uiState.joinCodeTextField.copy(
					value = parsedCode
				),
				dialogConfirmButton = uiState.dialogConfirmButton.copy(
					isEnabled = canJoinFleet && !uiState.dialogConfirmButton.isLoading
				)
			)
		}
	}

	fun onJoinFleetClicked() {
		viewModelScope.launch(ApiService.getCoroutineExceptionHandler()) {
			updateUiState { uiState ->
				uiState.copy(
					dialogConfirmButton = uiState.dialogConfirmButton.copy(
						isEnabled = false,
						isLoading = true,
					)
				)
			}
			try {
				val response = fleetRepository.joinFleet(currentState.joinCodeTextField.value)
				if (response.isSuccessful) {
					sendViewEffect(JoinFleetViewEffectV2.JoinFleetSuccess)
				} else {
					// A null body, non-JSON body or missing display_message throws here and ends
					// in the catch's network-error toast.
					val jsonMessage = JSONObject(checkNotNull(response.errorBody()).string())
					val displayMessage = jsonMessage.getString("display_message")
					sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromString(displayMessage)))
				}
			} catch (e: Throwable) {
				SentryCrashReporter.report(e)
				sendViewEffect(BaseViewEffect.ShowToast(StringWrapper.fromResource(R.string.network_error)))
			}
			// Recomputed from the current value because the code may have been edited while the
			// request ran.
			val canJoinFleet = FLEET_CODE_REGEX.toRegex().matches(currentState.joinCodeTextField.value)
			updateUiState { uiState ->
				uiState.copy(
					dialogConfirmButton = uiState.dialogConfirmButton.copy(
						isLoading = false,
						isEnabled = canJoinFleet,
					)
				)
			}
		}
	}

	class Factory() : ViewModelProvider.Factory {
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			if (modelClass.isAssignableFrom(JoinFleetViewModel::class.java)) {
				@Suppress("UNCHECKED_CAST")
				return JoinFleetViewModel(
					fleetRepository = FleetRepository.getInstance()
				) as T
			}
			// Only JoinFleetViewModel can be created; any other class fails fast.
			throw IllegalArgumentException("Unknown ViewModel class")
		}
	}

	private companion object {
		const val FLEET_CODE_LENGTH = 6
		/**
		 * Matches exactly six characters of any kind, so after the cap only length decides
		 * validity.
		 */
		const val FLEET_CODE_REGEX = "^.{$FLEET_CODE_LENGTH}$"
	}
}
