/*
 * Fetches the sip-config until one arrives or online is no longer wanted, marking FAILED and
 * waiting 2s, 4s, 8s up to 60s between tries, then publishes it and starts the agent.
 */
package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

private suspend fun CallEngine.goOnlineLoop() {
        var backoff = 2_000L
        while (wantOnline) {
            val cfg = sipRepo.sipConfig().getOrNull()
            if (cfg == null) {
                _online.value = Phone.Online.FAILED
                delay(backoff); backoff = (backoff * 2).coerceAtMost(60_000L); continue
            }
            account(cfg)
            ua.start(adjusted(cfg))
            return
        }
}
