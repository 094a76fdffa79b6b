package midanix.ridemeter.screens.base.uistate.component.qrcode

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import midanix.ridemeter.common.util.generateQRCode
import midanix.ridemeter.screens.base.uistate.StringWrapper
import midanix.ridemeter.screens.base.uistate.component.ComponentUiState

/**
 * QR code generation UI state.
 *
 * @param url The URL or text content to encode in the QR code. Can be empty initially
 *   if a urlProvider is used to fetch the URL asynchronously.
 * @param urlProvider Optional suspend function to asynchronously retrieve the URL/content.
 *   The QR code will be generated once this function completes.
 * @param size The size of the QR code image (width and height).
 * @param isDarkTheme Controls QR code color scheme. If null, automatically follows
 *   system theme (light/dark mode). If explicitly set, overrides system setting.
 */
class QrCodeState(
    override val testTag: String,
    private val url: String,
    private val urlProvider: (suspend () -> String)? = null,
    val size: Dp = 180.dp,
    private val isDarkTheme: Boolean? = null,
    override val isVisible: Boolean = true,
    override val onClick: (() -> Unit)? = null,
    override val onClickWithContext: ((context: Context) -> Unit)? = null,
    val contentDescription: StringWrapper? = null,
) : ComponentUiState {

    /**
     * Must be called during composition: it reads density and theme and launches the URL fetch.
     */
    @Composable
    fun generateBitmap(): Bitmap? {
        val density = LocalDensity.current
        val darkTheme = isDarkTheme ?: isSystemInDarkTheme()
        
        // Mutable state to hold the URL that will be used for QR generation
        // Initialized with the provided url, may be updated by urlProvider if one exists
        val finalUrl = remember(url) { mutableStateOf(url) }
        
        // If a URL provider exists, fetch the URL asynchronously on first composition
        // The QR code will be regenerated once the URL is retrieved
        if (urlProvider != null) {
            // Keyed on url, so the fetch runs again only when url changes while this call stays
            // in composition; a different urlProvider passed later is not fetched.
            LaunchedEffect(url) {
                try {
                    finalUrl.value = urlProvider()
                } catch (e: Exception) {
                    // URL provider failed - keep the original URL or empty string
                }
            }
        }
        
        // Return null if URL is empty (not yet loaded or no URL provided)
        if (finalUrl.value.isEmpty()) return null
        
        // Convert the QR code size from Dp to pixels for generation
        val sizePx = with(density) { size.toPx() }
        
        // Width and height are equal, and the fractional pixel is truncated, e.g. 180.dp at
        // density 2.625 is 472.5, which gives 472 px.
        return generateQRCode(finalUrl.value, sizePx.toInt(), sizePx.toInt(), darkTheme)
    }

    @Suppress("CyclomaticComplexMethod")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QrCodeState) return false

        // All nine constructor properties take part, private ones included.
        if (testTag != other.testTag) return false
        if (url != other.url) return false
        // Function values compare by reference, so states built with fresh lambdas on each
        // recomposition are never equal.
        if (urlProvider != other.urlProvider) return false
        if (size != other.size) return false
        if (isDarkTheme != other.isDarkTheme) return false
        if (isVisible != other.isVisible) return false
        if (onClick != other.onClick) return false
        if (onClickWithContext != other.onClickWithContext) return false
        if (contentDescription != other.contentDescription) return false

        return true
    }

    /**
     * Must cover the same fields as equals; absent values contribute 0, so equal states hash
     * equally.
     */
    override fun hashCode(): Int {
        var result = testTag.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + (urlProvider?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + (isDarkTheme?.hashCode() ?: 0)
        result = 31 * result + isVisible.hashCode()
        result = 31 * result + (onClick?.hashCode() ?: 0)
        result = 31 * result + (onClickWithContext?.hashCode() ?: 0)
        result = 31 * result + (contentDescription?.hashCode() ?: 0)
        return result
    }

    /**
     * The output includes the url and the identities of the lambdas.
     */
    override fun toString(): String =
        "QrCodeState(testTag=$testTag, url=$url, urlProvider=$urlProvider, size=$size, isDarkTheme=$isDarkTheme, isVisible=$isVisible, onClick=$onClick, onClickWithContext=$onClickWithContext, contentDescription=$contentDescription)"
}
