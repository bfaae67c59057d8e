/*
 * Draws a four-row tone keypad of round keys and hands each tapped key's character to the caller's
 * callback, scaling every gap from the single key size passed in.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.press

// Tone keypad rows; each string is laid out as one row of round keys.
private val TONES = listOf("123", "456", "789", "*0#")

/**
 * All spacing derives from size: with size 40.dp, rows sit 8.dp apart and keys within a row 12.dp
 * apart.
 */
@Composable
internal fun ToneKeys(size: Dp, onKey: (Char) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(size * 0.2f), horizontalAlignment = Alignment.Start) {
        for (row in TONES) {
            Row(horizontalArrangement = Arrangement.spacedBy(size * 0.30f), verticalAlignment = Alignment.Top) {
                for (k in row) {
                    // Clipping before the background keeps the fill circular, and the border uses
                    // the same CircleShape so the outline matches it.
                    val surface = Modifier.size(size).clip(CircleShape)
                        .background(Pal.rail).border(1.dp, Pal.line, CircleShape)
                    Box(
                        modifier = surface.press(onTap = { onKey(k) }),
                        contentAlignment = Alignment.Center,
                    ) { T("$k", size = 20, color = Pal.ink, weight = medium, maxLines = 1) }
                }
            }
        }
    }
}
