/*
 * Draws a vector image as a square icon, 20 dp by default, with no content description for
 * accessibility services.
 */
package net.torrerio.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Icon tinted with [Pal.iconInk] by default; an explicit [tint] overrides it. */
@Composable
fun Ic(icon: ImageVector, size: Dp = 20.dp, tint: Color = Pal.iconInk, modifier: Modifier = Modifier) {
    // ColorFilter.tint blends with SrcIn by default, so every opaque pixel takes the tint colour
    // and the icon's own colours are lost.
    Image(
        painter = rememberVectorPainter(icon),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}
