package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

/**
 * Re-REGISTER at 80% of the granted expiry, but no sooner than 20s.
 */
private suspend fun renewRegistration(agent: SipUserAgent, granted: Int) {
    // Example: 3600s granted renews after 2880s; 10s granted still waits 20s.
    delay((granted * 0.8).toLong().coerceAtLeast(20) * 1000L)
    // Cleared so this REGISTER may answer one auth challenge again.
    agent.regAuthTried = false
    agent.sendRegister()
}
