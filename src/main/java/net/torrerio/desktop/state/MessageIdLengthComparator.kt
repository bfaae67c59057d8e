/*
 * orders messages by the base comparator, then breaks its ties by id length, shorter id first.
 */
package net.torrerio.desktop.state

import com.torrerio.shared.model.Message

class MessageIdLengthComparator(private val base: Comparator<Message>) : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        val cmp = base.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(a.id.length, b.id.length)
    }
}
