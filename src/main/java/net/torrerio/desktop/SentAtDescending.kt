/*
 * Orders messages newest first by comparing b's sentAt against a's.
 */
package net.torrerio.desktop

import com.torrerio.shared.model.Message

class SentAtDescending : Comparator<Message> {
    override fun compare(a: Message, b: Message) = compareValues(b.sentAt, a.sentAt)
}
