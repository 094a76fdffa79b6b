/*
 * Shows body text in an inner TextView and turns Annotation spans whose value is "link" into
 * clickable, un-underlined spans that report their index to a listener. setText keeps the caller's
 * text in plainText so that theme() can build the links again after it sets linkColor from the
 * Secondary theme color. Layout attributes set the text, hint, gravity, size, line limits,
 * ellipsizing and font during construction, and the text and hint colors come from theme-color
 * properties.
 */
package com.s.gi

import android.content.Context
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import com.sdk.databinding.BodyViewBinding
import com.stripe.cots.R

internal class LinkTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : ThemedView(context, attrs) {

    companion object

    private val binding = BodyViewBinding.inflate(LayoutInflater.from(context), this)
    private val textView: TextView = binding.textView

    /**
     * Keeping the unstyled input here lets theme() call applyText again so that link spans pick up
     * a new linkColor.
     */
    private var plainText: CharSequence? = null
    private var hint: CharSequence? = null

    fun setText(text: CharSequence?) {
        plainText = text
        applyText(text)
    }

    fun setHint(text: CharSequence?) {
        hint = text
        applyHint(text)
    }

    private fun applyText(text: CharSequence?) {
        // SpannableString is checked first so its spans are added to it directly, while a
        // SpannedString cannot be changed and is copied into a SpannableString first. Only spanned
        // text gets LinkMovementMethod, because links cannot be clicked without it, and plain text
        // clears it.
        if (text is SpannableString) {
            textView.text = text.createLinkSpans()
            textView.movementMethod = LinkMovementMethod.getInstance()
        } else if (text is SpannedString) {
            textView.text = SpannableString(text).createLinkSpans()
            textView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            textView.text = text
            textView.movementMethod = null
        }
        textView.requestLayout()
    }

    private fun applyHint(text: CharSequence?) {
        textView.hint = text
    }

    private fun SpannableString.createLinkSpans(): SpannableString {
        // Annotations are read from a SpannedString copy, so the spans added in the loop are not
        // included in the lookup.
        val spannedString = SpannedString.valueOf(this)
        val spans = spannedString.getSpans(0, spannedString.length, Annotation::class.java)?.toList().orEmpty()
            .filter { it.value == "link" }

        // The index is the annotation's position among the filtered "link" annotations, so the
        // first link reports 0 and the second reports 1.
        spans.forEachIndexed { index, annotation ->
            val span = LinkSpan(index, annotation.value)
            setSpan(span, spannedString.getSpanStart(annotation), spannedString.getSpanEnd(annotation), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // linkColor stays null until theme() runs, so links added before theming keep the
            // TextView's normal text color.
            linkColor?.let {
                setSpan(ForegroundColorSpan(it), spannedString.getSpanStart(annotation), spannedString.getSpanEnd(annotation), 0)
            }
        }

        return this
    }

    /**
     * An inner class, so onClick reads whichever listener is current when the click happens,
     * including one set after the text.
     */
    private inner class LinkSpan(private val index: Int, private val url: String): ClickableSpan() {
        override fun onClick(widget: View) {
            linkClickListener.onLinkClicked(index, url)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    fun interface OnLinkClickListener {
        fun onLinkClicked(index: Int, url: String)
    }

    /**
     * Clicks do nothing until setLinkClickListener is called.
     */
    private var linkClickListener = OnLinkClickListener { index, url ->
    }

    fun setLinkClickListener(linkClickListener: OnLinkClickListener) {
        this.linkClickListener = linkClickListener
    }

    @ColorInt
    private var linkColor: Int? = null

    var textColor by R.styleable.StripeBodyView.themeColorProperty(R.styleable.StripeBodyView_textThemeColor, default = ThemeColor.Base7)

    var hintColor by R.styleable.StripeBodyView.themeColorProperty(R.styleable.StripeBodyView_hintThemeColor, default = ThemeColor.Base6)

    init {
        setText(attributes.getString(android.R.attr.text))
        setHint(attributes.getString(android.R.attr.hint))

        val gravity = attributes.getInt(android.R.attr.gravity, -1)
        if(gravity != -1) {
            textView.gravity = gravity
        }

        val size = attributes.getDimensionPixelSize(android.R.attr.textSize, -1)
        if (size != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
        }

        // Auto-sizing sets maxLines from the attribute, or 1 if it is missing.
        if (attributes.getBoolean(R.attr.autoSize, false)) {
            textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            textView.maxLines = attributes.getInt(R.attr.maxLines, 1)
        }

        // An explicit maxLines overrides the value above, so autoSize with maxLines 3 gives 3
        // lines, while autoSize with no maxLines gives 1.
        val maxLines = attributes.getInt(R.attr.maxLines, -1)
        if (maxLines != -1) {
            textView.maxLines = maxLines
        }

        // The boolean attribute only chooses between truncating at the end and not truncating at
        // all.
        textView.ellipsize = if (attributes.getBoolean(R.attr.ellipsize, false)) {
            TextUtils.TruncateAt.END
        } else {
            null
        }

        if (attributes.getBoolean(R.attr.useMediumFont, false)) {
            textView.typeface = resources.getFont(R.font.inter_medium)
        }
    }

    override fun theme(theme: ComponentTheme) {
        theme.invoke(textColor)?.let {
            textView.setTextColor(it)
        }

        theme.invoke(hintColor)?.let {
            textView.setHintTextColor(it)
        }

        // If the theme has no Secondary color, linkColor becomes null and no color spans are
        // added.
        linkColor = theme.invoke(ThemeColor.Secondary)
        // Rebuilding from plainText applies the new link color to the existing links.
        applyText(plainText)
    }
}
