/*
 * Wraps an AWT tray icon whose clicks call onAction and whose right click opens a Swing popup menu
 * rebuilt from entries on each opening. The popup is anchored to a 1x1 undecorated dialog placed
 * at the point menuLocation computes from the cursor and the work area of the screen under it.
 * Closing works through focus: when that dialog loses focus, both the menu and the dialog are
 * hidden. The added flag records whether the icon is registered with the system tray, and it gates
 * remove and notify.
 */
package net.torrerio.desktop.os

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder
import javax.swing.plaf.basic.BasicMenuItemUI

/**
 * Windows tray icon with a custom-painted context menu.
 *
 * The popup is shown from a tiny hidden dialog owner so it can take focus and be
 * dismissed when that focus is lost (light background, dark text, rounded hover).
 */
class WinTrayIcon(
    image: Image,
    tooltip: String,
    private val onAction: () -> Unit,
    private val entries: () -> List<TrayEntry?>,
) {

    companion object {
        private val BG = Color(0xF9F9F9)
        private val EDGE = Color(0xD9D9D9)
        private val HOVER = Color(0xEAEAEA)
        private val TEXT = Color(0x1A1A1A)
        private val LINE = Color(0xE0E0E0)

        /** Places the menu above the cursor, flipped and clamped to the work area. */
        fun menuLocation(at: Point, size: Dimension, work: Rectangle): Point {
            // Example: cursor (1900,1050), menu 176x100, work area (0,0,1920,1040) gives y=950.
            // The right edge would reach 2076, so x flips to 1724. Clamping then gives y=940, so
            // the result is (1724,940).
            var x = at.x
            var y = at.y - size.height // above the cursor
            // If the menu would pass the right edge of the work area, it opens to the left of the
            // cursor instead.
            if (x + size.width > work.x + work.width) x = at.x - size.width
            // If opening above the cursor would pass the top, the menu opens below the cursor
            // instead.
            if (y < work.y) y = at.y
            // maxOf keeps the coerceIn range from being empty when the menu is wider or taller
            // than the work area, since coerceIn throws if min exceeds max; the menu is then
            // pinned to the top-left.
            x = x.coerceIn(work.x, maxOf(work.x, work.x + work.width - size.width))
            y = y.coerceIn(work.y, maxOf(work.y, work.y + work.height - size.height))
            return Point(x, y)
        }
    }

    private val icon = TrayIcon(image, tooltip).apply {
        isImageAutoSize = true
        addActionListener { onAction() }
        // A right-button release or a popup trigger opens the menu, and a single left click calls
        // onAction, alongside the action listener.
        addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                if (e.isPopupTrigger || e.button == MouseEvent.BUTTON3) showMenu()
                else if (e.button == MouseEvent.BUTTON1 && e.clickCount == 1) onAction()
            }
        })
    }
    /**
     * Set only after a successful SystemTray.add, so a failed add leaves it false and a later add
     * can try again.
     */
    private var added = false

    /** Hidden borderless owner so the popup can take focus; dismiss on focus loss. */
    private val owner: JDialog by lazy {
        JDialog().apply {
            isUndecorated = true
            type = Window.Type.UTILITY
            isAlwaysOnTop = true
            // A translucent window background is not supported everywhere, so a failure here is
            // ignored.
            runCatching { background = Color(0, 0, 0, 0) }
            setSize(1, 1)
            addWindowFocusListener(object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent) {}
                // This is what dismisses the menu on a click elsewhere: losing focus hides both
                // the popup and its owner.
                override fun windowLostFocus(e: WindowEvent) { menu.isVisible = false; this@apply.isVisible = false }
            })
        }
    }
    private val menu = JPopupMenu()

    fun add() {
        if (added) return
        // If SystemTray.add throws, the exception is swallowed and the icon stays unregistered.
        runCatching { SystemTray.getSystemTray().add(icon) }.onSuccess { added = true }
    }

    fun remove() {
        if (added) SystemTray.getSystemTray().remove(icon)
        added = false
        menu.isVisible = false
        // The lazy owner dialog is disposed, which releases its native resources.
        owner.dispose()
    }

    fun update(image: Image, tooltip: String) {
        // The image is compared by identity and the tooltip by equality, so unchanged values are
        // not set again.
        if (icon.image !== image) icon.image = image
        if (icon.toolTip != tooltip) icon.toolTip = tooltip
    }

    fun notify(title: String, body: String) {
        if (added) icon.displayMessage(title, body, TrayIcon.MessageType.NONE)
    }

    private fun showMenu() {
        // Without pointer info the menu is not shown.
        val at = MouseInfo.getPointerInfo()?.location ?: return
        if (menu.isVisible) menu.isVisible = false
        fill()
        val size = menu.preferredSize
        val gcs = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .map { it.defaultConfiguration }
        // The screen containing the cursor is used, falling back to the owner dialog's
        // configuration.
        val gc = gcs.firstOrNull { it.bounds.contains(at) } ?: owner.graphicsConfiguration
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        val b = gc.bounds
        // The work area is the screen bounds minus its insets, such as space the taskbar reserves.
        val work = Rectangle(b.x + insets.left, b.y + insets.top,
            b.width - insets.left - insets.right, b.height - insets.top - insets.bottom)
        owner.setLocation(menuLocation(at, size, work))
        owner.isVisible = true
        owner.toFront()
        owner.requestFocus()
        // The menu is shown at the owner's origin, so its top-left matches the computed location.
        menu.show(owner, 0, 0)
    }

    private fun fill() {
        val raw = Font("Microsoft YaHei UI", Font.PLAIN, 12)
        // Java substitutes another family for an unknown font name, so comparing the family shows
        // whether the requested font was found.
        val font = if (raw.family == "Microsoft YaHei UI") raw else Font("Dialog", Font.PLAIN, 12)
        menu.removeAll()
        menu.background = BG
        menu.border = CompoundBorder(LineBorder(EDGE, 1), EmptyBorder(4, 0, 4, 0))
        // A null entry becomes a 9-pixel separator, and any other entry becomes a menu item.
        val comps = entries().map { e ->
            if (e == null) {
                object : JComponent() {
                    init { preferredSize = Dimension(1, 9); isOpaque = true }
                    override fun paintComponent(g: Graphics) {
                        g.color = BG; g.fillRect(0, 0, width, height)
                        g.color = LINE; g.fillRect(4, height / 2, width - 8, 1) // inset, lighter rule
                    }
                }
            } else JMenuItem(e.text).apply {
                setUI(ItemUi())
                this.font = font
                isEnabled = e.onClick != null // items without an action render greyed, not selectable
                e.onClick?.let { cb -> addActionListener { cb() } }
            }
        }
        // All rows share the widest preferred width, with a minimum of 176 pixels.
        val w = maxOf(176, comps.maxOf { it.preferredSize.width })
        comps.forEach { c ->
            c.preferredSize = Dimension(w, c.preferredSize.height) // common width, own height
            menu.add(c)
        }
    }

    /** Per-item UI: paints its own background and a rounded hover highlight. */
    private class ItemUi : BasicMenuItemUI() {
        override fun installDefaults() {
            super.installDefaults()
            menuItem.isOpaque = true
            menuItem.background = BG
            menuItem.foreground = TEXT
            menuItem.border = EmptyBorder(7, 14, 7, 24)
            // The selection colors and the empty check and arrow icons keep rows plain; the hover
            // look comes from paintBackground.
            selectionBackground = HOVER
            selectionForeground = TEXT
            disabledForeground = Color(0x8A93A3)
            checkIcon = null
            arrowIcon = null
            defaultTextIconGap = 0
        }
        override fun paintBackground(g: Graphics, item: JMenuItem, bgColor: Color) {
            // Drawing uses a copy of the Graphics so the antialiasing hint and color changes don't
            // affect later painting; the copy is disposed in finally.
            val g2 = g.create() as Graphics2D
            try {
                g2.color = BG
                g2.fillRect(0, 0, item.width, item.height)
                if (item.isEnabled && (item.isArmed || item.model.isArmed)) { // soft rounded pill, insets from the edges
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = HOVER
                    g2.fill(RoundRectangle2D.Float(4f, 1f, item.width - 8f, item.height - 2f, 8f, 8f))
                }
            } finally { g2.dispose() }
        }
    }
}
