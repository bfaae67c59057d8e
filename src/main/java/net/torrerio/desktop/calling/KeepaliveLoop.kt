package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

/**
 * Sends an OPTIONS ping every 45s while the socket is open; no answer within
 * 10s drops the connection.
 */
private suspend fun keepaliveLoop(agent: SipUserAgent) {
    while (agent.socket != null) {
        delay(45_000)
        val cfg = agent.config ?: return
        val id = SipMessage.newId()
        // A response clears this id elsewhere; if it still matches after 10s, nothing came back.
        agent.keepaliveCallId = id
        agent.send(SipMessage(
            "OPTIONS sip:${cfg.domain} SIP/2.0",
            listOf(
                "Via" to "SIP/2.0/WSS ${agent.viaHost};branch=${SipMessage.newBranch()}",
                "Max-Forwards" to "69",
                "To" to "<sip:${cfg.domain}>",
                "From" to "<sip:${cfg.username}@${cfg.domain}>;tag=${SipMessage.newId(10)}",
                "Call-ID" to id,
                "CSeq" to "1 OPTIONS",
                "User-Agent" to agent.userAgent,
            ),
        ))
        // A new ping overwrites the id, so only this ping's answer counts.
        delay(10_000)
        if (agent.keepaliveCallId == id) {
            // No answer: treat the connection as dead.
            agent.keepaliveCallId = null
            agent.dropped("no answer to keepalive")
            return
        }
    }
}
