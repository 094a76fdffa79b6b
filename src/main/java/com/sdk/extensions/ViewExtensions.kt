/*
 * Contains small view helpers for showing or hiding a clickable ThemedView, requesting
 * accessibility focus on a view, and turning a drawable resource into an Icon.
 */
package com.sdk.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Icon
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.s.gi.ThemedView

internal fun ThemedView.setClickAction(visible: Boolean, action: () -> Unit) {
    // Visibility and the click listener change together, so a hidden view (GONE, which takes no
    // layout space) is left with no listener.
    if (visible) {
        visibility = View.VISIBLE
        setOnClickListener {
            action()
        }
    } else {
        visibility = View.GONE
        setOnClickListener(null)
    }
}

@SuppressLint("AccessibilityFocus")
internal fun View.performAccessibilityFocus() {
    // Triggers accessibility focus on the view.
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
}

/**
 * Returns null when the drawable cannot be loaded, and otherwise draws it into a bitmap at its
 * intrinsic width and height.
 */
internal fun Context.createIcon(@DrawableRes id: Int): Icon? {
    val drawable = ContextCompat.getDrawable(this, id) ?: return null
    val bitmap = drawable.toBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight)

    return Icon.createWithBitmap(bitmap)
}
