/*
 * Groups five stop colors into one immutable Compose theme value.
 */
package midanix.ridemeter.ui.theme

import androidx.compose.ui.graphics.Color

data class ExtendedColorScheme(
  val stopColor1: Color,
  val stopColor2: Color,
  val stopColor3: Color,
  val stopColor4: Color,
  val stopColor5: Color
)
