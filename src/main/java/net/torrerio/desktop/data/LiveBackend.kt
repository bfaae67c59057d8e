/*
 * Implements the desktop Backend by delegating most calls to shared repositories resolved from
 * Koin, and calls the API directly for login, release lookup and voicemail audio. Sign-in goes
 * through the API. When the server names neither a current line nor a current group but sends a
 * line list, the token and user are parked in pending. They stay there until useLine, useGroup or
 * cancelChoice settles them. Each saved session clears the record cache first, and tokens that are
 * given up are logged out on a background IO scope without waiting.
 */
package net.torrerio.desktop.data

import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineChoices
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.LineState
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.Usage
import com.torrerio.shared.model.User
import com.torrerio.shared.network.LoginRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.ReleaseDto
import com.torrerio.shared.platform.RecordCache
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.ContactsRepository
import com.torrerio.shared.repository.LineRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.SmsRepository
import com.torrerio.shared.repository.TextsPeek
import com.torrerio.shared.repository.TokenStore
import com.torrerio.shared.repository.VoiceRepository
import com.torrerio.shared.repository.toGroup
import com.torrerio.shared.repository.toLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.torrerio.desktop.Env
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.Koin
import java.util.concurrent.TimeUnit

/**
 * The desktop's backend, built on the shared repositories resolved from Koin.
 */
class LiveBackend(koin: Koin) : Backend {
    private val api = koin.get<TorreRioApi>()
    private val tokens = koin.get<TokenStore>()
    private val records = koin.get<RecordCache>()
    private val auth = koin.get<AuthRepository>()
    private val lines = koin.get<LineRepository>()
    private val numbers = koin.get<NumberRepository>()
    private val messages = koin.get<MessageRepository>()
    private val sms = koin.get<SmsRepository>()
    private val people = koin.get<ContactsRepository>()
    private val voice = koin.get<VoiceRepository>()
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later background
     * logouts can still run; the IO dispatcher suits these network calls.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Built on first use by voicemailAudio; the 30-second call timeout bounds the whole exchange,
     * including reading the body.
     */
    private val http by lazy { OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build() }

    /**
     * The first element is the server token and the second the mapped user. Both are set together
     * only in signIn's choose branch and cleared after a successful useLine or useGroup, or by
     * cancelChoice.
     */
    private var pending: Pair<String, User>? = null // session held while the line menu is open

    override fun signedIn() = auth.loggedIn()

    override suspend fun signIn(account: String, password: String): SignIn {
        // Any exception from the login call becomes null, which is reported as the generic
        // unavailable error.
        val response = runCatching {
            api.login(
                LoginRequest(
                    // Case-insensitive: trim and lowercase the account before sending.
                    account = account.trim().lowercase(),
                    password = password,
                    deviceName = Env.deviceName,
                    platform = Env.platform,
                ),
            )
        }.getOrNull() ?: return SignIn.Failed(Strings.t("login_err_unavailable"))
        val token = response.token
        val user = response.user
        // A reply counts as a success only when the flag is true and both token and user are
        // present; otherwise the server code picks the message.
        if (!response.success || token == null || user == null)
            return SignIn.Failed(loginError(response.code))
        val lineList = response.lines
        val groups = response.groups.orEmpty().map { it.toGroup() }
        // The choice branch runs only when the server assigned no line or group and did send a
        // list. For example, currentLine and currentGroup both null with lines [] and groups [g]
        // gives Choose([], [g]), while a null list saves the session at once.
        if (response.currentLine == null && response.currentGroup == null && lineList != null) {
            if (lineList.isEmpty() && groups.isEmpty()) {
                // The token the server just issued cannot be used, so it is released in the
                // background before the failure is returned.
                logout(token)
                return SignIn.Failed(Strings.t("line_none"))
            }
            // Without groups, at least one line of the flat list must be active.
            if (groups.isEmpty() && lineList.none { it.toLine().state == LineState.ACTIVE }) {
                logout(token)
                return SignIn.Failed(Strings.t("line_none_usable"))
            }
            // The token is not written to the TokenStore yet, so signedIn() does not change while
            // the line menu is open.
            pending = token to user.toUser()
            return SignIn.Choose(lineList.map { it.toLine() }, groups)
        }
        save(token, user.toUser())
        return SignIn.Done
    }

    /**
     * Both "wrong_password" and "denied" show the same denied message, and a null or unknown code
     * falls back to the unavailable message.
     */
    private fun loginError(code: String?): String = Strings.t(
        when (code) {
            "wrong_password" -> "login_err_denied"
            "disabled" -> "login_err_disabled"
            "suspended" -> "login_err_suspended"
            "expired" -> "login_err_expired"
            "too_many_attempts" -> "login_err_too_many"
            "denied" -> "login_err_denied"
            else -> "login_err_unavailable"
        },
    )

    /** Store the session and drop any cached records from a previous account. */
    private fun save(token: String, user: User) {
        // Clearing before storing the token keeps a new account from seeing records cached under
        // the previous one.
        records.clear()
        tokens.save(token, user)
    }

    private fun logout(token: String) {
        // Fire and forget: the result is ignored and any failure is swallowed, so callers never
        // wait on or see the server logout.
        background.launch { runCatching { api.appLogout(token) } }
    }

    override suspend fun useLine(line: Line): Result<Unit> {
        // With no parked session, both values are null, select receives a null token and nothing
        // is saved.
        val (token, user) = pending ?: (null to null)
        // The session is saved only inside map, that is, after the selection succeeds. On failure
        // pending is kept so the user can pick again.
        return lines.select(line.oid, token).map {
            if (token != null) {
                // The non-null assertion holds because pending always stores a token together with
                // its user.
                save(token, user!!)
                pending = null
            }
        }
    }

    /**
     * Same flow as useLine, but it selects a group by its gid.
     */
    override suspend fun useGroup(group: LineGroup): Result<Unit> {
        val (token, user) = pending ?: (null to null)
        return lines.selectGroup(group.gid, token).map {
            if (token != null) {
                save(token, user!!)
                pending = null
            }
        }
    }

    override fun cancelChoice() {
        // The parked token was never saved, so it is logged out on the server rather than left
        // active.
        pending?.let { logout(it.first) }
        pending = null
    }

    override suspend fun choices(): Result<LineChoices> = lines.choices()

    override fun signOut() = auth.logout()

    override fun dropSession() {
        // Forget the credentials locally without calling the server, and drop
        // the cached data with them.
        tokens.clear()
        records.clear()
    }

    // Kept data, read from the repositories' caches.
    override fun keptChoices(): LineChoices? = lines.cachedChoices()
    override fun keptNumbers(): List<PhoneNumber>? = numbers.cachedMyNumbers()
    override suspend fun numbers(): Result<List<PhoneNumber>> = numbers.myNumbers()
    override fun keptCalls(): List<CallLogEntry>? = voice.cachedHistory()
    override suspend fun calls(): Result<List<CallLogEntry>> = voice.history()
    override fun keptTexts(): List<Message>? = messages.cached()
    override suspend fun texts(): Result<List<Message>> = messages.messages(200)
    override fun textStatuses(): Map<String, String> = messages.cachedStatuses()

    override suspend fun peekTexts(): Result<TextsPeek> = messages.peek()
    override suspend fun markRead(peer: String, line: String?) = messages.markRead(peer, line)
    override suspend fun sendText(from: String, to: String, body: String): Result<Unit> =
        sms.send(from, to, body)
    override suspend fun deleteTexts(ids: List<String>): Result<Int> = messages.delete(ids)
    override suspend fun deleteConversation(peer: String, line: String?, upTo: String?, shown: List<String>): Result<Int> =
        messages.deleteConversation(peer, line, upTo, shown)
    override fun keptTextLines(): List<String>? = sms.cachedOpenLines()
    override suspend fun textLines(): Result<List<String>> = sms.openLines()
    override fun keptContacts(): List<Contact>? = people.cachedList()
    override suspend fun contacts(): Result<List<Contact>> = people.list()
    override suspend fun addContact(name: String, number: String): Result<Unit> = people.add(name, number)
    override suspend fun updateContact(id: String, name: String, number: String, favorite: Boolean): Result<Unit> =
        people.update(id, name, number, favorite)
    override suspend fun deleteContact(id: String): Result<Unit> = people.delete(id)
    override fun keptUsage(): Usage? = numbers.cachedUsage()
    override suspend fun usage(): Result<Usage> = numbers.usage()
    override suspend fun setGroupDefault(oid: Long): Result<LineGroup> =
        lines.setGroupDefault(oid)

    /**
     * Any failure from the repository is reported as null, the same as having no last line.
     */
    override suspend fun lastLine(peer: String): Long? = lines.lastLine(peer).getOrNull()

    override suspend fun latestRelease(): ReleaseDto? {
        // Without a release channel in Env, no request is made. A failed or empty lookup also
        // yields null.
        val platform = Env.release ?: return null
        return runCatching { api.latestRelease(platform) }.getOrNull()?.release
    }

    override suspend fun voicemailHeard(id: String) {
        voice.markVoicemailRead(id)
    }

    /** Downloads a voicemail's audio with the stored token; null when signed out
     *  or when the request fails. */
    override suspend fun voicemailAudio(id: String): ByteArray? = withContext(Dispatchers.IO) {
        val token = tokens.token() ?: return@withContext null
        val url = Env.allow("${Env.api}/api/app/voicemails/$id/audio")
        // The stored token is sent as a Bearer credential, the same one tokens.save recorded at
        // sign-in.
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        runCatching {
            // use closes the response. A non-2xx status or a missing body gives null, and thrown
            // network errors become null through runCatching.
            http.newCall(request).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }.getOrNull()
    }
}
