package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

/**
 * SIP registration state changed. Wait a few seconds before reloading the
 * account.
 */
internal suspend fun CallEngine.onRegistration() {
    // Registration changes can come in bursts; waiting five seconds reloads once afterwards.
    delay(5_000)
    reloadAccount()
}
