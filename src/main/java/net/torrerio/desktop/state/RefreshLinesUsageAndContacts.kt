package net.torrerio.desktop.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// refreshes lines, usage and contacts every 5 minutes while the scope is active
suspend fun CoroutineScope.refreshLinesUsageAndContacts(store: Store) {
    while (isActive) {
        // 300,000 ms is 5 minutes; the first refresh comes only after that wait.
        delay(300_000)
        store.refreshLines()
        store.refreshUsage()
        store.refreshContacts()
    }
}
