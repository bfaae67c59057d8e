/*
 * Removes the WinTrayIcon when the Compose effect that returned this result is disposed.
 */
package net.torrerio.desktop.os

import androidx.compose.runtime.DisposableEffectResult

class WinTrayDisposableEffect(private val tray: WinTrayIcon) : DisposableEffectResult {
    override fun dispose() {
        tray.remove()
    }
}
