/*
 * Backs TorreRioApi's Bearer header and AuthRepository.loggedIn, both of which read token() on
 * each call.
 */
package com.torrerio.shared.platform

import com.russhwolf.settings.Settings
import com.torrerio.shared.model.User
import com.torrerio.shared.network.ApiJson
import com.torrerio.shared.repository.TokenStore

/** Keeps the session token as given and the signed-in user as JSON in plain settings. */
class SettingsTokenStore(private val settings: Settings) : TokenStore {

    override fun token(): String? = settings.getStringOrNull(TOKEN)

    override fun save(token: String, user: User) {
        settings.putString(TOKEN, token)
        // The user is written after the token, so it is the token alone that decides loggedIn.
        settings.putString(USER, ApiJson.encodeToString(User.serializer(), user))
    }

    /**
     * Removes both keys, so loggedIn turns false at once.
     */
    override fun clear() {
        settings.remove(TOKEN)
        settings.remove(USER)
    }

    /**
     * Null when no user is kept, or when the kept JSON no longer decodes as User.
     */
    override fun currentUser(): User? =
        settings.getStringOrNull(USER)?.let { runCatching { ApiJson.decodeFromString(User.serializer(), it) }.getOrNull() }

    private companion object {
        const val TOKEN = "torrerio.auth.token"
        const val USER = "torrerio.auth.user"
    }
}
