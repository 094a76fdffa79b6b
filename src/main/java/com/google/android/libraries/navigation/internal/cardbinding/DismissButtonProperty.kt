/*
 * Exposes CardViewModel.dismissButton as a mutable property reference. Its get and set cast the
 * untyped receiver to CardViewModel and read or write the property directly, without reflection.
 */
package com.google.android.libraries.navigation.internal.cardbinding

import com.google.android.libraries.navigation.internal.cards.CardViewModel
import com.google.android.libraries.navigation.internal.viewmodels.DismissButtonViewModel
import kotlin.jvm.internal.MutablePropertyReference1Impl

/** Property reference to [CardViewModel.dismissButton]. */
private object DismissButtonProperty :
  MutablePropertyReference1Impl(
    CardViewModel::class.java,
    "dismissButton",
    "getDismissButton()Lcom/google/android/libraries/geo/navcore/ui/ugc/shared/viewmodels/DismissButtonViewModel;",
    0,
  ) {
  override fun get(receiver: Any?): DismissButtonViewModel? {
    // The cast fails with an exception when the receiver is not a CardViewModel or is null.
    return (receiver as CardViewModel).dismissButton
  }

  /**
   * A null value is accepted and clears the button; a value of any other type fails the cast.
   */
  override fun set(receiver: Any?, value: Any?) {
    (receiver as CardViewModel).dismissButton = value as DismissButtonViewModel?
  }
}
