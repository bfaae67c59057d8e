package net.torrerio.desktop.feature

import net.torrerio.desktop.state.Store

/**
 * Microphones and speakers, read together as one pair.
 */
internal suspend fun audioDevices(store: Store): Pair<List<String>, List<String>> =
    store.phone.microphones() to store.phone.speakers()
