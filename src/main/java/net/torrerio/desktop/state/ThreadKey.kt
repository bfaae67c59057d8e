package net.torrerio.desktop.state

import net.torrerio.desktop.ui.numberKey

data class ThreadKey(val line: String, val peer: String) { // `of` normalizes line & peer via numberKey so keys match
    override fun toString() = "$line|$peer"
    /**
     * A null line becomes an empty string before normalizing, so messages with no our-number still
     * share one key per peer.
     */
    companion object { fun of(line: String?, peer: String) = ThreadKey(numberKey(line ?: ""), numberKey(peer)) }
}
