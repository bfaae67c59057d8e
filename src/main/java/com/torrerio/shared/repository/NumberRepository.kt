/*
 * Fetches the account's leased numbers and its usage. After a successful fetch, each is kept under
 * its own key, so the cached getters can answer before the network does.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.Usage
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import kotlinx.serialization.builtins.ListSerializer

class NumberRepository(private val api: TorreRioApi, private val records: RecordCache) {

    fun cachedMyNumbers(): List<PhoneNumber>? = records.read(NUMBERS, NUMBER_LIST)

    suspend fun myNumbers(): Result<List<PhoneNumber>> = runCatching { api.numbers() }
        .onSuccess { records.write(NUMBERS, NUMBER_LIST, it) }

    fun cachedUsage(): Usage? = records.read(USAGE, Usage.serializer())

    /**
     * Keeping the whole Usage also keeps perLine, so a group account's per-line shares show from
     * the cache too.
     */
    suspend fun usage(): Result<Usage> = runCatching { api.usage() }
        .onSuccess { records.write(USAGE, Usage.serializer(), it) }

    private companion object {
        const val NUMBERS = "numbers"
        const val USAGE = "usage"
        val NUMBER_LIST = ListSerializer(PhoneNumber.serializer())
    }
}
