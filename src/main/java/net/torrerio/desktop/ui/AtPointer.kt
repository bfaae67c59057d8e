/*
 * Places a popup at an offset from its anchor's top-left corner, opens it left or up when it would
 * cross the window's right or bottom edge less an 8-pixel margin, then clamps it inside those
 * margins.
 */
package net.torrerio.desktop.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Positions a popup at a pointer location inside its anchor, flipping/clamping so it
 *  stays on screen. */
class AtPointer(private val at: IntOffset) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val margin = 8
        var x = anchorBounds.left + at.x
        var y = anchorBounds.top + at.y
        // For example, with anchor left 100, at.x 600, popup width 200 and window width 800, x is
        // 700; 900 exceeds 792, so x becomes 500.
        if (x + popupContentSize.width > windowSize.width - margin) x -= popupContentSize.width   // open left
        if (y + popupContentSize.height > windowSize.height - margin) y -= popupContentSize.height // open up
        x = x.coerceIn(margin, maxOf(margin, windowSize.width - popupContentSize.width - margin))
        y = y.coerceIn(margin, maxOf(margin, windowSize.height - popupContentSize.height - margin))
        return IntOffset(x, y)
    }
}
