package net.torrerio.desktop.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// refreshes calls and features every minute while the scope is active
suspend fun CoroutineScope.refreshCallsAndFeatures(store: Store) {
    while (isActive) {
        // The first refresh comes a full minute after the loop starts.
        delay(60_000)
        store.refreshCalls()
        store.refreshFeatures()
    }
}
