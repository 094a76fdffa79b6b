// A plain stand-in for the Stripe Terminal SDK's entry point (com.stripe:stripeterminal, which no
// registry serves here; its external models are the real, served ones). The Tap to Pay reader is the
// phone's own NFC hardware, which this machine does not have: discovery finds no reader and fails as
// the SDK does on an unsupported device, and reader operations fail for want of a connected reader.
package com.stripe.stripeterminal

import android.content.Context
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TerminalErrorCode
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel

class Terminal private constructor(
    val tokenProvider: ConnectionTokenProvider,
    val listener: TerminalListener,
) {
    private object Done : Cancelable {
        override val isCompleted: Boolean get() = true
        override fun cancel(callback: Callback) = callback.onSuccess()
    }

    fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
        discoveryListener.onUpdateDiscoveredReaders(emptyList())
        callback.onFailure(TerminalException(TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE, "This device has no Tap to Pay reader"))
        return Done
    }

    fun connectReader(reader: Reader, config: ConnectionConfiguration, connectionCallback: ReaderCallback) {
        connectionCallback.onFailure(TerminalException(TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_DEVICE, "This device has no Tap to Pay reader"))
    }

    fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
        callback.onFailure(notConnected())
    }

    fun collectPaymentMethod(intent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        callback.onFailure(notConnected())
        return Done
    }

    fun confirmPaymentIntent(intent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
        callback.onFailure(notConnected())
        return Done
    }

    private fun notConnected() = TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")

    companion object {
        @Volatile
        private var instance: Terminal? = null

        @JvmStatic
        fun isInitialized(): Boolean = instance != null

        @JvmStatic
        fun initTerminal(context: Context, logLevel: LogLevel, tokenProvider: ConnectionTokenProvider, listener: TerminalListener) {
            instance = Terminal(tokenProvider, listener)
        }

        @JvmStatic
        fun getInstance(): Terminal = checkNotNull(instance) { "Terminal is not initialized" }
    }
}
