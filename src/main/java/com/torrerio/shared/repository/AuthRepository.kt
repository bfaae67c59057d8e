package com.torrerio.shared.repository

import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class AuthRepository(
    private val api: TorreRioApi,
    private val tokens: TokenStore,
    private val records: RecordCache,
) {
    /**
     * SupervisorJob keeps one failed logout call from cancelling later ones.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Codes the server sent when it ended the stored session (a 401 with a `code`). */
    val sessionEnds: Flow<String?> = api.sessionEnds

    fun loggedIn(): Boolean = tokens.token() != null

    /** Forgets the session at once; the server is told in the background and a failure there is dropped. */
    fun logout() {
        // The token is read before clear() so the server call can still carry it, passed as
        // Auth.GIVEN because the store is empty by then.
        tokens.token()?.let { token -> background.launch { runCatching { api.appLogout(token) } } }
        tokens.clear()
        records.clear()
    }
}
