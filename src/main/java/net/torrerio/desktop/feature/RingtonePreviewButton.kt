/*
 * Draws a 34dp square play button for one ringtone, followed by 12dp of spacing. The icon switches
 * to stop while the shared previewing state holds this tone's id, and a click always calls
 * Ringtones.preview with that id.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.calling.Ringtones
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal

/**
 * 试听按钮：一个 34dp 方块，点击试听该铃声；正在试听时显示停止图标。
 */
@Composable
internal fun RingtonePreviewButton(tone: Ringtones.Tone, previewing: State<String?>) {
    // Reading previewing.value here recomposes the icon whenever a different tone starts
    // previewing.
    IconBtn(
        icon = if (previewing.value == tone.id) Ico.stop else Ico.play,
        tint = Pal.blue,
        size = 34.dp,
        iconSize = 14.dp,
        bg = Pal.blueTag,
        onClick = { Ringtones.preview(tone.id) },
    )
    Spacer(Modifier.width(12.dp))
}
