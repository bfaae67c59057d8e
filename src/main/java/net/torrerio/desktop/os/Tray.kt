package net.torrerio.desktop.os

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.Flow
import net.torrerio.desktop.Env

/**
 * System tray / menu-bar presence. Two backends:
 *  - Windows: a custom tray icon (WinTrayIcon).
 *  - Other platforms: compose Tray.
 * [tooltip] is shown on hover (menu-bar / tray item); [notices] is a stream of
 * (title, body) pairs surfaced as a notification from the tray.
 * A null entry is shown as a separator.
 */
@Composable
fun ApplicationScope.PaxTray(
    state: TrayState,
    tooltip: String,
    entries: List<TrayEntry?>,
    notices: Flow<Pair<String, String>>,
    onOpen: () -> Unit,
) {
    if (!isTraySupported) return
    // Keyed on state, so the painter is rebuilt only when the state changes, not on every
    // recomposition.
    val icon = remember(state) { MarkPainter(state.dot) }

    if (Env.isWindows) {
        WinTray(icon, tooltip, entries, onOpen, notices)
        return
    }

    val tray = rememberTrayState()
    LaunchedEffect(Unit) {
        notices.collect { (title, text) -> tray.sendNotification(Notification(title, text)) }
    }
    Tray(
        icon = icon,
        state = tray,
        tooltip = tooltip,
        onAction = onOpen,
    ) {
        for (e in entries) {
            if (e == null) Separator()
            else Item(e.text, enabled = e.onClick != null, onClick = { e.onClick?.invoke() })
        }
    }
}

/** Windows tray. Hands the icon the latest [entries] whenever it asks for them. */
@Composable
private fun WinTray(
    icon: Painter,
    tooltip: String,
    entries: List<TrayEntry?>,
    onAction: () -> Unit,
    notices: Flow<Pair<String, String>>,
) {
    val latestEntries by rememberUpdatedState(entries)
    val latestOnAction by rememberUpdatedState(onAction)
    val image = remember(icon) {
        // Rasterised at 16x16 scaled by the screen density; it is remembered per icon, so a change
        // of state gives a new image.
        icon.toAwtImage(screenDensity(), LayoutDirection.Ltr, Size(16f, 16f))
    }
    // Built once; the callbacks read the latest onAction and entries through rememberUpdatedState,
    // so new values reach the icon without rebuilding it.
    val tray = remember { WinTrayIcon(image, tooltip, { latestOnAction() }, { latestEntries }) }
    // Runs after every successful recomposition, pushing the current image and tooltip to the
    // already-built icon.
    SideEffect { tray.update(image, tooltip) }
    DisposableEffect(Unit) {
        tray.add()
        onDispose { tray.remove() }
    }
    LaunchedEffect(Unit) {
        // The notice is collected in a coroutine and then posted to the Swing event thread before
        // it reaches the icon.
        notices.collect { (title, text) -> edt { tray.notify(title, text) } }
    }
}

/**
 * Takes the default screen's horizontal transform scale, for example 1.5 at 150% scaling, with
 * font scale fixed at 1.
 */
private fun screenDensity(): Density {
    val scale = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX
    return Density(scale.toFloat(), 1f)
}

/** Runs [block] on the Swing event thread. */
private fun edt(block: () -> Unit) {
    SwingUtilities.invokeLater { block() }
}
