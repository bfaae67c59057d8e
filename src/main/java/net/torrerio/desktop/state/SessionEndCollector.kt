/*
 * passes each non-null session-end code to the store, but only while signed in.
 */
package net.torrerio.desktop.state

import kotlinx.coroutines.flow.FlowCollector

internal class SessionEndCollector(private val store: Store) : FlowCollector<String?> {
    override suspend fun emit(code: String?) {
        if (code == null || !store.signedIn) return
        store.sessionEnded(code)
    }
}
