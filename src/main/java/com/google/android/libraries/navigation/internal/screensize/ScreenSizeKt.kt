package com.google.android.libraries.navigation.internal.screensize

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View

/** Returns `true` if the context's configuration has a large or extra-large screen size. */
fun Context.isTablet(): Boolean {
  return resources.isLargeScreen
}

/** Returns `true` if the configuration has a large or extra-large screen size, `false` otherwise. */
val Configuration.isLargeScreen: Boolean
  get() {
    // The mask keeps only the size bits of screenLayout, so layout direction and other flags
    // packed into it do not affect the comparison.
    return (screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
      Configuration.SCREENLAYOUT_SIZE_LARGE
  }

/** Returns `true` if the resources' configuration has a large or extra-large screen size. */
val Resources.isLargeScreen: Boolean
  get() = this.configuration.isLargeScreen

/** Returns `true` if the view's context has a large or extra-large screen size. */
fun View.isLargeScreenSize(): Boolean {
  // This reads the screen size from the configuration of the view's context.
  return context.isTablet()
}
