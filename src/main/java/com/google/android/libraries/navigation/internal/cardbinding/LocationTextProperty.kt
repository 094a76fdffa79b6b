/*
 * Exposes CardViewModel.locationText as a mutable property reference that reads and writes the
 * text directly on the cast receiver.
 */
package com.google.android.libraries.navigation.internal.cardbinding

import com.google.android.libraries.navigation.internal.cards.CardViewModel
import kotlin.jvm.internal.MutablePropertyReference1Impl

/** Property reference to [CardViewModel.locationText]. */
private object LocationTextProperty :
  MutablePropertyReference1Impl(
    CardViewModel::class.java,
    "locationText",
    "getLocationText()Ljava/lang/CharSequence;",
    0,
  ) {
  override fun get(receiver: Any?): CharSequence? {
    // The cast fails when the receiver is null or not a CardViewModel.
    return (receiver as CardViewModel).locationText
  }

  /**
   * A null value is allowed and clears the location text.
   */
  override fun set(receiver: Any?, value: Any?) {
    (receiver as CardViewModel).locationText = value as CharSequence?
  }
}
