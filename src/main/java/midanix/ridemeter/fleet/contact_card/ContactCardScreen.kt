/*
 * Shows a contact card for one fleet member: a header with the name, online or offline status and
 * avatar, an address row when a realtime status exists, and a centred row of dispatch, call and
 * message chips. The address comes from reverse-geocoding the status coordinates inside a
 * LaunchedEffect, and the result is written into remembered state so the row appears on a later
 * recomposition. The call and message chips hand the phone number to onPhoneClicked and
 * onSmsClicked. When the number is null, these show a toast and open a share sheet with
 * instructions instead of the dialer or SMS app. The Geocoder extension at the end hides the API
 * 33 split and reports either the first address or null through a callback.
 */
package midanix.ridemeter.fleet.contact_card

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.fleet.AvatarCircle
import midanix.ridemeter.models.Profile
import midanix.ridemeter.utils.DateUtil
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the card from the given Profile. The only outward event is onDispatchClicked, while
 * calls and messages start activities directly through the local Context.
 */
@Composable
fun ContactCardScreen(
    user: Profile,
    onDispatchClicked: () -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    // Every online or offline decision below depends only on whether driver_realtime_status is
    // non-null, not on the timestamp or the coordinates.
    val driverStatus: ApiService.DriverRealtimeStatus? = user.driver_realtime_status
    val lastLocationTime = user.driver_realtime_status?.location_update_timestamp_ms
    val isUserOnline = user.driver_realtime_status != null
    // Starts as null, so the location row stays hidden until a lookup succeeds. remember keeps the
    // value across recompositions.
    val addressString = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ListItem(
            headlineContent = {
                Text(
                    text = user.full_name ?: user.email ?: "",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            },
            supportingContent = {
                if (user.driver_realtime_status != null) {
                    Text(
                        text = stringResource(id = R.string.online),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                } else {
                    Text(
                        text = stringResource(id = R.string.offline),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            },
            leadingContent = {
                val nameOrEmail = if (user.full_name.isNullOrEmpty()) user.email else user.full_name
                AvatarCircle(
                    name = nameOrEmail,
                    profileImageUrl = user.profile_photo_url,
                    isOnline = user.driver_realtime_status != null,
                )
            }
        )

        // The geocoding effect and the address row exist only while a realtime status is present.
        // When it becomes null, both leave the composition.
        driverStatus?.let {

            // Keyed on the status object, so a new status cancels any running lookup and starts
            // another. An equal status keeps the current one.
            LaunchedEffect(it) {
                // Off the main thread, as below API 33 the lookup blocks on the network.
                withContext(Dispatchers.IO) {
                    Geocoder(context, Locale.getDefault()).getAddress(it.latitude, it.longitude) { address ->
                        if (address != null) {
                            // Joins every address line with ", ". Lines "1 Main St" and
                            // "Springfield" give "1 Main St, Springfield". When the address has no
                            // lines, the max index is -1, the range is empty and the value becomes
                            // "".
                            addressString.value = (0..address.getMaxAddressLineIndex()).map {
                                address.getAddressLine(it)
                            }.joinToString(", ")
                        }
                    }
                }
            }

            // A failed or empty lookup never writes the state, so no row is shown rather than a
            // placeholder.
            addressString.value?.let {
                ListItem(
                    headlineContent = {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    supportingContent = {
                        Text(
                            text = DateUtil.getLocationTimeStatus(lastLocationTime, isUserOnline),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    leadingContent = {
                        Icon(
                            Icons.Outlined.LocationOn,
                            contentDescription = "Location",
                        )
                    }
                )

            }
        }

        // Used only to dim the call and message chips. Their click handlers still run without a
        // phone and branch on null themselves.
        val hasPhone = !user.phone.isNullOrEmpty()
        Row(
            modifier = Modifier.padding(top=4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment= Alignment.Top,
        ) {
            val bottomMenuButtonModifier = Modifier
            // This weighted spacer and the one at the end of the row take equal shares of the free
            // width, which centres the chips.
            Spacer(Modifier.weight(1f))
            AssistChip(
                onClick = { onDispatchClicked() },
                label = {
                    Text(
                        text = stringResource(R.string.dispatch_help),
                        style=MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                    )
                },
                leadingIcon = {
                    Icon(Icons.Filled.Info, contentDescription = null, )
                },
            )
            // The 4dp padding on each side gives an 8dp gap between chips.
            Spacer(Modifier.padding(4.dp))

            AssistChip(
                onClick = { onPhoneClicked(context, user.phone) },
                label = {
                    Text(
                        text = stringResource(R.string.call_button),
                        style=MaterialTheme.typography.labelLarge,
                    )
                },
                modifier = bottomMenuButtonModifier.then(if (hasPhone) Modifier else Modifier.alpha(0.5f)),
                leadingIcon = {
                    Icon(Icons.Default.Phone, null, modifier = Modifier)
                },
            )

            Spacer(Modifier.padding(4.dp))
            AssistChip(
                onClick = { onSmsClicked(context, user.phone) },
                label = {
                    Text(
                        text = stringResource(R.string.message_button),
                        style=MaterialTheme.typography.labelLarge
                    )
                },
                modifier = bottomMenuButtonModifier.then(if (hasPhone) Modifier else Modifier.alpha(0.5f)),
                leadingIcon = {
                    Icon(Icons.Default.MailOutline,
                        null,
                        modifier = Modifier,
                    )
                },
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * With a null phone, it shows a toast and opens a plain-text share so the instructions can be sent
 * through any app. Otherwise it opens the dialer.
 */
fun onPhoneClicked(context: Context, phone: String?) {
    if (phone == null) {
        val toast = Toast.makeText(context,
            "Please share these instructions with your driver on how to verify their phone number",
            Toast.LENGTH_LONG)
        toast.show()
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "I want to call you through Meter App. Please verify your phone number at https://www.fleetapp.example/en/verify_otp/phone/change")
        }
        // ACTION_SEND with type text/plain lets the user choose the app that forwards the
        // instructions.
        ContextCompat.startActivity(context, intent, null)
    } else {
        // ACTION_DIAL only pre-fills the number in the dialer and needs no call permission. The
        // user still has to press call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phone")
        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            // No dialer app, e.g. on many tablets: nothing opens
        }
    }
}

/**
 * Same null handling as onPhoneClicked, but a known number opens a messaging app instead of the
 * dialer.
 */
fun onSmsClicked(context: Context, phone: String?) {
    if (phone == null) {
        val toast = Toast.makeText(context,
            "Please share these instructions with your driver on how to verify their phone number",
            Toast.LENGTH_LONG)
        toast.show()
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "I want to call you through Meter App. Please verify your phone number at https://www.fleetapp.example/en/verify_otp/phone/change")
        }
        ContextCompat.startActivity(context, intent, null)
    } else {
        // ACTION_SENDTO with an smsto: URI limits the choice to apps that handle SMS for that
        // number.
        val intent = Intent(Intent.ACTION_SENDTO)
        val sendTo = "smsto:$phone"
        intent.data = Uri.parse(sendTo)
        try {
            ContextCompat.startActivity(context, intent, null)
        } catch (e: ActivityNotFoundException) {
            // No messaging app, e.g. on many tablets: nothing opens
        }
    }
}

/**
 * Requests at most one result and always answers through the callback form, so callers use a
 * single shape on every API level.
 */
fun Geocoder.getAddress(latitude: Double, longitude: Double, address: (Address?)->Unit) {
    // Below API 33 only the blocking call exists. It runs on the caller's thread, which is why the
    // screen calls it from Dispatchers.IO.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        //Run in same thread
        try {
            val addressList: List<Address>? = getFromLocation(latitude, longitude, 1)
            // A null or empty list is reported as null, so the caller cannot tell "no match" apart
            // from "no data".
            address(if (addressList.isNullOrEmpty()) null else addressList[0])
        } catch (e: Exception) {
            // Any exception, such as a network or service failure, is also turned into null
            // instead of reaching the coroutine.
            address(null)
        }
    } else {
        //Get the callback
        getFromLocation(latitude, longitude, 1) { address(it.firstOrNull()) }
    }
}
