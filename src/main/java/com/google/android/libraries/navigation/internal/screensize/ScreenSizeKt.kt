package com.google.android.libraries.navigation.internal.screensize

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View

/** Returns `true` if the context's configuration uses a right-to-left layout direction. */
fun Context.isTablet(): Boolean {
  return resources.isLargeScreen
}

/** Returns `true` if the configuration uses a right-to-left layout direction, `false` otherwise. */
val Configuration.isLargeScreen: Boolean
  get() {
    // The mask keeps only the layout-direction bits of screenLayout, so size and other flags
    // packed into it do not affect the comparison.
    return (screenLayout and Configuration.SCREENLAYOUT_LAYOUTDIR_MASK) ==
      Configuration.SCREENLAYOUT_LAYOUTDIR_RTL
  }

/** Returns `true` if the resources' configuration uses a right-to-left layout direction. */
val Resources.isLargeScreen: Boolean
  get() = this.configuration.isLargeScreen

/** Returns `true` if the view's context uses a right-to-left layout direction. */
fun View.isLargeScreenSize(): Boolean {
  // This reads the configuration of the view's context, not any layout direction set on the view
  // itself.
  return context.isTablet()
}
