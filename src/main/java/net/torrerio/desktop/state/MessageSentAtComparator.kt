/*
 * orders messages by sentAt in ascending natural order.
 */
package net.torrerio.desktop.state

import com.torrerio.shared.model.Message

class MessageSentAtComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int = compareValues(a.sentAt, b.sentAt)
}
