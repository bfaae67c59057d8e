package net.torrerio.desktop.os

import androidx.compose.ui.graphics.Color
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.ui.Pal

/** Tray status; [dot] is the status dot color, none when [OFF]. */
enum class TrayState(val dot: Color?) {
    /**
     * SIGNED_OUT and OFFLINE share the same grey dot; only CONNECTING and ONLINE get distinct
     * colors.
     */
    OFF(null), SIGNED_OUT(Color(0xFFA0A7B4)), OFFLINE(Color(0xFFA0A7B4)),
    CONNECTING(Pal.orange), ONLINE(Pal.online);

    companion object {
        /** Signed out first; otherwise the phone's connection: not started has no dot, failed is offline. */
        fun of(signedIn: Boolean, online: Phone.Online): TrayState = if (!signedIn) SIGNED_OUT else when (online) {
            Phone.Online.OFF -> OFF
            Phone.Online.CONNECTING -> CONNECTING
            Phone.Online.ONLINE -> ONLINE
            Phone.Online.FAILED -> OFFLINE
        }
    }
}
