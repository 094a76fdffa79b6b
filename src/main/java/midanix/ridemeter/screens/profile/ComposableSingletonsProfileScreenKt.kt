/*
 * Defines the composable lambdas for the profile screen: a title and the body shown once a
 * ProfileUiState has loaded. The body builds a LazyListScope content block under remember, keyed
 * on the state. It emits a header, three text fields, a save button and a logout button in that
 * order. Field values, labels and click handlers come from the state. This code only widens the
 * fields, sets their keyboard action keys and adds gaps between rows.
 */
package midanix.ridemeter.screens.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.resolve
import midanix.ridemeter.screens.base.uistate.component.button.ButtonFromState
import midanix.ridemeter.screens.base.uistate.component.textfield.TextFieldFromState

@Suppress("ktlint:standard:function-naming", "ktlint:standard:max-line-length")
internal object ComposableSingletonsProfileScreenKt {
    internal val profileTitle: @Composable () -> Unit =
        {
            Text(stringResource(R.string.profile))
        }

    /**
     * A Spacer has no size of its own, so 8 dp of padding on every side makes a gap 16 dp tall.
     * This lambda adds an extra row of that gap after the business-name field's own spacer, so the
     * buttons sit further below the form.
     */
    private val spacerItem: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.Companion.padding(8.0.dp))
        }

    internal val successContent: @Composable (ProfileUiState) -> Unit =
        { state: ProfileUiState ->
            val content =
                remember(state) {
                    { lazyListScope: LazyListScope ->
                        lazyListScope.item {
                            // ifEmpty only replaces a name of length zero, so a name of only
                            // spaces is kept as is. With an empty name, the resolved email text is
                            // used both as the avatar fallback and as the heading.
                            val name = state.fullNameField.value.ifEmpty { state.emailText.resolve() }
                            // The subtitle puts the trip-count text on the first line and the
                            // email text on the second.
                            ProfileHeader(avatarUrl = state.profileImageUrl, avatarFallback = name, name = name, subtitle = state.numberOfTripsText.resolve() + "\n" + state.emailText.resolve(), onImageClick = state.avatarClickableState)
                        }
                        lazyListScope.item {
                            // The copy overrides only the modifier and keyboard options, so the
                            // field's value and handlers stay as the state holds them.
                            TextFieldFromState(
                                state.fullNameField.copy(
                                    modifier = Modifier.Companion.fillMaxWidth(),
                                    keyboardOptions =
                                        KeyboardOptions(
                                            imeAction = ImeAction.Companion.Next,
                                        ),
                                ),
                            )
                            Spacer(Modifier.Companion.padding(8.0.dp))
                        }
                        lazyListScope.item {
                            TextFieldFromState(
                                state.phoneNumberField.copy(
                                    modifier = Modifier.Companion.fillMaxWidth(),
                                    keyboardOptions =
                                        KeyboardOptions(
                                            imeAction = ImeAction.Companion.Next,
                                        ),
                                ),
                            )
                            Spacer(Modifier.Companion.padding(8.0.dp))
                        }
                        lazyListScope.item {
                            // This is the last field, so its keyboard shows Done instead of Next.
                            // Its label is always the business-name-on-receipts resource, whatever
                            // label the state carries.
                            TextFieldFromState(
                                state.businessNameField.copy(
                                    modifier = Modifier.Companion.fillMaxWidth(),
                                    keyboardOptions =
                                        KeyboardOptions(
                                            imeAction = ImeAction.Companion.Done,
                                        ),
                                    label =
                                        StringWrapper.Companion.fromResource(
                                            R.string.business_name_on_email_receipts,
                                        ),
                                ),
                            )
                            Spacer(Modifier.Companion.padding(8.0.dp))
                        }
                        lazyListScope.item(content = spacerItem)
                        lazyListScope.item {
                            ButtonFromState(
                                state.saveButton,
                                Modifier.Companion.fillMaxWidth(),
                            )
                            // The logout button is the last row and has no spacer after it. The
                            // only gap between the two buttons is this one.
                            Spacer(Modifier.Companion.padding(8.0.dp))
                        }
                        lazyListScope.item {
                            ButtonFromState(
                                state.logoutButton,
                                Modifier.Companion.fillMaxWidth(),
                            )
                        }
                    }
                }
            LazyColumn(
                modifier = Modifier.Companion.fillMaxSize().padding(horizontal = 16.0.dp),
                horizontalAlignment = Alignment.Companion.CenterHorizontally,
                content = content,
            )
        }
}
