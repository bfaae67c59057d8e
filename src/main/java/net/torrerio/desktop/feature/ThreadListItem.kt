/*
 * Renders the thread row at a given index, highlighting it only in a wide layout that is not
 * composing, and only when nav's threadKey equals that thread's key.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import net.torrerio.desktop.state.Nav
import net.torrerio.desktop.state.TextThread

internal class ThreadListItem(
    private val items: List<TextThread>,
    private val cardLines: List<String>,
    private val names: Map<String, String>,
    private val wide: Boolean,
    private val nav: Nav,
    private val asking: MutableState<TextThread?>,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        val t = items[index]
        // Index 0 never gets a separator, and with fewer than two card lines no row gets one.
        if (index > 0 && cardLines.size >= 2) EntrySeparator()
        // remember(t) reuses one ThreadRowAsk per thread; invoking it writes t into the shared
        // asking state.
        ThreadRow(t, title(t, names), cardLines, wide && !nav.composing && nav.threadKey == t.key, remember(t) { ThreadRowAsk(t, asking) })
    }
}
