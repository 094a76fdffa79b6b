package midanix.ridemeter.common.composable

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hail
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import midanix.ridemeter.R

/**
 * Map marker for a dispatch pickup: the map pin with a Hail glyph on it. The pin is black on a
 * light theme and white on a dark one; the glyph takes the inverse colour so it stays visible.
 */
@Composable
fun IncomingDispatchMarkerIcon(isDarkTheme: Boolean = isSystemInDarkTheme()) {
    val pinColor = if (isDarkTheme) Color.White else Color.Black
    Box(contentAlignment = Alignment.TopCenter) {
        Image(
            painter = painterResource(id = R.drawable.g_map_pin),
            contentDescription = "pin",
            modifier = Modifier.shadow(elevation = 8.dp),
            colorFilter = ColorFilter.tint(color = pinColor),
        )
        Icon(
            imageVector = Icons.Outlined.Hail,
            contentDescription = null,
            modifier = Modifier
                .size(42.dp)
                .padding(9.dp)
                .background(color = pinColor, shape = RoundedCornerShape(percent = 50)),
            tint = if (isDarkTheme) Color.Black else Color.White,
        )
    }
}
