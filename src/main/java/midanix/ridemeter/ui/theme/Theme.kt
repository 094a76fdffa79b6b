/*
 * Builds the app's light and dark theming: a Material color scheme that sets only the primary
 * color, plus five stop colors handed down through LocalExtendedColors. AppTheme chooses both from
 * one darkTheme flag, which defaults to the system setting, so the Material colors and the stop
 * colors always switch together.
 */
package midanix.ridemeter.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// The same five stop colors StopColorUtils.getStopColorNonComposable uses outside a composition.
private val LightExtendedColors = ExtendedColorScheme(
  stopColor1 = Color(0xFF1976D2),
  stopColor2 = Color(0xFFD2691E),
  stopColor3 = Color(0xFF9B59B6),
  stopColor4 = Color(0xFFE74C3C),
  stopColor5 = Color(0xFF16A085),
)

/**
 * The dark-mode set of the same five stop colors, picked by AppTheme when darkTheme is true.
 */
private val DarkExtendedColors = ExtendedColorScheme(
  stopColor1 = Color(0xFF64B5F6),
  stopColor2 = Color(0xFFFF8C42),
  stopColor3 = Color(0xFFBB86FC),
  stopColor4 = Color(0xFFFF6B6B),
  stopColor5 = Color(0xFF4ECDC4),
)

/**
 * The default is the light set, so a read outside AppTheme still gets colors. Being static, a
 * change in the provided value recomposes the whole content below the provider, not only its
 * readers.
 */
val LocalExtendedColors = staticCompositionLocalOf { LightExtendedColors }

// Brand color of res/values/colors.xml (brand_primary)
private val LightColors = lightColorScheme(primary = Color(0xFF00695C))
private val DarkColors = darkColorScheme(primary = Color(0xFF4DB6AC))

@Composable
fun AppTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  // The provider wraps MaterialTheme, so content sees both the stop colors and the Material
  // scheme.
  CompositionLocalProvider(
    LocalExtendedColors provides if (darkTheme) DarkExtendedColors else LightExtendedColors,
  ) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
  }
}
