/*
 * Shows and edits the signed-in user's profile with Jetpack Compose. The public composable
 * collects the view model's flows into Compose state and passes plain values and callbacks to a
 * private stateless overload, which does all the drawing. That overload picks one of four layouts
 * from the loading, error, refreshing and profile values. Text edits go back to the view model
 * through the setter callbacks, and saving is offered only while the view model says there is
 * something to save. The photo and phone links open a browser view through a forwarding URL that
 * carries a token.
 */
package midanix.ridemeter.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import midanix.ridemeter.R
import midanix.ridemeter.fleet.AvatarCircle
import midanix.ridemeter.models.Profile
import midanix.ridemeter.utils.SharedPreferencesUtils

/**
 * Each collectAsState subscription recomposes this wrapper when its flow emits, and the stateless
 * screen below then redraws with the new values.
 */
@Composable
fun ProfileScreen(viewModel: ProfileViewModel) {
  // The flows collected with an explicit initial value may be plain Flows, so the first frame uses
  // that value. Here it shows the spinner and a busy payment button until the first emission. The
  // calls without an initial value compile only against StateFlow, which already holds a current
  // value.
  val isLoading by viewModel.isLoading.collectAsState(initial = true)
  val isLoadingStripeLink by viewModel.isLoadingStripeLink.collectAsState(initial = true)
  val isRefreshing by viewModel.isRefreshing.collectAsState(initial = false)
  val isError by viewModel.isError.collectAsState()
  val nameInputValue by viewModel.nameInputValue.collectAsState()
  val businessNameInputValue by viewModel.businessNameInputValue.collectAsState()
  val venmoUserName by viewModel.venmoUserName.collectAsState()
  val emailInputValue by viewModel.emailInputValue.collectAsState()
  val user by viewModel.user.collectAsState()
  val numberOfTrips by viewModel.numberOfTrips.collectAsState()
  val shouldShowSaveButton by viewModel.shouldShowSaveButton.collectAsState(initial = false)
  val isSigningOut by viewModel.isSigningOut.collectAsState()
  val areChargesEnabled by viewModel.areChargesEnabled.collectAsState(initial = false)

  // accessToken is a plain property, not a flow, so a change to it alone does not trigger
  // recomposition. It is read again only when other state recomposes this wrapper.
  ProfileScreen(
    accessToken = viewModel.accessToken,
    isLoading = isLoading,
    isLoadingStripeLink = isLoadingStripeLink,
    isError = isError,
    isSigningOut = isSigningOut,
    shouldShowSaveButton = shouldShowSaveButton,
    user = user,
    numberOfTrips = numberOfTrips,
    nameString = nameInputValue,
    businessNameString = businessNameInputValue,
    venmoUserName = venmoUserName,
    chargesEnabled = areChargesEnabled,
    emailString = emailInputValue,
    isRefreshing = isRefreshing,
    onBackPressed = {
      viewModel.onBackPressed()
    },
    logOut = {
      viewModel.logOut()
    },
    save = {
      viewModel.save()
    },
    refresh = {
      viewModel.refresh()
    },
    setName = { name ->
      viewModel.setName(name)
    },
    setEmail = { email ->
      viewModel.setEmail(email)
    },
    setBusinessName = { businessName ->
      viewModel.setBusinessName(businessName)
    },
    setVenmoUserName = { venmoUserName ->
      viewModel.setVenmoUserName(venmoUserName)
    },
    onStripeAccountLinkClicked = {
      viewModel.stripeAccountLinkClick()
    }
  )
}

/**
 * The opt-ins cover the experimental Material 3 TopAppBar and the Material pullRefresh API used
 * below.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterialApi::class)
@Composable
private fun ProfileScreen(
  accessToken: String,
  isLoading: Boolean,
  isLoadingStripeLink: Boolean,
  isError: Boolean,
  isSigningOut: Boolean,
  shouldShowSaveButton: Boolean,
  user: Profile?,
  numberOfTrips: Int,
  nameString: String,
  businessNameString: String,
  venmoUserName: String,
  chargesEnabled: Boolean,
  emailString: String,
  isRefreshing: Boolean,
  onBackPressed: () -> Unit,
  logOut: () -> Unit,
  save: () -> Unit,
  refresh: () -> Unit,
  setName: (String) -> Unit,
  setEmail: (String) -> Unit,
  setBusinessName: (String) -> Unit,
  setVenmoUserName: (String) -> Unit,
  onStripeAccountLinkClicked: () -> Unit,
) {
  // The pull gesture calls refresh, while the spinning indicator follows isRefreshing alone. It
  // stops spinning only after the view model flips that flag back to false.
  val pullRefreshState = rememberPullRefreshState(isRefreshing, refresh)
  Scaffold(
    topBar = {
      TopAppBar(title = {
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.profile))
      }, navigationIcon = {
        IconButton(onClick = {
          onBackPressed()
        }) {
          Icon(Icons.AutoMirrored.Filled.ArrowBack, "backIcon")
        }
      }, actions = {
        if (shouldShowSaveButton) {
          // The save action exists in the bar only while shouldShowSaveButton is true, so there is
          // no disabled state to manage.
          IconButton(onClick = {
            save()
          }) {
            Icon(Icons.Default.CheckCircle, "back")
          }
        }
      })
    }) { internalPadding ->
    Box(
      modifier = Modifier
        .padding(
          start = 16.dp,
          top = internalPadding.calculateTopPadding(),
          end = 16.dp,
          bottom = internalPadding.calculateBottomPadding()
        )
        .pullRefresh(pullRefreshState),
      contentAlignment = Alignment.TopStart
    ) {
      // pullRefresh listens for nested scroll events, so this scrollable column is what lets a
      // downward pull reach the Box's pull-refresh state.
      Column(
        modifier = Modifier
          .verticalScroll(rememberScrollState())
          .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // The branches are checked in order and the first match wins. For example, isLoading true
        // with isRefreshing false shows only the spinner even when a profile is cached. With both
        // true and a profile present, the full form stays visible under the pull indicator.
        if (isLoading && !isRefreshing) {
          // The spinner repeats the scaffold's top and bottom insets as its own padding, so it
          // sits lower than the form content would.
          CircularProgressIndicator(
            modifier = Modifier
              .padding(
                start = 16.dp,
                top = internalPadding.calculateTopPadding(),
                end = 16.dp,
                bottom = internalPadding.calculateBottomPadding()
              )
              .size(64.dp)
          )
        } else if (isError && user == null && !isRefreshing) {
          // An error with no profile to show offers a tappable retry icon, and the sign-out button
          // stays available. The icon's content description is empty.
          Icon(Icons.Default.Refresh, "", modifier = Modifier
            .size(32.dp)
            .clickable { refresh() })
          // Sign-out is kept in this branch so the user can still leave an account whose profile
          // fails to load.
          SignOutButton(isSigningOut, logOut)
        } else if (user == null && isRefreshing) {
          // Refreshing without a profile yet: only the pull-refresh indicator is shown.
        } else {
          // The context is read here in composable scope because the click lambdas below run
          // outside composition and cannot read LocalContext.
          val context = LocalContext.current
          // This branch is also reached with a null user, for example when nothing is loading,
          // there is no error and no refresh is running. That is why every profile read uses a
          // safe call: the avatar then gets an empty name, and the phone field shows an empty
          // string. The name falls back from full_name to email to empty. The online dot is shown
          // whenever driver_realtime_status is non-null, whatever its value.
          AvatarCircle(
            name = user?.full_name ?: user?.email ?: "",
            profileImageUrl = user?.profile_photo_url,
            isOnline = user?.driver_realtime_status != null,
            modifier = Modifier
              .size(80.dp)
          )
          // appendQueryParameter encodes each value, so the token can be appended as is. The built
          // string is parsed again into a Uri for an ACTION_VIEW intent, which the system routes
          // to whatever app handles the link.
          TextButton(onClick = {
            val profilePhotoUri =
              Uri.parse("https://www.app-host.example/forward_authentication").buildUpon()
                .appendQueryParameter("token", accessToken)
                .appendQueryParameter("refresh_token", "refresh_token")
                .appendQueryParameter("redirect", "/account/profile_photo")
                .build().toString()
            val urlIntent = Intent(
              Intent.ACTION_VIEW,
              Uri.parse(profilePhotoUri)
            )
            ContextCompat.startActivity(context, urlIntent, null)
          }) {
            Text(text = stringResource(id = R.string.change_profile_picture))
          }
          Spacer(modifier = Modifier.padding(2.dp))
          // The trips_quantity resource is a format string, and numberOfTrips fills its
          // placeholder.
          Text(
            stringResource(
              id = R.string.trips_quantity,
              numberOfTrips
            )
          )
          Spacer(modifier = Modifier.padding(4.dp))
          // The email is shown as plain text, so it cannot be edited on this screen.
          Text(text = emailString)
          Spacer(modifier = Modifier.padding(8.dp))
          TextField(value = nameString,
            onValueChange = {
              setName(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = stringResource(id = R.string.user_name_label)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
          )
          Spacer(modifier = Modifier.padding(8.dp))
          // The phone is changed on the web; the disabled field only forwards clicks.
          TextField(value = user?.phone ?: "",
            onValueChange = {
            },
            modifier = Modifier
              .fillMaxWidth()
              .clickable {
                // This link takes its token from SharedPreferencesUtils when clicked, not from the
                // accessToken parameter used for the photo link.
                val changePhone = Uri
                  .parse("https://www.app-host.example/forward_authentication")
                  .buildUpon()
                  .appendQueryParameter("token", SharedPreferencesUtils.getToken(context))
                  .appendQueryParameter("refresh_token", "refresh_token")
                  .appendQueryParameter("redirect", "/verify_otp/phone/change")
                  .build().toString()
                val urlIntent = Intent(
                  Intent.ACTION_VIEW,
                  Uri.parse(changePhone)
                )
                // A disabled TextField ignores input, but the clickable modifier on it still
                // receives taps, which is how this launch is reached.
                ContextCompat.startActivity(context, urlIntent, null)
              },
            enabled = false,
            label = {
              Text(text = stringResource(id = R.string.phone))
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
          )
          Spacer(modifier = Modifier.padding(8.dp))
          TextField(value = businessNameString,
            onValueChange = { hmm ->
              setBusinessName(hmm)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = stringResource(id = R.string.business_name_label)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
          )
          Text(
            stringResource(
              id = R.string.business_name_on_email_receipts
            ),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start
          )
          Spacer(modifier = Modifier.padding(8.dp))
          // The Done action marks this as the last editable field, after the Next actions on the
          // fields above it.
          TextField(value = venmoUserName,
            onValueChange = { hmm ->
              setVenmoUserName(hmm)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = stringResource(id = R.string.venmo_user_name_label)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
          )
          Text(
            stringResource(
              id = R.string.venmo_user_name_used_to_receive_payments
            ),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Start
          )

          Spacer(modifier = Modifier.padding(8.dp))

          // The charges flag picks the button. The manage button is disabled while the link is
          // loading. The link button inside BadgedBox has no enabled argument, so it remains
          // clickable while its spinner shows.
          if (chargesEnabled) {
            Button(
              onClick = { onStripeAccountLinkClicked() },
              modifier = Modifier.fillMaxWidth(),
              enabled = !isLoadingStripeLink
            ) {
              if (isLoadingStripeLink) {
                // The small spinner uses the surface color so it stands out against the button's
                // filled background.
                CircularProgressIndicator(
                  modifier = Modifier.size(16.dp),
                  color = MaterialTheme.colorScheme.surface
                )
              } else {
                Text(stringResource(R.string.manage_stripe_link))
              }
            }
          } else {
            // BadgedBox draws the blue icon as a badge over the button's corner, and only while
            // charges are not yet enabled.
            BadgedBox(
              badge = {
                Icon(
                  painter = painterResource(id = R.drawable.ic_stripe_s_blue_filled),
                  contentDescription = null,
                  modifier = Modifier.size(32.dp)
                )
              }
            ) {
              Button(
                onClick = { onStripeAccountLinkClicked() },
                modifier = Modifier.fillMaxWidth(),
              ) {
                if (isLoadingStripeLink) {
                  CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.surface
                  )
                } else {
                  Text(stringResource(R.string.link_to_stripe_account))
                }
              }
            }
          }
          // The caption under the payment button follows the same flag, giving enabled-status text
          // or a prompt to link an account.
          Text(
            text = stringResource(
              id = if (chargesEnabled) R.string.stripe_payments_enabled
              else R.string.fastest_payments
            ),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
          )

          SignOutButton(isSigningOut, logOut)
        }
      }
      // The indicator comes after the Column inside the Box, so it draws on top of the content,
      // pinned to the top center.
      PullRefreshIndicator(isRefreshing, pullRefreshState, Modifier.align(Alignment.TopCenter))
    }
  }
}

/**
 * Shows a spinner while signing out and a text button otherwise. Both the error branch and the end
 * of the full form use it.
 */
@Composable
private fun SignOutButton(isSigningOut: Boolean, logOut: () -> Unit) {
  if (isSigningOut) {
    CircularProgressIndicator(
      modifier = Modifier
        .size(32.dp)
        .padding(top = 8.dp, bottom = 8.dp)
    )
    // The Spacer's 30 dp padding on every side makes a 60 dp square below the spinner.
    Spacer(modifier = Modifier.padding(30.dp))
  } else {
    TextButton(modifier = Modifier.padding(top = 8.dp), onClick = { logOut() }) {
      Text(stringResource(id = R.string.sign_out))
    }
  }
}
