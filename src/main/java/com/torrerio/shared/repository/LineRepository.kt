package com.torrerio.shared.repository

import com.torrerio.shared.model.LineChoices
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache

class LineRepository(private val api: TorreRioApi, private val records: RecordCache) {

    /** [token] is a session not saved yet; null selects with the stored one. */
    suspend fun select(oid: Long, token: String?): Result<Unit> = runCatching { api.selectLine(oid, token) }

    suspend fun selectGroup(gid: Long, token: String?): Result<Unit> = runCatching { api.selectGroup(gid, token) }

    suspend fun choices(): Result<LineChoices> = runCatching {
        // Mapped to the model before caching, so cachedChoices() reads the same type choices()
        // returns.
        api.lines().let { r -> LineChoices(r.lines.map { it.toLine() }, r.groups.map { it.toGroup() }) }
    }.onSuccess { records.write(CHOICES, LineChoices.serializer(), it) }

    /**
     * Null before the first successful fetch, after any sign-in or sign-out, or when the kept JSON
     * no longer decodes.
     */
    fun cachedChoices(): LineChoices? = records.read(CHOICES, LineChoices.serializer())

    /** The kept choices take the updated group too, so they show the new default before the next fetch. */
    suspend fun setGroupDefault(oid: Long): Result<LineGroup> = runCatching { api.setGroupDefault(oid).toGroup() }
        .onSuccess { g ->
            cachedChoices()?.let { c ->
                records.write(CHOICES, LineChoices.serializer(), c.copy(groups = c.groups.map { if (it.gid == g.gid) g else it }))
            }
        }

    /** The oid of the line last used with [peer]; null when none is remembered. */
    suspend fun lastLine(peer: String): Result<Long?> = runCatching { api.lastLine(peer).oid }

    private companion object {
        const val CHOICES = "choices"
    }
}
