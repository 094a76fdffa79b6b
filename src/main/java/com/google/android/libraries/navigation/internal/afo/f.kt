package com.google.android.libraries.navigation.internal.afo

import com.google.android.libraries.navigation.internal.agu.bc

internal class f(private val b: c) {

  companion object {
    @JvmField val a = e()
  }

  @PublishedApi
  internal fun a(): d = b.u() as d

  fun setAnchorPoint(value: b) {
    val builder: bc = b
    // The message is copied before writing if it is not mutable.
    if (!builder.b_2.I()) {
      builder.w()
    }
    val message = builder.b_2 as d
    message.d = value.j
    // Bit 2 marks the anchor point as set; setPosition sets bit 1 for its field.
    message.b = message.b or 2
  }

  fun setPosition(value: h) {
    val builder: bc = b
    // The message is copied before writing if it is not mutable.
    if (!builder.b_2.I()) {
      builder.w()
    }
    val message = builder.b_2 as d
    message.c = value
    message.b = message.b or 1
  }

}
