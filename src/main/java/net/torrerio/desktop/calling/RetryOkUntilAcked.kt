package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

/**
 * 200 keeps going out until the ACK lands — 500, 1s, 2s, 4s capped, then we give up.
 */
private suspend fun retryOkUntilAcked(agent: SipUserAgent, c: SipCall, ok: SipMessage) {
    var wait = 500L
    var spent = 0L
    // Retries go out at 0.5, 1.5, 3.5, 7.5, then every 4s, so roughly eleven resends fit in the
    // 32s budget.
    while (spent < 32_000 && c.state == SipCall.State.ANSWERING) {
        delay(wait); spent += wait
        if (c.state == SipCall.State.ANSWERING) agent.send(ok)
        wait = (wait * 2).coerceAtMost(4_000)
    }
    if (c.state == SipCall.State.ANSWERING) {
        agent.send(agent.inDialog(c, "BYE"))
        agent.end(c, EndReason(0, false, "no ACK"))
    }
}
