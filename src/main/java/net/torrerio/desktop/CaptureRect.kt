/*
 * Shorthand that captures a screen rectangle into a file through DevControl.
 */
package net.torrerio.desktop

import java.awt.Rectangle

internal suspend inline fun captureRect(b: Rectangle, file: String) = DevControl.capture(b, file)
