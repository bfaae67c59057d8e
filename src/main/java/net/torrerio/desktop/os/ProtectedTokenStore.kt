/*
 * Wraps the plain settings-backed token store. On Windows, the token is encrypted with DPAPI
 * through Crypt32Util and stored as Base64 under a separate key, while the user record stays in
 * the plain store. Reads prefer the sealed entry.
 */
package net.torrerio.desktop.os

import com.torrerio.shared.model.User
import com.torrerio.shared.platform.SettingsTokenStore
import com.torrerio.shared.repository.TokenStore
import com.russhwolf.settings.Settings
import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64
import net.torrerio.desktop.Env

class ProtectedTokenStore(private val settings: Settings) : TokenStore {
    private val plain = SettingsTokenStore(settings)

    override fun token(): String? {
        // A sealed value always wins. If it cannot be decrypted, open returns null and the plain
        // store is never consulted.
        settings.getStringOrNull(SEALED)?.let { return open(it) }
        val legacy = plain.token()
        // Rejects the marker so the placeholder kept beside a sealed value is never returned as a
        // token.
        return legacy.takeIf { it != null && it != MARK }
    }

    override fun save(token: String, user: User) {
        // Off Windows, or when sealing throws, the token falls back to plain storage.
        val sealed = if (Env.isWindows) seal(token) else null
        if (sealed != null) {
            // The plain store only keeps a marker; the real token lives sealed.
            plain.save(MARK, user)
            settings.putString(SEALED, sealed)
        } else {
            // Drops any earlier sealed value, which token() would otherwise still prefer.
            settings.remove(SEALED)
            plain.save(token, user)
        }
    }

    override fun clear() {
        settings.remove(SEALED)
        plain.clear()
    }

    override fun currentUser(): User? = plain.currentUser()

    /**
     * Both helpers turn any failure into null instead of throwing.
     */
    private fun seal(token: String): String? = runCatching {
        Base64.getEncoder()
            .encodeToString(Crypt32Util.cryptProtectData(token.toByteArray(Charsets.UTF_8)))
    }.getOrNull()

    private fun open(sealed: String): String? = runCatching {
        String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(sealed)), Charsets.UTF_8)
    }.getOrNull()

    private companion object {
        const val SEALED = "torrerio.auth.token.sealed"
        const val MARK = "sealed"
    }
}
