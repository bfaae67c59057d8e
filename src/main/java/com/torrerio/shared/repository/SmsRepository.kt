package com.torrerio.shared.repository

import com.torrerio.shared.network.SendSmsRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class SmsRepository(private val api: TorreRioApi, private val records: RecordCache) {

    suspend fun send(from: String, to: String, body: String): Result<Unit> =
        runCatching { api.sendSms(SendSmsRequest(from, to, body)) }

    /** Our numbers that may send texts; null until first fetched. */
    fun cachedOpenLines(): List<String>? = records.read(OPEN_LINES, LIST)

    suspend fun openLines(): Result<List<String>> = runCatching { api.smsLines() }
        .onSuccess { records.write(OPEN_LINES, LIST, it) }

    private companion object {
        const val OPEN_LINES = "sms_lines"
        val LIST = ListSerializer(String.serializer())
    }
}
