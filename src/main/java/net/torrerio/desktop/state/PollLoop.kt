package net.torrerio.desktop.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// polls every 10 s while the scope is active
suspend fun CoroutineScope.pollLoop(store: Store) {
    while (isActive) {
        // Waits before the first poll, so nothing is polled at start.
        delay(10_000)
        store.poll()
    }
}
