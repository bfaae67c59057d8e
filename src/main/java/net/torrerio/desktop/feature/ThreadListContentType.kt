/*
 * Gives each thread-list index the content type null, after indexing items, which throws when out
 * of range.
 */
package net.torrerio.desktop.feature

import net.torrerio.desktop.state.TextThread

internal class ThreadListContentType(
    private val items: List<TextThread>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
