/*
 * Describes what a reader activation uses, as a sealed choice between two cases. Embedded carries
 * a connection token, connection type, remote POS version and device info. NotEmbedded is a
 * singleton with fixed defaults. Callers can branch on isEmbedded or with an exhaustive when.
 */
package com.stripe.activate

import com.stripe.proto.api.rest.ConnectionType
import com.stripe.proto.model.common.DeviceInfo
import com.stripe.proto.model.common.VersionInfoPb

internal sealed interface ReaderActivationInfo {
  val connectionToken: String
  val connectionType: ConnectionType?
  val remotePosSdkVersionInfo: VersionInfoPb?
  val remotePosSecondarySdkVersionInfo: VersionInfoPb?
  val generateOfflineSessionTokenOnActivate: Boolean
  val shouldActivateWithExpandedLocation: Boolean
  val isEmbedded: Boolean

  val remotePosDeviceInfo: DeviceInfo?

  data class Embedded(
    override val connectionType: ConnectionType?,
    override val generateOfflineSessionTokenOnActivate: Boolean,
    override val shouldActivateWithExpandedLocation: Boolean,
    override val connectionToken: String,
    override val remotePosSdkVersionInfo: VersionInfoPb?,
    override val remotePosSecondarySdkVersionInfo: VersionInfoPb?,
    override val remotePosDeviceInfo: DeviceInfo?,
  ) : ReaderActivationInfo {
    // Declared in the body, so equals, hashCode and copy leave it out.
    override val isEmbedded = true
  }

  data object NotEmbedded : ReaderActivationInfo {
    /**
     * The token is empty and every nullable field is null here.
     */
    override val connectionToken: String = ""
    override val connectionType: ConnectionType? = null
    override val remotePosSdkVersionInfo: VersionInfoPb? = null
    override val remotePosSecondarySdkVersionInfo: VersionInfoPb? = null
    override val generateOfflineSessionTokenOnActivate = false
    /**
     * Unlike the other flag, this is true even when not embedded.
     */
    override val shouldActivateWithExpandedLocation = true
    override val isEmbedded = false
    override val remotePosDeviceInfo: DeviceInfo? = null
  }
}
