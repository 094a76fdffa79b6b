/*
 * Stores the purchase token under the linked-subscription key of preferences being edited,
 * replacing any earlier token.
 */
package midanix.ridemeter.preferences

import androidx.datastore.preferences.core.MutablePreferences
import midanix.ridemeter.preferences.DataStoreRepository.Companion.PreferencesKeys

internal fun MutablePreferences.applySubscriptionLinked(purchaseToken: String) {
  this[PreferencesKeys.LINKED_SUBSCRIPTION_TOKEN] = purchaseToken
}
