/*
 * Reconnects after the given seconds, unless the connection is no longer wanted.
 */
package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

private suspend fun reconnectAfter(agent: SipUserAgent, wait: Int) {
    delay(wait * 1000L)
    if (agent.wanted) agent.connect()
}
