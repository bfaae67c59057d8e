/*
 * Sets rounded window corners through DWM on Windows. Anywhere else, or if loading or the call
 * fails, nothing happens.
 */
package net.torrerio.desktop.os

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.Window
import net.torrerio.desktop.Env

/**
 * Windows-only window helpers, no-op elsewhere:
 *  - rounded corners via the DWM window corner preference; all failures are ignored.
 */
object WinWindows {

    private val dwm: Dwm? by lazy {
        // Loaded once, and null when not on Windows or when the library fails to load.
        if (!Env.isWindows) null else runCatching { Native.load("dwmapi", Dwm::class.java) }.getOrNull()
    }

    fun roundCorners(window: Window) {
        val d = dwm ?: return
        runCatching {
            val hwnd = WinDef.HWND(Native.getComponentPointer(window))
            // The size 4 is the byte length of the int passed by reference.
            d.DwmSetWindowAttribute(hwnd, DWMWA_WINDOW_CORNER_PREFERENCE,
                IntByReference(DWMWCP_ROUND), 4)
        }
    }

    private const val DWMWA_WINDOW_CORNER_PREFERENCE = 33
    private const val DWMWCP_ROUND = 2

    private interface Dwm : Library {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: IntByReference, size: Int): Int
    }
}
