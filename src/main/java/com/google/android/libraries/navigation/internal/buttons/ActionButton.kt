/*
 * Adapts a card's dismiss button to DismissButtonViewModel. A click first runs the supplied
 * CardClickListener, then asks the CurvularBinder to rebind this same object, so the view is
 * refreshed after the listener has acted. The content description is not stored; each read
 * recomputes it from the kept Context.
 */
package com.google.android.libraries.navigation.internal.buttons

import android.content.Context
import com.google.android.libraries.navigation.internal.binding.Clickable.ClickResult
import com.google.android.libraries.navigation.internal.binding.CurvularBinder
import com.google.android.libraries.navigation.internal.icons.IconStyle
import com.google.android.libraries.navigation.internal.viewmodels.DismissButtonViewModel
import com.google.android.libraries.navigation.internal.viewmodels.DismissButtonViewModel.CardClickListener
import com.google.android.libraries.navigation.internal.views.ViewBinder

/** A dismiss button view model that notifies its listener and rebinds itself when clicked. */
class ActionButton
internal constructor(
  private val context: Context,
  private val curvularBinder: CurvularBinder,
  override val viewBinder: ViewBinder?,
  contentDescription: Function1<Context, String>,
  private val onClickListener: CardClickListener,
  override val iconStyle: IconStyle?,
) : DismissButtonViewModel {

  // Held under its own name because the overriding contentDescription property below needs it;
  // that getter calls this function again on every read.
  private val contentDescriptionProvider = contentDescription

  override fun onClick(): ClickResult {
    // Runs before the rebind so that any state the listener changes is already in place when the
    // binder reads this object.
    onClickListener.onClick()
    curvularBinder.bind(this)
    // The result is CONSUMED in every case, whatever the listener did.
    return ClickResult.CONSUMED
  }

  override val contentDescription: String
    get() = contentDescriptionProvider(context)
}
