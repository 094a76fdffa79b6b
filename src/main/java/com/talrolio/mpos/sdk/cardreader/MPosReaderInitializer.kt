/*
 * Bundles the reader's entry point, card command interface, kernels, connector hub, connectors and
 * unpredictable number generator into one ReaderInitializer value. The primary constructor is
 * private, so callers go through the secondary constructor, which takes only the kernels,
 * connectors and generator.
 */
package com.talrolio.mpos.sdk.cardreader

import com.talrolio.mpos.sdk.card.connectors.CardConnector
import com.talrolio.mpos.sdk.card.connectors.ConnectorHub
import com.talrolio.mpos.sdk.card.connectors.ConnectorType
import com.talrolio.mpos.sdk.cardreader.entrypoint.model.KernelType
import com.s.card.CardCommands
import com.sdk.card.CardInterface
import com.sdk.entrypoint.EntryPoint
import com.sdk.entrypoint.EntryPointImpl
import com.sdk.kernel.Kernel
import com.sdk.random.UnpredictableNumberGenerator

data class MPosReaderInitializer private constructor(
    override val entryPoint: EntryPoint,
    override val card: CardInterface,
    override val kernels: Map<KernelType, Kernel>,
    override val connectorHub: ConnectorHub,
    override val connectors: Map<ConnectorType, CardConnector>,
    override val unpredictableNumberGenerator: UnpredictableNumberGenerator
) : ReaderInitializer {

    /**
     * Each call builds its own EntryPointImpl, CardCommands and ConnectorHub, so only the three
     * arguments come from the caller.
     */
    constructor(
        kernels: Map<KernelType, Kernel>,
        connectors: Map<ConnectorType, CardConnector>,
        unpredictableNumberGenerator: UnpredictableNumberGenerator
    ) : this(
        EntryPointImpl(),
        CardCommands(),
        kernels,
        ConnectorHub(),
        connectors,
        unpredictableNumberGenerator
    )
}
