package net.torrerio.desktop.calling

import kotlinx.coroutines.delay

/** The account changed, so reload it after a short delay. */
internal suspend fun CallEngine.onAccountChanged() {
    // Debounce a short burst of changes.
    delay(500)
    // Runs once the 500 ms wait has passed.
    reloadAccount()
}
