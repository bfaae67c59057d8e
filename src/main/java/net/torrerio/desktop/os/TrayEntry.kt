/*
 * Pairs a tray entry's text with an optional click handler, which defaults to none.
 */
package net.torrerio.desktop.os

class TrayEntry(val text: String, val onClick: (() -> Unit)? = null)
