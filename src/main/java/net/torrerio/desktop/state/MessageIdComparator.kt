/*
 * orders messages by the base comparator, then breaks its ties by comparing ids.
 */
package net.torrerio.desktop.state

import com.torrerio.shared.model.Message

class MessageIdComparator(private val base: Comparator<Message>) : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        val cmp = base.compare(a, b)
        // a nonzero base result decides alone.
        if (cmp != 0) return cmp
        return compareValues(a.id, b.id)
    }
}
