/*
 * Paints a square app mark: a Pal.blue rounded tile with a white letter shape that has a hole cut
 * in it. When dot is non-null, it also paints a ring-edged status dot in the bottom-right corner.
 */
package net.torrerio.desktop.os

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import net.torrerio.desktop.ui.Pal

class MarkPainter(private val dot: Color?) : Painter() {
    /**
     * Matches the 32-unit drawing grid, so at intrinsic size the scale factor is 1.
     */
    override val intrinsicSize: Size = Size(32f, 32f)

    override fun DrawScope.onDraw() {
        // Drawn on a 32x32 grid, scaled to the smaller side of the target.
        val s = size.minDimension / 32f
        // Scaling pivots on the top-left corner. A 64x48 target gives s = 1.5, so the mark fills
        // the left 48x48 and the rest stays empty.
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            drawRoundRect(
                color = Pal.blue,
                topLeft = Offset(2f, 2f),
                size = Size(28f, 28f),
                cornerRadius = CornerRadius(8f, 8f),
            )
            val letter = Path().apply {
                // Even-odd fill makes the second subpath punch a hole in the first instead of
                // filling over it.
                fillType = PathFillType.EvenOdd
                moveTo(10.5f, 8f); lineTo(17.5f, 8f); cubicTo(24.5f, 8f, 24.5f, 19f, 17.5f, 19f)
                lineTo(14.5f, 19f); lineTo(14.5f, 24f); lineTo(10.5f, 24f); close()
                moveTo(14.5f, 11.5f); lineTo(17f, 11.5f); cubicTo(20.2f, 11.5f, 20.2f, 15.5f, 17f, 15.5f); lineTo(14.5f, 15.5f); close()
            }
            drawPath(letter, Color.White)
            if (dot != null) {
                // A white radius-7 disc under the radius-5 dot leaves a 2-unit white ring that
                // separates the dot from the tile.
                drawCircle(Color.White, 7f, Offset(25f, 25f))
                drawCircle(dot, 5f, Offset(25f, 25f))
            }
        }
    }
}
