/*
 * Drives the Calls tab of the demo accounts through the Compose test rule: runs of calls from the
 * same number, the missed and line filters, the detail pane, and voicemail playback. Most tests
 * build a Store over a DemoBackend, sometimes wrapped by delegation so one method returns
 * different data. filterRules checks shownCalls directly, with filter index 0, 1 and 2 and an
 * optional line. Voicemail tests observe Toast.current and VoicemailPlayer.playing, which are
 * global state, and the sound test counts open audio lines across every mixer.
 */
package net.torrerio.desktop.feature

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import java.util.Properties
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.emptyFlow
import net.torrerio.desktop.calling.VoicemailPlayer
import net.torrerio.desktop.data.Backend
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.demoStore
import net.torrerio.desktop.iconNear
import net.torrerio.desktop.os.TrayNotifier
import net.torrerio.desktop.showApp
import net.torrerio.desktop.state.ContactPane
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.tr
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.Toast
import net.torrerio.desktop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test

/** The Calls tab of the demo accounts, driven as a user would, and the rule behind its filters. */
class CallsTest {
    @get:Rule val rule = createComposeRule()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * hasClickAction keeps any plain text with the same words from matching, so the click lands on
     * the tab itself.
     */
    private fun openCalls() = rule.onNode(hasText(tr("nav_calls")) and hasClickAction()).performClick()

    // The group demo account, where the newest caller has rung once more, so the list opens on a run.
    private fun groupStore(): Store {
        // Settings, language and clock are fixed first, so stored prefs, labels and relative times
        // are the same on every run.
        Prefs.settings = PropertiesSettings(Properties())
        Strings.refreshSystem("en")
        AppClock.pin(DemoBackend.NOW, DemoBackend.ZONE)
        val demo = DemoBackend(true)
        // An inbound missed call from a number the demo log already has, stamped at the demo's
        // NOW, so the top of the list shows that number as a run of two.
        val again = CallLogEntry("k0", Direction.INBOUND, "(626) 555-0147", "missed", 0, DemoBackend.NOW.toString(), null, 0, false, DemoBackend.MINE)
        // Both keptCalls and calls are overridden, so the cached list and the fetched one both
        // include the extra entry; everything else goes to the demo.
        val backend = object : Backend by demo {
            override fun keptCalls() = listOf(again) + demo.keptCalls()
            override suspend fun calls() = Result.success(keptCalls())
        }
        return Store(backend, DemoPhone(demo.demoMembers), TrayNotifier(), emptyFlow())
    }

    @Test fun listShowsRunsAndFilters() {
        val store = groupStore()
        store.missedHere = 2
        rule.showApp(store)
        openCalls()
        // Opening the tab clears the missed count once the calls have loaded.
        rule.waitFor { store.callsLoaded && store.missedHere == 0 }
        rule.onNodeWithText("(626) 555-0147 (2)").assertExists()
        rule.onNodeWithText("David Lin").assertExists()

        // The missed filter hides answered calls, and the run of two stays because both of its
        // calls were missed.
        rule.onNodeWithText(tr("calls_missed")).performClick()
        rule.waitFor { !shows("David Lin") }
        assertTrue(shows("(626) 555-0147 (2)") && shows("王师傅 搬家") && shows("周会计"))
        assertFalse(shows("陈雨桐"))

        rule.onNodeWithText(tr("calls_all")).performClick()
        rule.onNodeWithText(tr("calls_all_lines")).performClick()
        rule.onNodeWithText("(213) 555-0107 · 售后").performClick()
        rule.waitFor { !shows("David Lin") }
        // The picked line is stored as +12135550107 even though the menu shows it in national
        // form, and the run is hidden because it is on another line.
        assertEquals("+12135550107", store.nav.lineFilter)
        assertEquals(1, rule.onAllNodesWithText("陈雨桐").fetchSemanticsNodes().size)
        assertFalse(shows("(626) 555-0147 (2)"))
    }

    @Test fun detailAddsTheStrangerAndCallsBack() {
        val store = demoStore()
        rule.showApp(store)
        openCalls()
        rule.onNodeWithText("(626) 555-0147").performClick()
        // The detail pane keys on the peer in international form.
        rule.waitFor { store.nav.callPeer == "+16265550147" }

        rule.onNodeWithText(tr("calls_add_contact")).performClick()
        rule.waitFor { store.nav.tab == Tab.Contacts }
        // Adding the stranger opens a new-contact pane filled in with the peer's number.
        assertEquals(ContactPane.New("+16265550147"), store.nav.contact)

        // Back on the tab, the peer's detail is still open.
        openCalls()
        // The detail opened before is still shown on returning to the tab, so its call button
        // starts an outgoing call to that peer.
        rule.onNodeWithText(tr("call")).performClick()
        rule.waitFor { store.phone.ui.value != null }
        assertEquals("+16265550147", store.phone.ui.value!!.peer)
        assertTrue(store.phone.ui.value!!.outgoing)
    }

    @Test fun voicemailWithoutAudioSaysSoAndIsHeard() {
        val store = demoStore()
        Toast.current.value = null
        rule.showApp(store)
        openCalls()
        // The icon next to the "32s" duration plays the voicemail. The demo has no audio for it,
        // so the attempt fails.
        rule.iconNear(hasText("32s")).performClick()
        rule.waitFor { Toast.current.value?.text == tr("lite_vm_failed") }
        // The voicemail counts as read even though playback failed, and nothing is left playing.
        assertTrue(store.calls.first { it.voicemailId == "v1" }.voicemailRead)
        assertNull(VoicemailPlayer.playing.value)
    }

    // Play, stop and play again while the audio still loads: one clip plays, and a stop leaves none
    // open. Needs a sound device (.ci/run starts a null one).
    @Test fun voicemailTappedAgainWhileLoadingPlaysOneClip() {
        // The test is skipped where no audio clip can be opened.
        assumeTrue(runCatching { AudioSystem.getClip().close() }.isSuccess)
        fun openLines() = AudioSystem.getMixerInfo().sumOf { AudioSystem.getMixer(it).sourceLines.size }
        // The audio is held back until completed, so all three taps land while it is still
        // loading.
        val audio = CompletableDeferred<ByteArray>()
        val demo = demoStore()
        val backend = object : Backend by demo.backend {
            override suspend fun voicemailAudio(id: String) = audio.await()
        }
        rule.showApp(Store(backend, demo.phone, TrayNotifier(), emptyFlow()))
        openCalls()
        val play = rule.iconNear(hasText("32s"))
        repeat(3) { play.performClick() }
        audio.complete(javaClass.getResourceAsStream("/ringtones/ring_soft.wav")!!.readBytes())
        rule.waitFor { openLines() > 0 }
        Thread.sleep(500)
        VoicemailPlayer.stop()
        // After stop, no source line stays open on any mixer, which shows that only one clip was
        // left to close.
        assertEquals(0, openLines())
    }

    /**
     * The id is built from status and line so the four entries differ. The time is fixed because
     * only the filter rules matter here.
     */
    private fun entry(dir: Direction, status: String, line: String?, vm: String? = null) =
        CallLogEntry("c$status$line", dir, "+14155550126", status, 0, "2026-11-19T10:00:00Z", vm, 0, false, line)

    @Test fun filterRules() {
        val voicemail = entry(Direction.INBOUND, "missed", "+12135550182", vm = "v1")
        val missed = entry(Direction.INBOUND, "missed", null)
        val noAnswer = entry(Direction.OUTBOUND, "no_answer", "(213) 555-0107")
        val answered = entry(Direction.INBOUND, "completed", "+12135550107")
        val all = listOf(voicemail, missed, noAnswer, answered)
        // Filter 0 with no line keeps every call, in order.
        assertEquals(all, shownCalls(all, 0, null))
        // Missed is an incoming call nobody took, voicemail or not; an unanswered outgoing call is not.
        assertEquals(listOf(voicemail, missed), shownCalls(all, 1, null))
        // Filter 2 keeps only the calls that have a voicemail id.
        assertEquals(listOf(voicemail), shownCalls(all, 2, null))
        // A line matches however it is written; a call without a line is on none; filters combine.
        assertEquals(listOf(noAnswer, answered), shownCalls(all, 0, "+1 213-555-0107"))
        // Only the entries written "(213) 555-0107" and "+12135550107" are on that line. Neither
        // is a missed call, so the combined filters leave nothing.
        assertEquals(emptyList<CallLogEntry>(), shownCalls(all, 1, "2135550107"))
    }
}
