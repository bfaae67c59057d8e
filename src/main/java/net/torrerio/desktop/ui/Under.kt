package net.torrerio.desktop.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Opens a popup directly *below* its anchor — left-aligned, or right-aligned to it —
 * clamped into the window, and flipped upward only when there's no room below.
 */
internal class Under(private val gap: Int, private val alignEnd: Boolean) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val edge = 8
        val rawX = if (alignEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
        // maxOf keeps the upper bound at or above edge; coerceIn throws if the popup is wider than
        // the window minus margins. Example: window 300, popup 400 clamps x to 8.
        var x = rawX.coerceIn(edge, maxOf(edge, windowSize.width - popupContentSize.width - edge))
        var y = anchorBounds.bottom + gap
        if (y + popupContentSize.height > windowSize.height - edge) {
            // When flipped, top is held at edge or lower, so a tall popup may still overlap the
            // anchor.
            y = maxOf(edge, anchorBounds.top - gap - popupContentSize.height)
        }
        return IntOffset(x, y)
    }
}
