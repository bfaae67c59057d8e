/*
 * Checks that a missed call or a new text reaches the notifier only while the window is inactive,
 * using two accounts signed in against the server started by startStandIn(). live() wires each
 * account into its own Koin container and Store, and installs a Posts recorder as that Store's
 * notifier. The test drives everything on Dispatchers.Main through main(), then polls with
 * waitFor() from the test thread until the expected effect shows up. Prefs.settings is shared by
 * every Store in the class and is replaced once with empty in-memory settings before any test
 * runs.
 */
package net.torrerio.desktop

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.SipRepository
import com.torrerio.shared.repository.TokenStore
import com.torrerio.shared.sharedModule
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import net.torrerio.desktop.calling.CallEngine
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.data.LiveBackend
import net.torrerio.desktop.os.ProtectedTokenStore
import net.torrerio.desktop.state.Notifier
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.Store
import net.torrerio.stubs.StandIn
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** Missed calls and new texts reach the notifier only while the window is away, over the stand-in. */
class NotificationsTest {
    /**
     * startStandIn() runs once for the whole class, and its result is stopped after the last test,
     * so both accounts in a test talk to the same instance.
     */
    companion object {
        private lateinit var standIn: StandIn

        @BeforeClass @JvmStatic fun start() {
            standIn = startStandIn()
            Prefs.settings = PropertiesSettings(Properties())
        }

        @AfterClass @JvmStatic fun stop() = standIn.stop()
    }

    private class Posts : Notifier {
        /**
         * The list is read by waitFor() on the test thread while posts may be added on another
         * thread, so it has to be a thread-safe list.
         */
        val got = CopyOnWriteArrayList<Pair<String, String>>()
        override fun post(title: String, body: String) { got += title to body }
    }

    /** A signed-in Store wired as main() wires a live one, with its own settings. */
    private fun live(account: String, password: String): Pair<Store, Posts> {
        // Each account gets its own container with its own empty settings, so tokens stored by one
        // sign-in are not seen by the other.
        val koin = koinApplication {
            modules(sharedModule, module {
                single<Settings> { PropertiesSettings(Properties()) }
                single<TokenStore> { ProtectedTokenStore(get()) }
            })
        }.koin
        // The CallEngine is built before the Store exists, but its caller lambda reads
        // store.myNumber. That works because the lambda is only called later; until a number is
        // known it yields an empty string.
        lateinit var store: Store
        val posts = Posts()
        val phone = CallEngine(koin.get<SipRepository>(), caller = { store.myNumber.orEmpty() })
        store = Store(LiveBackend(koin), phone, posts, koin.get<AuthRepository>().sessionEnds)
        koin.close()
        // If the account offers a choice, the single offered group is taken. single() throws if
        // there is more than one, which fails the test.
        main {
            store.signIn(account, password)
            store.choosing?.let { store.choose(group = it.groups.single()) }
        }
        // Sends and calls only make sense once the peer is fully ready: signed in, texts and
        // contacts loaded, and the phone online. waitFor gives this up to 20 s.
        waitFor { store.signedIn && store.texts.isNotEmpty() && store.contactsLoaded && phone.online.value == Phone.Online.ONLINE }
        return store to posts
    }

    /**
     * runBlocking keeps the test thread blocked until the block has finished on the Main
     * dispatcher.
     */
    private fun <T> main(block: suspend () -> T): T = runBlocking(Dispatchers.Main) { block() }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // This polls every 50 ms; once 20 s have passed, check throws IllegalStateException("timed
        // out").
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    @Test fun missedCallsAndTextsWhileAway() {
        val (alice, _) = live("alice", "alice-pass")
        val (bob, posts) = live("bob", "bob-pass")
        // Alice sends from her number to Bob's. The wait loop uses delay, which suspends instead
        // of blocking, so the Main dispatcher stays free to run the send callback. Bob then polls
        // so the text reaches his Store. Whether the send succeeded is not checked, only that it
        // finished.
        fun text(body: String) = main {
            var ok: Boolean? = null
            alice.send("+14155550101", "+14155550103", body) { ok = it }
            while (ok == null) delay(50)
            bob.poll()
        }

        // In front, nothing is posted.
        text("Are you open today?")
        waitFor { bob.texts.any { it.body == "Are you open today?" } }
        // The first text arrived while the window was active. From here on the window counts as
        // away, so the next text must be posted.
        bob.windowActive = false
        text("Two loaves, please")
        waitFor { posts.got.isNotEmpty() }
        // A list of exactly one pair also proves the first text posted nothing. The title is the
        // sender's contact name and the body is the text.
        assertEquals(listOf("Alice Rivera" to "Two loaves, please"), posts.got)

        // A call Alice gives up on while it rings is a missed one.
        alice.phone.startCall("+14155550103", null)
        // Alice hangs up only once Bob's phone is ringing, so the call ends as one given up while
        // it rang, which is what counts as missed.
        waitFor { bob.phone.ui.value?.phase == Phone.Phase.INCOMING }
        alice.phone.endCall()
        waitFor { posts.got.size == 2 }
        // A missed call is posted with the translated "call_end_missed" words as title and the
        // caller's name as body, and it bumps missedHere to 1.
        assertEquals(Strings.t("call_end_missed") to "Alice Rivera", posts.got[1])
        assertEquals(1, bob.missedHere)
    }
}
