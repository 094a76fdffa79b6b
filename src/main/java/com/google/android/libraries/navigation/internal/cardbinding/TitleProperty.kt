/*
 * Exposes CardViewModel.title as a mutable property reference with direct get and set on the cast
 * receiver.
 */
package com.google.android.libraries.navigation.internal.cardbinding

import com.google.android.libraries.navigation.internal.cards.CardViewModel
import kotlin.jvm.internal.MutablePropertyReference1Impl

/** Property reference to [CardViewModel.title]. */
private object TitleProperty :
  MutablePropertyReference1Impl(
    CardViewModel::class.java,
    "title",
    "getTitle()Ljava/lang/CharSequence;",
    0,
  ) {
  override fun get(receiver: Any?): CharSequence {
    // The title is non-null, so this never returns null.
    return (receiver as CardViewModel).title
  }

  /**
   * Setting null fails, because the value is cast to a non-null CharSequence.
   */
  override fun set(receiver: Any?, value: Any?) {
    (receiver as CardViewModel).title = value as CharSequence
  }
}
