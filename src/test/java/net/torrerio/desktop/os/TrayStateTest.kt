package net.torrerio.desktop.os

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.awt.image.BufferedImage
import net.torrerio.desktop.calling.Phone.Online
import org.junit.Assert.assertEquals
import org.junit.Test

/** The tray's status from sign-in and the phone's connection, and the icon that shows it. */
class TrayStateTest {
    @Test fun followsSignInThenTheConnection() {
        // Signed out wins whatever the phone last said.
        for (o in Online.entries) assertEquals(TrayState.SIGNED_OUT, TrayState.of(false, o))
        // Once signed in, the phone's state decides. FAILED reads as OFFLINE.
        assertEquals(TrayState.OFF, TrayState.of(true, Online.OFF))
        assertEquals(TrayState.CONNECTING, TrayState.of(true, Online.CONNECTING))
        assertEquals(TrayState.ONLINE, TrayState.of(true, Online.ONLINE))
        assertEquals(TrayState.OFFLINE, TrayState.of(true, Online.FAILED))
    }

    @Test fun theIconCarriesTheStateDot() {
        // Drawn at 1:1 on its 32-unit grid, the dot is centred at (25, 25); the tile is blue there.
        fun at25(state: TrayState): Int {
            // As the tray gets it: an AWT image of the painter.
            val icon = MarkPainter(state.dot).toAwtImage(Density(1f), LayoutDirection.Ltr, Size(32f, 32f))
            // Redrawn into TYPE_INT_ARGB so getRGB returns a plain ARGB int that compares with
            // toArgb().
            val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB)
            img.createGraphics().apply { drawImage(icon, 0, 0, null); dispose() }
            return img.getRGB(25, 25)
        }
        assertEquals(TrayState.ONLINE.dot!!.toArgb(), at25(TrayState.ONLINE))
        assertEquals(TrayState.CONNECTING.dot!!.toArgb(), at25(TrayState.CONNECTING))
        // OFF shows the tile's own colour where the dot would be.
        assertEquals(0xFF1557F0.toInt(), at25(TrayState.OFF))
    }
}
