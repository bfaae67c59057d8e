package net.torrerio.desktop.calling

/** Run the block, or not at all if this socket was already replaced. */
private fun runIfCurrentSocket(agent: SipUserAgent, gen: Int, block: () -> Unit) {
    // Stale callbacks from an older socket generation are silently discarded.
    if (gen == agent.socketGen) block()
}
