/*
 * Makes a composite ID from a key with the default secondary part.
 */
package com.google.android.libraries.navigation.internal.gl

class PrimaryIdentifier @JvmOverloads constructor(primaryId: Key) :
    CompositeId(primaryId, CompositeId.DEFAULT_SECONDARY_ID)
