package com.torrerio.shared.platform

import com.russhwolf.settings.Settings
import com.torrerio.shared.network.ApiJson
import kotlinx.serialization.KSerializer

/**
 * The last successful answer of each fetch, kept as JSON in the app's settings so the screens have
 * something to show before the network answers. Belongs to one account: cleared on every sign-in
 * and sign-out.
 */
class RecordCache(private val settings: Settings) {

    /**
     * The prefix keeps records apart from the token and other settings, so clear() removes records
     * only.
     */
    fun <T> write(key: String, serializer: KSerializer<T>, value: T) {
        settings.putString(PREFIX + key, ApiJson.encodeToString(serializer, value))
    }

    /** Null when nothing was kept, or when what was kept no longer reads as [serializer]'s type. */
    fun <T> read(key: String, serializer: KSerializer<T>): T? =
        settings.getStringOrNull(PREFIX + key)?.let { runCatching { ApiJson.decodeFromString(serializer, it) }.getOrNull() }

    fun clear() {
        // The keys are filtered into a new list first, so nothing is removed while the settings
        // keys are walked.
        settings.keys.filter { it.startsWith(PREFIX) }.forEach(settings::remove)
    }

    private companion object {
        const val PREFIX = "torrerio.records."
    }
}
