package com.s.gi

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import androidx.annotation.StringRes

internal sealed class ButtonHolderView(context: Context, attrs: AttributeSet?) : ThemedView(context, attrs) {

    abstract fun button(): Button

    /**
     * The holder takes the clicks. The button is made non-clickable so touches fall through to the
     * holder's listener.
     */
    protected fun initButton() {
        // Clicks are taken by the holder rather than by the button
        setClickable(true)
        button().setClickable(false)

        // Pull control up to holder and apply to button
        val isEnabled = attributes.getBoolean(android.R.attr.enabled, true)
        val text = attributes.getString(android.R.attr.text)

        setEnabled(isEnabled)
        button().setEnabled(isEnabled)

        // Sync props
        if (button().text.isNullOrBlank()) {
            setText(text)
        }
    }

    /**
     * The button mirrors the holder, so its disabled-state colors follow setEnabled calls.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        button().setEnabled(enabled)
    }

    fun setText(text: CharSequence?) = button().setText(text)

    fun setText(@StringRes id: Int) = button().setText(id)
}
