/*
 * Wraps a single nullable token string so it can travel in Android Parcels and be serialized with
 * kotlinx.serialization.
 */
package midanix.ridemeter.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class FCMToken(
    val fcm_token: String?
): Parcelable
