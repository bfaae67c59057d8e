/*
 * Starts a JDK HttpServer on a free loopback port once per class and points the torrerio.api
 * property at it. The server's handler logs each request to seen (method plus raw URI,
 * Authorization header, body) and replies with the status and body queued in answers under that
 * same key, or 200 "{}" when nothing is queued. Each test queues answers, calls TorreRioApi or
 * ContactsRepository, then checks the decoded results and the logged requests. seen and answers
 * live in the companion, because the server outlives each test instance, and they are concurrent
 * collections because the handler runs on the server's thread.
 */
package com.torrerio.shared

import com.russhwolf.settings.PropertiesSettings
import com.sun.net.httpserver.HttpServer
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.User
import com.torrerio.shared.network.ApiException
import com.torrerio.shared.network.ContactRequest
import com.torrerio.shared.network.LoginRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import com.torrerio.shared.platform.SettingsTokenStore
import com.torrerio.shared.repository.ContactsRepository
import java.net.InetSocketAddress
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import kotlin.test.assertFailsWith

/** The gateway client and a repository against a local HTTP server standing in for the gateway. */
class ApiClientTest {

    /**
     * A GET or DELETE logs an empty body string.
     */
    private class Seen(val call: String, val auth: String?, val body: String)

    /**
     * Backed by an empty in-memory Properties, so every instance starts with no token and no
     * cache. The token store and the record caches share it.
     */
    private val settings = PropertiesSettings(Properties())
    private val tokens = SettingsTokenStore(settings)
    private val api = TorreRioApi(tokens)

    /**
     * JUnit builds a new instance for each test method, so this clears what earlier tests logged
     * and queued and stores a fresh session.
     */
    init {
        seen.clear(); answers.clear()
        tokens.save("tok-1", User("u1", "a@b.c", "A", "B", "A B", "plus", true))
    }

    @Test fun callsUseTheirPathAndTheStoredToken() = runBlocking {
        // The unknown "extra" field must not break decoding; the assertion below expects it to be
        // dropped.
        answers["GET /api/app/contacts"] = 200 to """[{"id":"c1","name":"Anna","number":"+12125550173","favorite":true,"extra":1}]"""
        // The key uses %2B because requestURI is the raw, undecoded form, so the client must
        // percent-encode the + in the peer number.
        answers["GET /api/app/lines/last?peer=%2B16265550147"] = 200 to """{"oid":51}"""
        assertEquals(listOf(Contact("c1", "Anna", "+12125550173", true)), api.contacts())
        api.updateContact("c1", ContactRequest("Anna Li", "+12125550173", true))
        api.deleteContact("c1")
        assertEquals(51L, api.lastLine("+16265550147").oid)
        assertEquals(
            listOf("GET /api/app/contacts", "PUT /api/app/contacts/c1", "DELETE /api/app/contacts/c1", "GET /api/app/lines/last?peer=%2B16265550147"),
            seen.map { it.call },
        )
        assertTrue(seen.all { it.auth == "Bearer tok-1" })
        // seen[1] is the PUT; its body carries name, number and favorite, without the id from the
        // path.
        assertEquals("""{"name":"Anna Li","number":"+12125550173","favorite":true}""", seen[1].body)
    }

    @Test fun signInCarriesNoTokenAndARefusalIsItsCode() = runBlocking {
        val req = LoginRequest("demo", "pw", "box (Linux)", "linux")
        // The user object has only id and email, so the missing fields must decode without
        // failing.
        answers["POST /api/app/auth/login"] = 200 to """{"success":true,"token":"tok-2","user":{"id":"u2","email":"d@e.f"}}"""
        assertEquals("tok-2", api.login(req).token)
        answers["POST /api/app/auth/login"] = 401 to """{"code":"denied","message":"Wrong password"}"""
        // A 401 with a code in the body comes back as an unsuccessful result, not as an exception.
        val refused = api.login(req)
        assertFalse(refused.success)
        assertEquals("denied", refused.code)
        // Login never sends the stored tok-1.
        assertTrue(seen.all { it.auth == null })
        // No code in the answer: not a refusal but a failure.
        answers["POST /api/app/auth/login"] = 503 to "Service Unavailable"
        assertEquals(503, assertFailsWith<ApiException> { api.login(req) }.status)
    }

    @Test fun errorsAreMappedAndA401EndsTheStoredSession() = runBlocking {
        answers["GET /api/app/calls"] = 500 to """{"code":"broken","message":"Try later"}"""
        val e = assertFailsWith<ApiException> { api.calls() }
        assertEquals(listOf(500, "broken", "Try later"), listOf(e.status, e.code, e.message))

        // UNDISPATCHED starts collecting sessionEnds at once, before the 401 below is sent, so the
        // emission cannot be missed. The five-second timeout stops the test from hanging if
        // nothing is emitted.
        val ended = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { api.sessionEnds.first() } }
        // A pending session's token being refused is the caller's failure, not a session end.
        answers["POST /api/app/lines/7/select"] = 401 to """{"code":"pending"}"""
        assertFailsWith<ApiException> { api.selectLine(7, "tok-pending") }
        // The token passed explicitly is sent instead of the stored one.
        assertEquals("Bearer tok-pending", seen.last().auth)
        answers["GET /api/app/calls"] = 401 to """{"code":"elsewhere"}"""
        assertEquals(401, assertFailsWith<ApiException> { api.calls() }.status)
        // The session end carries the code from the 401 body.
        assertEquals("elsewhere", ended.await())
    }

    @Test fun repositoryCacheKeepsTheLastFetch() = runBlocking {
        val repo = ContactsRepository(api, RecordCache(settings))
        // With no earlier fetch, the fresh settings give no cached list.
        assertNull(repo.cachedList())
        answers["GET /api/app/contacts"] = 200 to """[{"id":"c2","name":"David","number":"+13105550164"}]"""
        val got = repo.list().getOrThrow()
        answers["GET /api/app/contacts"] = 502 to "{}"
        // The failed fetch leaves the cached copy in place.
        assertTrue(repo.list().isFailure)
        // Kept in the settings, so a later run (a new cache over them) reads it too.
        assertEquals(got, ContactsRepository(api, RecordCache(settings)).cachedList())
        // Clearing through a separate cache over the same settings also empties what repo reads.
        RecordCache(settings).clear()
        assertNull(repo.cachedList())
        // Clearing the cache leaves the session token untouched.
        assertEquals("tok-1", tokens.token())
    }

    companion object {
        private val seen = CopyOnWriteArrayList<Seen>()
        private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
        private lateinit var server: HttpServer

        @BeforeClass @JvmStatic fun start() {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { x ->
                val call = "${x.requestMethod} ${x.requestURI}"
                seen += Seen(call, x.requestHeaders.getFirst("Authorization"), x.requestBody.readBytes().decodeToString())
                // Calls with nothing queued still succeed, with an empty JSON object.
                val (status, body) = answers[call] ?: (200 to "{}")
                val bytes = body.toByteArray()
                x.sendResponseHeaders(status, bytes.size.toLong())
                // Closing the response body ends the exchange, so the client's call can complete.
                x.responseBody.use { it.write(bytes) }
            }
            server.start()
            // Env reads the gateway address once, so this comes before anything touches it.
            System.setProperty("torrerio.api", "http://127.0.0.1:${server.address.port}/")
        }

        /**
         * stop(0) closes the server without waiting for exchanges still in progress.
         */
        @AfterClass @JvmStatic fun stop() = server.stop(0)
    }
}
