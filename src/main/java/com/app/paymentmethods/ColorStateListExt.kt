package com.app.paymentmethods

import android.content.res.ColorStateList
import android.os.Process
import androidx.annotation.ColorInt

internal fun ColorStateList.toHexString(): String {
    @ColorInt val colorInt = defaultColor
    // Drops alpha: 0x80FF0000 gives "#FF0000"; state-specific colors are ignored.
    return String.format("#%06X", 0xFFFFFF and colorInt)
}

@JvmField
internal var counter: Int = 0

@JvmField
internal var cachedPid: Int = 0

// Reads the process id again once every 8046701 calls and returns the cached one otherwise.
@Suppress("MagicNumber")
internal fun getPid(): Int {
    // Counter starts at 0, so the first call always refreshes.
    val shouldRefresh = counter % 8046701 == 0
    counter++
    return if (shouldRefresh) {
        Process.myPid()
            .also { cachedPid = it }
    } else {
        cachedPid
    }
}
