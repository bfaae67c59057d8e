package com.torrerio.shared.repository

import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import kotlinx.serialization.builtins.ListSerializer

/** The call history with its voicemails. */
class VoiceRepository(private val api: TorreRioApi, private val records: RecordCache) {

    fun cachedHistory(): List<CallLogEntry>? = records.read(CALLS, LIST)

    suspend fun history(): Result<List<CallLogEntry>> = runCatching { api.calls() }
        .onSuccess { records.write(CALLS, LIST, it) }

    suspend fun markVoicemailRead(id: String): Result<Unit> = runCatching { api.markVoicemailRead(id) }

    private companion object {
        const val CALLS = "calls"
        val LIST = ListSerializer(CallLogEntry.serializer())
    }
}
