package net.torrerio.desktop.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Global one-line notice. Set it with [show], clear it with [dismiss].
 */
object Notice {
    /**
     * Null means no notice is shown; a new show replaces the current text.
     */
    val text = MutableStateFlow<String?>(null)
    fun show(t: String) { text.value = t }
    fun dismiss() { text.value = null }
}
