/*
 * Stops ringtone preview when this composable leaves composition; the Unit key keeps the effect
 * from restarting.
 */
package net.torrerio.desktop.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import net.torrerio.desktop.calling.Ringtones

/**
 * DisposableEffect 的收尾块：离开时停止试听。
 */
@Composable
internal fun RingtonePreviewDisposer() {
    DisposableEffect(Unit) {
        onDispose { Ringtones.stopPreview() }
    }
}
