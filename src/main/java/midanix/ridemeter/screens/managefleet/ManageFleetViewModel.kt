/*
 * Drives the fleet management screen by combining the stored fleet, the signed-in user's profile
 * and the premium-fleet flag, and rebuilding the whole UI state each time any of them emits. Click
 * handlers then patch that state or call the fleet repository. The typed fleet name is kept in a
 * private field outside the UI state, so a re-emission keeps the user's edit instead of resetting
 * it to the stored name. Each network action runs in a coroutine on viewModelScope: it sets a
 * loading or disabled flag first, then clears it on success, on a failed response or on a thrown
 * error. Delete and leave go through a confirmation dialog held in generalAlertDialog, while the
 * shared isDeletingOrLeavingFleet flag drives the spinner on whichever of those buttons is shown.
 */
package midanix.ridemeter.screens.managefleet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRight
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Share
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.common.composable.MeterButtonStyle
import midanix.ridemeter.logging.SentryCrashReporter
import midanix.ridemeter.repository.FleetRepository
import midanix.ridemeter.repository.ProfileRepository
import midanix.ridemeter.repository.SubscriptionRepository
import midanix.ridemeter.screens.base.BaseViewEffect
import midanix.ridemeter.screens.base.BaseViewModel
import midanix.ridemeter.screens.base.uistate.GeneralAlertDialog
import midanix.ridemeter.screens.base.uistate.IconWrapper
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.button.ButtonState
import midanix.ridemeter.screens.base.uistate.component.iconbutton.IconButtonState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemState
import midanix.ridemeter.screens.base.uistate.component.listitem.ListItemTrailingContent
import midanix.ridemeter.screens.base.uistate.component.textbutton.TextButtonState
import midanix.ridemeter.screens.base.uistate.component.textfield.MeterFieldType
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldState

/**
 * subscriptionRepository is handed to BaseViewModel and is not stored here. In this class it is
 * read only as the third combine source, where its value is ignored and serves only to trigger a
 * rebuild.
 */
class ManageFleetViewModel(
    private val fleetRepository: FleetRepository,
    private val profileRepository: ProfileRepository,
    subscriptionRepository: SubscriptionRepository,
) : BaseViewModel<ManageFleetUiState>(
    initialState = ManageFleetUiState(),
    subscriptionRepository = subscriptionRepository,
) {

    override val testTag: String = "manage_fleet"

    /**
     * Last fleet seen on the stream. The save handler requires it to be non-null through
     * checkNotNull, and every name comparison treats a null fleet as an empty name.
     */
    private var currentFleet: ApiService.Fleet? = null
    /**
     * An empty value means "no edit yet", so the stored name is shown. Clearing the field
     * completely also sets it to empty, so the next emission puts the stored name back into the
     * field.
     */
    private var fleetNameInputValue: String = ""

    init {
        // combine emits only after all three flows have emitted once, and then again on every
        // later emission of any of them. launchIn ties the collection to viewModelScope, so it
        // stops when the ViewModel is cleared.
        combine(
            fleetRepository.fleet,
            profileRepository.user,
            subscriptionRepository.isPremiumFleetEnabled,
        ) { fleet, profile, _ ->
            currentFleet = fleet

            // Example: with stored name "Alpha" and nothing typed, the field shows "Alpha". After
            // the user types "Beta", each rebuild keeps showing "Beta" until fleetNameInputValue
            // changes.
            val nameToDisplay = if (fleetNameInputValue.isEmpty()) {
                fleet?.name.orEmpty()
            } else {
                fleetNameInputValue
            }
            // Compare the trimmed version of the name to display with the trimmed version of the fleet name.
            val fleetNameChanged = nameToDisplay.trim() != fleet?.name?.trim().orEmpty()

            // A disabled save button while the name differs means a save is in progress.
            val saveFleetNameButtonIsActive = fleetNameChanged && currentState.saveFleetNameButton?.isEnabled == false

            // Finds the membership whose profile_id matches the current profile. If the fleet or
            // profile is null, or no membership matches, the role is null and the user is treated
            // as a non-owner, so they get the leave button.
            val isCurrentUserOwner =
                fleet?.fleet_membership?.find { it.profile_id == profile?.id }?.role == ApiService.FleetMembershipRole.OWNER
            // Every component is rebuilt, but the previous generateNewJoinCodeButton.isLoading and
            // isDeletingOrLeavingFleet are carried over, so spinners for requests still in flight
            // survive a re-emission. Fields not named here, such as inviteDialogState and
            // generalAlertDialog, are kept by copy.
            updateUiState {
                it.copy(
                    joinCode = fleet?.join_code.orEmpty(),
                    fleetNameField = TextFieldState(
                        testTag = "fleet_name_field",
                        value = nameToDisplay,
                        onValueChange = ::onFleetNameChanged,
                        label = StringWrapper.fromResource(R.string.full_name),
                        fieldType = MeterFieldType.TEXT,
                    ),
                    saveFleetNameButton = TextButtonState(
                        testTag = "save_fleet_name_button",
                        text = StringWrapper.fromResource(R.string.save),
                        isEnabled = fleetNameChanged && !saveFleetNameButtonIsActive,
                        onClick = ::onSaveFleetNameClicked,
                    ),
                    copyJoinCodeButton = IconButtonState(
                        testTag = "copy_join_code_button",
                        icon = IconWrapper.fromVector(Icons.Default.ContentCopy),
                        contentDescription = StringWrapper.fromResource(R.string.copy_text),
                        onClickWithContext = ::onCopyJoinCodeClicked,
                    ),
                    shareJoinCodeButton = IconButtonState(
                        testTag = "share_join_code_button",
                        icon = IconWrapper.fromVector(Icons.Default.Share),
                        contentDescription = StringWrapper.fromResource(R.string.share_join_code),
                        onClick = ::onShareJoinCodeClicked,
                    ),
                    generateNewJoinCodeButton = ButtonState(
                        testTag = "generate_new_join_code_button",
                        text = StringWrapper.fromResource(R.string.generate_new_join_code),
                        style = MeterButtonStyle.Secondary,
                        isLoading = it.generateNewJoinCodeButton?.isLoading ?: false,
                        onClick = ::onGenerateNewJoinCodeClicked,
                    ),
                    inviteMemberButton = ButtonState(
                        testTag = "invite_member_button",
                        text = StringWrapper.fromResource(R.string.invite_member),
                        style = MeterButtonStyle.Primary,
                        onClick = ::onInviteMemberClicked,
                    ),
                    deleteFleetButton = if (isCurrentUserOwner) {
                        // Owners get a delete button. Exactly one of deleteFleetButton and
                        // leaveFleetButton is non-null after each rebuild.
                        ButtonState(
                            testTag = "delete_fleet_button",
                            text = StringWrapper.fromResource(R.string.delete_fleet),
                            style = MeterButtonStyle.Destructive,
                            isLoading = it.isDeletingOrLeavingFleet,
                            onClick = ::onDeleteFleetClicked,
                        )
                    } else {
                        // Leaving this null hides the delete action for non-owners.
                        null
                    },
                    leaveFleetButton = if (!isCurrentUserOwner) {
                        // Non-owners, including a user with no matching membership, get the leave
                        // action instead of delete.
                        ButtonState(
                            testTag = "leave_fleet_button",
                            text = StringWrapper.fromResource(R.string.leave_fleet),
                            style = MeterButtonStyle.Destructive,
                            isLoading = it.isDeletingOrLeavingFleet,
                            onClick = ::onLeaveFleetClicked,
                        )
                    } else {
                        // Leaving this null hides the leave action for owners.
                        null
                    },
                    manageYourFleetListItem = ListItemState(
                        testTag = "manage_your_fleet_list_item",
                        headlineText = StringWrapper.fromResource(R.string.manage_your_fleet),
                        supportingText = StringWrapper.fromResource(R.string.access_tools_to_remove_members_check_driver_documents_and_more),
                        leadingIcon = IconWrapper.fromVector(Icons.Filled.Groups),
                        trailingContent = ListItemTrailingContent.Icon(
                            iconWrapper = IconWrapper.fromVector(Icons.AutoMirrored.Filled.ArrowRight),
                        ),
                        onClick = ::onManageYourFleetClicked,
                    ),
                    walkieTalkiePlaybackSettingsListItem = ListItemState(
                        testTag = "walkie_talkie_playback_settings_list_item",
                        headlineText = StringWrapper.fromResource(R.string.walkie_talkie_playback_settings),
                        supportingText = StringWrapper.fromResource(R.string.choose_your_preferred_engine_language_speech_rate_and_pitch),
                        leadingIcon = IconWrapper.fromVector(Icons.Filled.Campaign),
                        trailingContent = ListItemTrailingContent.Icon(
                            iconWrapper = IconWrapper.fromVector(Icons.AutoMirrored.Filled.ArrowRight),
                        ),
                        onClick = ::onWalkieTalkiePlaybackSettingsClicked,
                    ),
                    isDeletingOrLeavingFleet = it.isDeletingOrLeavingFleet,
                )
            }

            // By this point the state has already been rebuilt with an empty join code, so a null
            // fleet leaves the screen. This is the only exit from the screen outside
            // onDeleteFleetConfirmed.
            if (fleet == null) {
                navigateBack()
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Called from the text field on every keystroke. It updates only the field value and the save
     * button's enabled flag, leaving the other components alone.
     */
    fun onFleetNameChanged(name: String) {
        // Ignore any changes while a save is running: the save button is disabled while the typed
        // name still differs from the stored one (as init tells it apart).
        if (currentState.saveFleetNameButton?.isEnabled == false && fleetNameInputValue.isNotEmpty() &&
            fleetNameInputValue.trim() != currentFleet?.name?.trim().orEmpty()
        ) {
            // Dropping the keystroke keeps the name being saved unchanged, because
            // onSaveFleetNameClicked reads fleetNameInputValue when it builds the request.
            return
        }

        // The raw, untrimmed text is stored, so the field shows exactly what was typed and the
        // save request sends it unchanged.
        fleetNameInputValue = name

        val inputValue = name.trim()
        val currentName = currentFleet?.name?.trim().orEmpty()

        // Example: stored name "Alpha " and typed "Alpha" trim to the same value, so Save is
        // disabled. Typing "Alphas" enables it. Both copies use ?. so nothing happens before init
        // has built the components.
        updateUiState {
            it.copy(
                fleetNameField = it.fleetNameField?.copy(
                    value = name,
                ),
                saveFleetNameButton = it.saveFleetNameButton?.copy(
                    isEnabled = inputValue != currentName,
                ),
            )
        }
    }

    /**
     * Disabling the button first, while the typed name still differs, is the signal init and
     * onFleetNameChanged read as "save in progress". That signal freezes edits and stops rebuilds
     * from re-enabling the button.
     */
    fun onSaveFleetNameClicked() {
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            updateUiState {
                it.copy(
                    saveFleetNameButton = it.saveFleetNameButton?.copy(
                        isEnabled = false,
                    ),
                )
            }
            try {
                // If no fleet has arrived yet, checkNotNull throws IllegalStateException, which
                // the catch below handles like a network failure. The untrimmed typed name is
                // sent.
                val updatedFleet = checkNotNull(currentFleet).copy(
                    name = fleetNameInputValue,
                )
                val response = fleetRepository.updateFleet(updatedFleet = updatedFleet)
                // On an unsuccessful response the button is re-enabled only if the typed name
                // still differs from the stored one, so the user can retry.
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                    val inputValue = fleetNameInputValue.trim()
                    val currentName = currentFleet?.name?.trim().orEmpty()

                    updateUiState {
                        it.copy(
                            saveFleetNameButton = it.saveFleetNameButton?.copy(
                                isEnabled = (inputValue != currentName),
                            ),
                        )
                    }
                    return@launch
                }

                sendViewEffect(
                    BaseViewEffect.ShowToast(
                        message = StringWrapper.fromResource(R.string.update_fleet_success),
                    ),
                )

                // After a successful save the button stays disabled. If the fleet stream later
                // emits the new name, init sees no difference and keeps it disabled.
                updateUiState {
                    it.copy(
                        saveFleetNameButton = it.saveFleetNameButton?.copy(
                            isEnabled = false,
                        ),
                    )
                }
            } catch (t: Throwable) {
                // Any throwable, including the checkNotNull failure above, is reported and shown
                // as a network error. The button is then restored using the same rule as the
                // failed-response branch.
                SentryCrashReporter.report(t)
                sendNetworkErrorToast()
                val inputValue = fleetNameInputValue.trim()
                val currentName = currentFleet?.name?.trim().orEmpty()

                updateUiState {
                    it.copy(
                        saveFleetNameButton = it.saveFleetNameButton?.copy(
                            isEnabled = (inputValue != currentName),
                        ),
                    )
                }
            }
        }
    }

    /**
     * The tap is tracked before the join code is checked, so the event is counted even when there
     * is nothing to copy.
     */
    fun onCopyJoinCodeClicked(context: Context) {
        analyticsRepository.track("fleet_copy_join_code")
        val clipboardManager = ContextCompat.getSystemService(context, ClipboardManager::class.java) as ClipboardManager
        // Read from UI state, which init fills from the fleet's join_code. An empty code, meaning
        // no fleet or no code, copies nothing and shows no toast.
        val joinCode = currentState.joinCode
        if (joinCode.isNotEmpty()) {
            // "label" is only the clip's description text. The copied content is the join code
            // itself.
            val clipData = ClipData.newPlainText("label", joinCode)
            clipboardManager.setPrimaryClip(clipData)

            sendViewEffect(
                BaseViewEffect.ShowToast(
                    message = StringWrapper.fromResource(R.string.copied_text, joinCode),
                ),
            )
        }
    }

    /**
     * Sharing is left to the screen, which receives the code through a screen-specific view
     * effect. An empty code emits nothing.
     */
    fun onShareJoinCodeClicked() {
        analyticsRepository.track("fleet_share_join_code")
        val joinCode = currentState.joinCode
        if (joinCode.isNotEmpty()) {
            sendViewEffect(
                ManageFleetViewEffects.ShareJoinCode(joinCode = joinCode),
            )
        }
    }

    /**
     * This method never writes a new code into the state. joinCode changes only when init rebuilds
     * from the fleet stream.
     */
    fun onGenerateNewJoinCodeClicked() {
        analyticsRepository.track("fleet_generate_new_join_code")
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            updateUiState {
                it.copy(
                    generateNewJoinCodeButton = it.generateNewJoinCodeButton?.copy(
                        isLoading = true,
                    ),
                )
            }
            try {
                val response = fleetRepository.generateNewJoinCode()
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                }
            } catch (t: Throwable) {
                SentryCrashReporter.report(t)
                sendNetworkErrorToast()
            }

            // Runs after both the success and failure paths, so the spinner is always cleared
            // unless the coroutine is cancelled first.
            updateUiState {
                it.copy(
                    generateNewJoinCodeButton = it.generateNewJoinCodeButton?.copy(
                        isLoading = false,
                    ),
                )
            }
        }
    }

    /**
     * Only shows the dialog. The email and role come back later through onInviteDialogSendClicked.
     */
    fun onInviteMemberClicked() {
        updateUiState {
            it.copy(
                inviteDialogState = it.inviteDialogState.copy(
                    isVisible = true,
                ),
            )
        }
    }

    /**
     * Hides the dialog but keeps its other fields, such as isSending, unchanged.
     */
    fun onInviteDialogDismissed() {
        updateUiState {
            it.copy(
                inviteDialogState = it.inviteDialogState.copy(
                    isVisible = false,
                ),
            )
        }
    }

    /**
     * Sends the invitation with no message. Success closes the dialog and resets it to a fresh
     * InviteDialogState, while failure keeps it open with isSending cleared so the user can retry.
     */
    fun onInviteDialogSendClicked(context: Context, email: String, role: String) {
        analyticsRepository.track("fleet_invitation_sent")
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            updateUiState {
                it.copy(
                    inviteDialogState = it.inviteDialogState.copy(
                        isSending = true,
                    ),
                )
            }
            try {
                val response = fleetRepository.sendInvitation(
                    email = email,
                    role = role,
                    message = null,
                )
                // A debug log of the HTTP status and message for both outcomes.
                Log.d("ManageFleet", "Invitation response: isSuccessful=${response.isSuccessful}, code=${response.code()}, message=${response.message()}")
                if (response.isSuccessful) {
                    sendViewEffect(
                        BaseViewEffect.ShowToast(
                            message = StringWrapper.fromResource(R.string.invitation_sent),
                        ),
                    )
                    updateUiState {
                        it.copy(
                            inviteDialogState = InviteDialogState(
                                isVisible = false,
                                isSending = false,
                            ),
                        )
                    }
                } else {
                    // The error body is read as text and logged as a warning through Sentry's
                    // logcat adapter before the generic error toast is shown.
                    val errorBody = response.errorBody()?.string()
                    SentryLogcatAdapter.w("ManageFleet", "Invitation failed: $errorBody")
                    sendNetworkErrorToast()
                    updateUiState {
                        it.copy(
                            inviteDialogState = it.inviteDialogState.copy(
                                isSending = false,
                            ),
                        )
                    }
                }
            } catch (t: Throwable) {
                SentryCrashReporter.report(t)
                sendNetworkErrorToast()
                updateUiState {
                    it.copy(
                        inviteDialogState = it.inviteDialogState.copy(
                            isSending = false,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Opens the fleet members web page through a base view effect, so the screen decides how to
     * show it.
     */
    fun onManageYourFleetClicked() {
        sendViewEffect(
            BaseViewEffect.NavigateToWebPage("https://www.company.example/app/fleet/fleet_members"),
        )
    }

    /**
     * The screen handles this effect by opening the text-to-speech playback settings.
     */
    fun onWalkieTalkiePlaybackSettingsClicked() {
        sendViewEffect(ManageFleetViewEffects.OpenTtsSettings)
    }

    /**
     * The dialog is built from the current isDeletingOrLeavingFleet flag. If a delete or leave is
     * already running, it opens with the spinner shown and both buttons disabled.
     */
    fun onDeleteFleetClicked() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.delete_fleet,
                    messageRes = R.string.delete_fleet_confirmation,
                    isLoadingSpinnerVisible = currentState.isDeletingOrLeavingFleet,
                    isConfirmButtonEnabled = !currentState.isDeletingOrLeavingFleet,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = ::onDeleteFleetConfirmed,
                    confirmButtonStringRes = R.string.yes,
                    isDismissButtonVisible = true,
                    isDismissButtonEnabled = !currentState.isDeletingOrLeavingFleet,
                    onDismissButtonTapped = ::onDeleteFleetDialogDismissed,
                    dismissButtonStringRes = R.string.no,
                    onDismissRequest = ::onDeleteFleetDialogDismissed,
                    testTag = "manage_fleet_delete_confirmation_dialog",
                ),
            )
        }
    }

    /**
     * Tapping No and dismissing from outside both clear the dialog.
     */
    private fun onDeleteFleetDialogDismissed() {
        updateUiState {
            it.copy(generalAlertDialog = null)
        }
    }

    /**
     * The dialog is locked with both buttons disabled and a spinner, and the shared flag is set so
     * that init rebuilds keep the delete button loading.
     */
    private fun onDeleteFleetConfirmed() {
        analyticsRepository.track("fleet_delete_fleet")
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            updateUiState {
                it.copy(
                    generalAlertDialog = it.generalAlertDialog?.copy(
                        isConfirmButtonEnabled = false,
                        isDismissButtonEnabled = false,
                        isLoadingSpinnerVisible = true,
                    ),
                    isDeletingOrLeavingFleet = true,
                )
            }
            try {
                val response = fleetRepository.deleteFleet()
                // A failed response closes the dialog and clears the flag without leaving the
                // screen.
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                    updateUiState {
                        it.copy(generalAlertDialog = null, isDeletingOrLeavingFleet = false)
                    }
                    return@launch
                }

                updateUiState {
                    it.copy(generalAlertDialog = null, isDeletingOrLeavingFleet = false)
                }

                // Runs only after the state has been cleared, so a returning screen shows no stale
                // dialog or spinner.
                navigateBack()
            } catch (t: Throwable) {
                // Thrown errors end the same way as a failed response: the dialog is closed, the
                // flag is cleared and the user stays on the screen.
                SentryCrashReporter.report(t)
                sendNetworkErrorToast()
                updateUiState {
                    it.copy(generalAlertDialog = null, isDeletingOrLeavingFleet = false)
                }
            }
        }
    }

    /**
     * Same dialog setup as onDeleteFleetClicked, but with the leave texts and the leave handlers.
     */
    fun onLeaveFleetClicked() {
        updateUiState {
            it.copy(
                generalAlertDialog = GeneralAlertDialog(
                    titleRes = R.string.leave_fleet,
                    messageRes = R.string.leave_fleet_confirmation,
                    isLoadingSpinnerVisible = currentState.isDeletingOrLeavingFleet,
                    isConfirmButtonEnabled = !currentState.isDeletingOrLeavingFleet,
                    isConfirmButtonVisible = true,
                    onConfirmButtonTapped = ::onLeaveFleetConfirmed,
                    confirmButtonStringRes = R.string.yes,
                    isDismissButtonVisible = true,
                    isDismissButtonEnabled = !currentState.isDeletingOrLeavingFleet,
                    onDismissButtonTapped = ::onLeaveFleetDialogDismissed,
                    dismissButtonStringRes = R.string.no,
                    onDismissRequest = ::onLeaveFleetDialogDismissed,
                    testTag = "manage_fleet_leave_confirmation_dialog",
                ),
            )
        }
    }

    /**
     * Tapping No and dismissing from outside both clear the dialog.
     */
    private fun onLeaveFleetDialogDismissed() {
        updateUiState {
            it.copy(generalAlertDialog = null)
        }
    }

    /**
     * Locks the dialog like onDeleteFleetConfirmed, but success does not navigate back here. The
     * screen exits only through init's null-fleet check.
     */
    private fun onLeaveFleetConfirmed() {
        analyticsRepository.track("fleet_leave_fleet")
        viewModelScope.launch(ApiService.coroutineExceptionHandler) {
            updateUiState {
                it.copy(
                    generalAlertDialog = it.generalAlertDialog?.copy(
                        isConfirmButtonEnabled = false,
                        isDismissButtonEnabled = false,
                        isLoadingSpinnerVisible = true,
                    ),
                    isDeletingOrLeavingFleet = true,
                )
            }
            try {
                val response = fleetRepository.leaveFleet()
                // A failed response closes the dialog and clears the shared flag, leaving the user
                // in the fleet.
                if (!response.isSuccessful) {
                    sendNetworkErrorToast()
                    updateUiState {
                        it.copy(generalAlertDialog = null, isDeletingOrLeavingFleet = false)
                    }
                    return@launch
                }

                updateUiState {
                    it.copy(generalAlertDialog = null, isDeletingOrLeavingFleet = false)
                }
            } catch (t: Throwable) {
                // Thrown errors are reported and then end the same way as a failed response.
                SentryCrashReporter.report(t)
                sendNetworkErrorToast()
                updateUiState {
                    it.copy(generalAlertDialog = null, isDeletingOrLeavingFleet = false)
                }
            }
        }
    }

    /**
     * Ignores modelClass and always builds a ManageFleetViewModel from the repositories'
     * getInstance results, cast to the requested type.
     */
    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ManageFleetViewModel(
                fleetRepository = FleetRepository.getInstance(),
                profileRepository = ProfileRepository.getInstance(),
                subscriptionRepository = SubscriptionRepository.getInstance(),
            ) as T
        }
    }
}
