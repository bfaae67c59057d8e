package com.torrerio.shared.network

import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.model.Usage
import com.torrerio.shared.repository.TextsPeek
import com.torrerio.shared.repository.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import net.torrerio.desktop.Env
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The gateway's JSON API under `<Env.api>/api/app/`. Calls carry the stored token as a Bearer unless
 * a token is passed in (a session not saved yet) or the call needs none. A non-2xx answer throws
 * [ApiException].
 */
class TorreRioApi(private val tokens: TokenStore) {
    /**
     * connectTimeout caps reaching the host at 15 s; callTimeout caps the whole call, reading the
     * body included, at 30 s, after which the call throws an IOException.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * tryEmit never waits: with no collector the code is lost, and once 8 codes are pending for a
     * slow collector, newer ones are dropped.
     */
    private val ended = MutableSharedFlow<String?>(extraBufferCapacity = 8)

    /** Codes of 401 answers to calls made with the stored token: the server ended the session. */
    val sessionEnds: SharedFlow<String?> = ended.asSharedFlow()

    /** A refused sign-in comes back as `success = false` with the server's code, not as a throw. */
    suspend fun login(req: LoginRequest): LoginResponse = try {
        // Auth.NONE sends no Bearer even when an old token is stored, so a 401 here never reaches
        // sessionEnds.
        ApiJson.decodeFromString(send("POST", url("auth", "login"), ApiJson.encodeToString(req), Auth.NONE))
    } catch (e: ApiException) {
        // A failure without a server code, such as a 500 with no JSON body, is still thrown; only
        // coded refusals become success = false.
        if (e.code == null) throw e
        LoginResponse(success = false, code = e.code)
    }

    suspend fun appLogout(token: String) {
        // The token is passed in because the store may already be cleared when this runs.
        send("POST", url("auth", "logout"), "{}", Auth.GIVEN, token)
    }

    suspend fun latestRelease(platform: String): LatestReleaseResponse =
        ApiJson.decodeFromString(send("GET", url("releases", "latest", query = "platform" to platform), auth = Auth.NONE))

    /** With [token] null the stored session chooses; otherwise the not yet saved one does. */
    suspend fun selectLine(oid: Long, token: String?) {
        // A 401 for a given token throws but never ends the stored session.
        send("POST", url("lines", oid.toString(), "select"), "{}", if (token == null) Auth.STORED else Auth.GIVEN, token)
    }

    suspend fun selectGroup(gid: Long, token: String?) {
        send("POST", url("groups", gid.toString(), "select"), "{}", if (token == null) Auth.STORED else Auth.GIVEN, token)
    }

    suspend fun lines(): LinesResponse = ApiJson.decodeFromString(send("GET", url("lines")))

    suspend fun setGroupDefault(oid: Long): GroupDto =
        ApiJson.decodeFromString(send("POST", url("groups", "default"), ApiJson.encodeToString(GroupDefaultRequest(oid))))

    suspend fun lastLine(peer: String): LastLineResponse =
        ApiJson.decodeFromString(send("GET", url("lines", "last", query = "peer" to peer)))

    suspend fun numbers(): List<PhoneNumber> = ApiJson.decodeFromString(send("GET", url("numbers")))

    suspend fun usage(): Usage = ApiJson.decodeFromString(send("GET", url("usage")))

    /**
     * The limit goes in the query string, as limit=50 for 50.
     */
    suspend fun messages(limit: Int): MessagesResponse =
        ApiJson.decodeFromString(send("GET", url("messages", query = "limit" to limit.toString())))

    suspend fun peek(): TextsPeek = ApiJson.decodeFromString(send("GET", url("messages", "peek")))

    suspend fun markRead(req: MarkReadRequest): CountResponse =
        ApiJson.decodeFromString(send("POST", url("messages", "read"), ApiJson.encodeToString(req)))

    suspend fun deleteMessages(req: DeleteMessagesRequest): CountResponse =
        ApiJson.decodeFromString(send("POST", url("messages", "delete"), ApiJson.encodeToString(req)))

    suspend fun deleteConversation(req: DeleteConversationRequest): CountResponse =
        ApiJson.decodeFromString(send("POST", url("messages", "delete-conversation"), ApiJson.encodeToString(req)))

    suspend fun sendSms(req: SendSmsRequest) {
        send("POST", url("sms", "send"), ApiJson.encodeToString(req))
    }

    suspend fun smsLines(): List<String> = ApiJson.decodeFromString(send("GET", url("sms", "lines")))

    suspend fun contacts(): List<Contact> = ApiJson.decodeFromString(send("GET", url("contacts")))

    suspend fun addContact(req: ContactRequest) {
        send("POST", url("contacts"), ApiJson.encodeToString(req))
    }

    suspend fun updateContact(id: String, req: ContactRequest) {
        send("PUT", url("contacts", id), ApiJson.encodeToString(req))
    }

    suspend fun deleteContact(id: String) {
        send("DELETE", url("contacts", id))
    }

    suspend fun calls(): List<CallLogEntry> = ApiJson.decodeFromString(send("GET", url("calls")))

    suspend fun markVoicemailRead(id: String) {
        send("POST", url("voicemails", id, "read"), "{}")
    }

    suspend fun sipConfig(): SipConfig = ApiJson.decodeFromString(send("GET", url("sip-config")))

    private enum class Auth { STORED, GIVEN, NONE }

    /** Every address goes through Env.allow, so local-only runs never reach a public host. */
    private fun url(vararg path: String, query: Pair<String, String>? = null): String {
        // addPathSegments splits "api/app" into two segments, while addPathSegment percent-encodes
        // each part, so an id containing '/' stays one segment.
        val b = Env.api.toHttpUrl().newBuilder().addPathSegments("api/app")
        path.forEach { b.addPathSegment(it) }
        // The value is percent-encoded by the builder, so a peer number can be passed as it is.
        query?.let { b.addQueryParameter(it.first, it.second) }
        return Env.allow(b.build().toString())
    }

    /** Runs the blocking call on the IO pool and returns the answer's body text. */
    private suspend fun send(
        method: String,
        url: String,
        body: String? = null,
        auth: Auth = Auth.STORED,
        token: String? = null,
    ): String = withContext(Dispatchers.IO) {
        // Chosen before the request so the 401 check below knows whether the stored token was
        // used.
        val bearer = when (auth) {
            // Read on every call, so a token saved or cleared meanwhile applies to the next
            // request.
            Auth.STORED -> tokens.token()
            // GIVEN with a null token sends no Authorization header.
            Auth.GIVEN -> token
            Auth.NONE -> null
        }
        // OkHttp rejects POST and PUT without a body, so those calls always pass one, "{}" at
        // least; GET and DELETE pass none.
        val request = Request.Builder().url(url)
            .method(method, body?.toRequestBody(JSON))
            .apply { bearer?.let { header("Authorization", "Bearer $it") } }
            .build()
        // use closes the response even when the throw below leaves early.
        http.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // A body that isn't the error JSON, such as an HTML page or nothing at all, yields
                // a null code and message.
                val err = runCatching { ApiJson.decodeFromString<ErrorBody>(text) }.getOrNull()
                // Only the stored session can be ended by the server; a refused pending token or
                // sign-in is the caller's own failure.
                if (r.code == 401 && auth == Auth.STORED && bearer != null && err?.code != null) ended.tryEmit(err.code)
                // ApiException is an IOException; the repositories' runCatching turns it into a
                // failed Result.
                throw ApiException(r.code, err?.code, err?.message)
            }
            // An empty body comes back as "", which decodeFromString rejects; calls that ignore
            // the answer never decode it.
            text
        }
    }

    private companion object {
        /**
         * The charset makes OkHttp encode bodies as UTF-8, so non-ASCII names and texts survive.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
