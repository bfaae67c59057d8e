package net.torrerio.desktop.os

import androidx.compose.ui.graphics.Color

/** Tray status; [dot] is the status dot color, none when [OFF]. */
enum class TrayState(val dot: Color?) {
    /**
     * SIGNED_OUT and OFFLINE share the same grey dot; only CONNECTING and ONLINE get distinct
     * colors.
     */
    OFF(null), SIGNED_OUT(Color(0xFFA0A7B4)), OFFLINE(Color(0xFFA0A7B4)),
    CONNECTING(Color(0xFFD97706)), ONLINE(Color(0xFF12A150))
}
