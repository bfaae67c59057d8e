/*
 * Captures a window's current on-screen bounds into a file through DevControl.
 */
package net.torrerio.desktop

import java.awt.Window

internal suspend inline fun captureWindow(w: Window, file: String) = DevControl.capture(w.bounds, file)
