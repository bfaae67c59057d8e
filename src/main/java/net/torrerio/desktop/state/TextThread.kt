package net.torrerio.desktop.state

import com.torrerio.shared.model.Message

/** A conversation keyed on the (our-line, peer) pair so the same person on two lines stays distinct. */
class TextThread(val key: ThreadKey, val line: String, val peer: String, val last: Message, val unread: Int)
