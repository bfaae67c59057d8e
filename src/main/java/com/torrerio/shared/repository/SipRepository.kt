package com.torrerio.shared.repository

import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.network.TorreRioApi

class SipRepository(private val api: TorreRioApi) {

    /** Registration details and the account's line state, fetched fresh every time. */
    suspend fun sipConfig(): Result<SipConfig> = runCatching { api.sipConfig() }
}
