package net.torrerio.desktop.calling

/** A connect error only counts for the attempt that made it. */
private fun dropIfCurrentSocket(agent: SipUserAgent, gen: Int, cause: Throwable) {
    // A late error from a replaced socket must not drop the current connection.
    if (gen == agent.socketGen) agent.dropped(cause.message ?: "refused")
}
