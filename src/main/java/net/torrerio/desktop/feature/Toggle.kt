/*
 * Draws a labelled toggle: a fixed-width column stacks a round icon button over a one-line
 * caption, and the on and enabled flags choose their colours.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T

// ---- Reusable call pieces --------------------------------------------

// Round icon button with a one-line label beneath it; the button is filled while "on".
@Composable
internal fun Toggle(icon: ImageVector, label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The 76dp column is 16dp wider than the 60dp button, leaving 8dp each side, and centring
    // lines the caption up under the button.
    Column(Modifier.width(76.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Button colours follow only on: off uses rail fill, icon ink and an outline, while on
        // uses ink fill, white tint and no border.
        IconBtn(icon = icon, onClick = onClick, size = 60.dp, iconSize = 24.dp,
            bg = if (on) Pal.ink else Pal.rail,
            tint = if (on) Pal.white else Pal.iconInk,
            border = if (on) null else Pal.line, enabled = enabled)
        Spacer(Modifier.height(8.dp))
        // Only the caption's colour reflects enabled; a disabled toggle shows its label in the
        // chevron colour.
        T(label, size = 12, color = if (enabled) Pal.label else Pal.chevron, maxLines = 1)
    }
}
