/*
 * Pairs the supported container ids with a PDOL update, as data shared by the steps.
 */
package com.s.dh

import com.talrolio.mpos.sdk.data.external.readdatarecord.PdolUpdate

data class ReadDataStorageData(
    val supportedContainerIds: SupportedContainerIds,
    val pdolUpdate: PdolUpdate
)
