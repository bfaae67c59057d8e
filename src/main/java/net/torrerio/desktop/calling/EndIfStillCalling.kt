package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

/** 32s with no response ends the call with a 408. */
private suspend fun endIfStillCalling(agent: SipUserAgent, c: SipCall) {
    delay(32_000)
    // Any state change in the meantime, answered or cancelled, leaves the call alone.
    if (c.state == SipCall.State.CALLING) agent.end(c, EndReason(408, false))
}
