/*
 * Exposes CardViewModel.icon as a mutable property reference whose get and set cast the untyped
 * receiver to CardViewModel and access the icon directly.
 */
package com.google.android.libraries.navigation.internal.cardbinding

import com.google.android.libraries.navigation.internal.cards.CardViewModel
import com.google.android.libraries.navigation.internal.values.DrawableViewPropertyValue
import kotlin.jvm.internal.MutablePropertyReference1Impl

/** Property reference to [CardViewModel.icon]. */
private object IconProperty :
  MutablePropertyReference1Impl(
    CardViewModel::class.java,
    "icon",
    "getIcon()Lcom/google/android/libraries/curvular/value/DrawableViewPropertyValue;",
    0,
  ) {
  override fun get(receiver: Any?): DrawableViewPropertyValue? {
    // The cast fails when the receiver is null or not a CardViewModel.
    return (receiver as CardViewModel).icon
  }

  /**
   * Null clears the icon, and a value that is not a DrawableViewPropertyValue fails the cast.
   */
  override fun set(receiver: Any?, value: Any?) {
    (receiver as CardViewModel).icon = value as DrawableViewPropertyValue?
  }
}
