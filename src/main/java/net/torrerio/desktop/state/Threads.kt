package net.torrerio.desktop.state

import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.Message

/** Peer = the NON-our number. Outbound: from=us, to=peer. Inbound: from=peer, to=us. */
fun Message.peer() = if (direction == Direction.OUTBOUND) toNumber else fromNumber
/** Our number for this message (the side matching the direction). */
fun Message.ours() = if (direction == Direction.OUTBOUND) fromNumber else toNumber
fun Message.threadKey() = ThreadKey.of(ours(), peer())

/**
 * Messages with a blank peer are dropped. Threads come newest first; unread counts only inbound
 * messages not yet read.
 */
fun threadsOf(messages: List<Message>): List<TextThread> =
    messages.filter { it.peer().isNotBlank() }.groupBy { it.threadKey() }.map { (key, ms) ->
        val last = ms.maxBy { it.sentAt }  // max, not .last(): the groupBy list isn't guaranteed sorted
        // Line and peer are taken raw from the newest message, not the normalized key parts.
        TextThread(key, last.ours(), last.peer(), last, ms.count { it.direction == Direction.INBOUND && !it.read })
    }.sortedByDescending { it.last.sentAt }

/**
 * Oldest first, the reverse of threadsOf ordering.
 */
fun textsOf(messages: List<Message>, key: ThreadKey) = messages.filter { it.threadKey() == key }.sortedBy { it.sentAt }
