/*
 * Runs the live client path against the StandIn server, started once for the class. Each App
 * builds its own Koin graph over in-memory settings. Tests sign in through LiveBackend, exchange
 * texts, edit contacts, end sessions and place calls between two CallEngines. The class start must
 * finish before any App is built, since it sets the system properties that point the client at the
 * server. One account is placed straight on its single line; the other must choose a group before
 * it counts as signed in.
 */
package net.torrerio.desktop

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Direction
import com.torrerio.shared.network.ApiException
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.SipRepository
import com.torrerio.shared.repository.TokenStore
import com.torrerio.shared.sharedModule
import java.util.Properties
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.torrerio.desktop.calling.CallEngine
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.data.LiveBackend
import net.torrerio.desktop.data.SignIn
import net.torrerio.desktop.os.ProtectedTokenStore
import net.torrerio.stubs.StandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The live path against the stand-in in stubs/: the Koin module and LiveBackend over HTTP, and two
 * CallEngines over its SIP WebSocket in quiet mode.
 */
class LiveStandInTest {

    /** One app's wiring as main() builds it, each with its own settings. */
    private class App {
        /**
         * A private Koin application per App keeps two Apps in one test on separate settings and
         * tokens.
         */
        private val koin = koinApplication {
            modules(sharedModule, module {
                single<Settings> { PropertiesSettings(Properties()) }
                single<TokenStore> { ProtectedTokenStore(get()) }
            })
        }
        /**
         * These initializers run before the init block below, so each object is taken from Koin
         * before it is closed.
         */
        val backend = LiveBackend(koin.koin)
        val tokens = koin.koin.get<TokenStore>()
        val api = koin.koin.get<TorreRioApi>()
        val auth = koin.koin.get<AuthRepository>()
        val sip = koin.koin.get<SipRepository>()

        // A module object keeps its singletons, so this app lets go of them for the next one to
        // get its own (main starts one Koin per process).
        init { koin.close() }
    }

    /**
     * The single-line account must reach Done straight from signIn.
     */
    private fun alice() = App().also { assertEquals(SignIn.Done, runBlocking { it.backend.signIn("alice", "alice-pass") }) }

    /**
     * The group account answers with Choose; using its only group completes the sign-in, and
     * single() fails if there is not exactly one group.
     */
    private fun bob() = App().also { app ->
        runBlocking {
            val choose = app.backend.signIn("bob@example.com", "bob-pass") as SignIn.Choose
            app.backend.useGroup(choose.groups.single()).getOrThrow()
        }
    }

    /**
     * Polls every 50 ms; withTimeout throws once ms have passed, so a stuck test fails instead of
     * hanging.
     */
    private fun waitUntil(what: String, ms: Long = 15_000, ok: () -> Boolean) = runBlocking {
        withTimeout(ms) { while (!ok()) delay(50) }
        Unit
    }.also { assertTrue(what, ok()) }

    @Test fun signInAndLineChoice() = runBlocking {
        val a = App().backend
        // A wrong password gives Failed, carrying the localized denial text.
        assertEquals(SignIn.Failed(Strings.t("login_err_denied")), a.signIn("alice", "wrong-pass"))
        assertFalse(a.signedIn())
        // The single-line account is placed on its line by the server; the name is trimmed and lowercased.
        assertEquals(SignIn.Done, a.signIn("  Alice ", "alice-pass"))
        assertTrue(a.signedIn())
        assertEquals(listOf("+14155550101"), a.numbers().getOrThrow().map { it.e164 })

        val b = App().backend
        val choose = b.signIn("bob", "bob-pass") as SignIn.Choose
        assertEquals(listOf("+14155550104"), choose.lines.map { it.e164 })
        // The group's two member lines are listed apart from the account's own line in lines.
        assertEquals(listOf("+14155550102", "+14155550103"), choose.groups.single().members.map { it.e164 })
        // Held back until a line is chosen.
        assertFalse(b.signedIn())
        b.useGroup(choose.groups.single()).getOrThrow()
        assertTrue(b.signedIn())
        assertTrue(b.choices().getOrThrow().groups.single().current)
        // Once the group is chosen, the numbers that can text are its members.
        assertEquals(listOf("+14155550102", "+14155550103"), b.textLines().getOrThrow())
    }

    @Test fun textArrivesInTheOtherAccount() = runBlocking {
        val a = alice().backend
        val b = bob().backend
        // The recipient is given in national format; the checks below show it reached the matching
        // E.164 member line.
        a.sendText("+14155550101", "(415) 555-0103", "Two loaves, please").getOrThrow()
        val got = b.texts().getOrThrow().single { it.body == "Two loaves, please" }
        assertEquals(Direction.INBOUND, got.direction)
        assertEquals("+14155550101" to "+14155550103", got.fromNumber to got.toNumber)
        assertFalse(got.read)
        assertEquals(got.id, b.peekTexts().getOrThrow().latestId)
        // One unread text in that conversation, so markRead returns 1.
        assertEquals(1, b.markRead("+14155550101", "+14155550103").getOrThrow())
        val sent = a.texts().getOrThrow().single { it.body == "Two loaves, please" }
        assertEquals("delivered", a.textStatuses()[sent.id])
        // A number that cannot text is refused with the server's message.
        assertEquals("This number can't send texts.", a.sendText("+14155550104", "+14155550103", "x").exceptionOrNull()?.message)
    }

    @Test fun contactsAddEditDelete() = runBlocking {
        val b = bob().backend
        b.addContact("Rosa Diaz", "+17185550144").getOrThrow()
        val added = b.contacts().getOrThrow().single { it.name == "Rosa Diaz" }
        b.updateContact(added.id, "Rosa M. Diaz", "+17185550145", favorite = true).getOrThrow()
        val edited = b.contacts().getOrThrow().single { it.id == added.id }
        assertEquals(Triple("Rosa M. Diaz", "+17185550145", true), Triple(edited.name, edited.number, edited.favorite))
        b.deleteContact(added.id).getOrThrow()
        assertTrue(b.contacts().getOrThrow().none { it.id == added.id })
        // A second delete of the same id fails with an ApiException whose status is 404.
        assertEquals(404, (b.deleteContact(added.id).exceptionOrNull() as ApiException).status)
    }

    @Test fun refusedTokensEndTheSession() = runBlocking {
        val first = alice()
        // UNDISPATCHED subscribes to sessionEnds before the second sign-in, so its signal cannot
        // be missed.
        val ends = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { first.auth.sessionEnds.first() }
        // The same account signing in on another computer takes the line over.
        val second = alice()
        val refused = first.backend.contacts().exceptionOrNull() as ApiException
        // The first App's token is refused with 401 and code "elsewhere", and sessionEnds emits
        // the same code.
        assertEquals(401 to "elsewhere", refused.status to refused.code)
        assertEquals("elsewhere", withTimeout(5_000) { ends.await() })

        // Signing out ends the session at the server: its token is refused from then on.
        val token = second.tokens.token()!!
        second.backend.signOut()
        assertFalse(second.backend.signedIn())
        val api = second.api
        // The refusal may follow signOut's return, so this polls until selectLine with the old
        // token fails.
        waitUntil("the token is refused") { runBlocking { runCatching { api.selectLine(101, token) }.isFailure } }
        assertEquals("expired", (runCatching { api.selectLine(101, token) }.exceptionOrNull() as ApiException).code)
    }

    @Test fun callBetweenTwoEngines() {
        val alice = alice()
        val bob = bob()
        // Each engine's caller returns the number it places calls from.
        val a = CallEngine(alice.sip, caller = { "+14155550101" })
        val b = CallEngine(bob.sip, caller = { "+14155550102" })
        a.goOnline()
        b.goOnline()
        waitUntil("both online") { a.online.value == Phone.Online.ONLINE && b.online.value == Phone.Online.ONLINE }
        assertEquals(listOf("+14155550102", "+14155550103"), b.groupLines.value.map { it.e164 })
        // Once online, a refresh shows at once what changed at the server, here the group's default.
        runBlocking { bob.backend.setGroupDefault(103).getOrThrow() }
        b.refreshState()
        // The shorter 2 s limit checks that refreshState shows the change promptly.
        waitUntil("the new default shows", 2_000) { b.groupLines.value.single { it.isDefault }.oid == 103L }
        // Puts the default back to 102, leaving the group as it was.
        runBlocking { bob.backend.setGroupDefault(102).getOrThrow() }

        a.startCall("+14155550103")
        waitUntil("B rings") { b.ui.value?.phase == Phone.Phase.INCOMING }
        // peer is the caller's number, and line is the member line that was dialled.
        assertEquals("+14155550101" to "+14155550103", b.ui.value!!.peer to b.ui.value!!.line)
        waitUntil("A hears ringing") { a.ui.value?.phase == Phone.Phase.RINGING_OUT }
        b.answerCall()
        waitUntil("both active") { a.ui.value?.phase == Phone.Phase.ACTIVE && b.ui.value?.phase == Phone.Phase.ACTIVE }
        a.endCall()
        waitUntil("B ends") { b.ui.value?.phase != Phone.Phase.ACTIVE }
        // A call answered and then ended by the other side is not missed and has no endKey.
        assertEquals(null to false, b.ui.value?.endKey to (b.ui.value?.missed == true))

        // Rung but not answered: a missed call for B.
        waitUntil("A is free") { a.ui.value == null }
        a.startCall("+14155550102")
        waitUntil("B rings again") { b.ui.value?.phase == Phone.Phase.INCOMING }
        a.endCall()
        waitUntil("B missed it") { b.ui.value?.missed == true }

        // Both logs are written when the call ends at the stand-in.
        fun bobs() = runBlocking { bob.backend.calls().getOrThrow() }.filter { it.peerNumber == "+14155550101" }
        waitUntil("B's log has the missed call") { bobs().firstOrNull()?.status == "missed" }
        // The newest call comes first: the missed call on 102, then the completed call on 103.
        assertEquals(listOf("missed" to "+14155550102", "completed" to "+14155550103"), bobs().take(2).map { it.status to it.lineNumber })
        val alices = runBlocking { alice.backend.calls().getOrThrow() }.take(2)
        // The caller's log records the unanswered call as no_answer, not missed.
        assertEquals(listOf("no_answer", "completed"), alices.map { it.status })
        assertTrue(alices.all { it.direction == Direction.OUTBOUND && it.lineNumber == "+14155550101" })
        a.goOffline()
        b.goOffline()
    }

    companion object {
        private lateinit var standIn: StandIn

        @BeforeClass @JvmStatic fun start() {
            standIn = startStandIn()
        }

        @AfterClass @JvmStatic fun stop() = standIn.stop()
    }
}
