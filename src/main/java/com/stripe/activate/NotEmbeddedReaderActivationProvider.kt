/*
 * Provider that ignores the connection configuration and always returns the NotEmbedded activation
 * info.
 */
package com.stripe.activate

import com.stripe.stripeterminal.external.models.ConnectionConfiguration

internal data object NotEmbeddedReaderActivationProvider : ReaderActivationInfoProvider {

    override fun getInfo(connectionConfiguration: ConnectionConfiguration): ReaderActivationInfo =
            ReaderActivationInfo.NotEmbedded
}
