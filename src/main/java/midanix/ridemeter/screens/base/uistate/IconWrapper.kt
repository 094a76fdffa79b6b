package midanix.ridemeter.screens.base.uistate

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

/** Icon data container. */
sealed class IconWrapper {
  /** Represents an icon from Android drawable resources using R.drawable.* */
  data class Resource(@DrawableRes val iconRes: Int) : IconWrapper()

  /** Represents an ImageVector icon. */
  data class Vector(val icon: ImageVector) : IconWrapper()

  /**
   * The factories return the concrete subtype rather than IconWrapper, so callers keep access to
   * iconRes or icon without a cast.
   */
  companion object {
    /** Creates an IconWrapper with a resource icon. */
    fun fromResource(@DrawableRes iconRes: Int): Resource = Resource(iconRes)

    /** Creates an IconWrapper with a vector icon. */
    fun fromVector(icon: ImageVector): Vector = Vector(icon)
  }
}
