/*
 * Adapts a key function of index and thread into one of index alone, looking the thread up in
 * items.
 */
package net.torrerio.desktop.feature

import net.torrerio.desktop.state.TextThread

internal class ThreadListKey(
    private val key: (index: Int, item: TextThread) -> Any,
    private val items: List<TextThread>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
