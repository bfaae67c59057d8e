package net.torrerio.desktop.state

import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.Message
import java.time.ZonedDateTime
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.feature.Piece
import net.torrerio.desktop.feature.piecesOf
import net.torrerio.desktop.os.TrayNotifier
import net.torrerio.desktop.ui.AppClock
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules texting rests on: thread keys and unread counts, day and run grouping, drafts, reply lines. */
class ThreadsTest {
    /**
     * The settings live in memory and the strings are English. The clock is pinned to the demo's
     * now and zone, so the Today and Yesterday labels agree with at().
     */
    init {
        Prefs.settings = PropertiesSettings(Properties())
        Strings.refreshSystem("en")
        AppClock.pin(DemoBackend.NOW, DemoBackend.ZONE)
    }

    private val mine = DemoBackend.MINE
    private val front = "+12135550107"

    // Los Angeles wall time on 19 Nov 2026 (the demo's today) minus [daysAgo].
    private fun at(daysAgo: Long, h: Int, m: Int) =
        ZonedDateTime.of(2026, 11, 19, h, m, 0, 0, DemoBackend.ZONE).minusDays(daysAgo).toInstant().toString()

    /**
     * Inbound texts default to read and to our line [mine]. Outbound texts are always read.
     */
    private fun inn(id: String, from: String, at: String, read: Boolean = true, to: String = mine) =
        Message(id, null, Direction.INBOUND, from, to, "in $id", at, read)
    private fun out(id: String, to: String, at: String, from: String = mine) =
        Message(id, null, Direction.OUTBOUND, from, to, "out $id", at, true)

    @Test fun threadsKeyOnOurLineAndThePeerAndCountOnlyUnreadInbound() {
        val texts = listOf(
            inn("a1", "+14155550126", at(0, 9, 0), read = false),
            inn("a2", "(415) 555-0126", at(0, 9, 5), read = false),
            out("a3", "4155550126", at(0, 9, 10)),
            inn("b1", "+14155550126", at(1, 8, 0), read = false, to = front),
            inn("c1", "", at(0, 12, 0), read = false),
            inn("d1", "+13105550164", at(0, 11, 0)),
        )
        val threads = threadsOf(texts)
        // Newest first; the blank peer is dropped; one person on two of our lines is two threads.
        assertEquals(listOf("d1", "a3", "b1"), threads.map { it.last.id })
        // Only unread inbound texts count. a1 and a2 give 2 but a3, being outbound, does not. d1
        // is read, so it gives 0.
        assertEquals(listOf(0, 2, 1), threads.map { it.unread })
        assertEquals(listOf(mine, mine, front), threads.map { it.line })
        // A key pairs the 10-digit forms of our line and the peer. "(415) 555-0126" and
        // "4155550126" both key to 4155550126.
        assertEquals(ThreadKey("2135550182", "4155550126"), threads[1].key)
        // Whatever order the texts come in, a thread's texts come back oldest first.
        assertEquals(listOf("a1", "a2", "a3"), textsOf(texts.shuffled(), threads[1].key).map { it.id })
    }

    @Test fun daysSplitInTheAppZoneAndRunsFollowTheDirection() {
        val texts = listOf(
            inn("m1", "+14155550126", at(1, 10, 0)),
            inn("m2", "+14155550126", at(1, 10, 1)),
            out("m3", "+14155550126", at(1, 10, 2)),
            inn("m4", "+14155550126", at(1, 23, 59)),
            // Two minutes later, the same UTC day but the next day in Los Angeles.
            inn("m5", "+14155550126", at(0, 0, 1)),
            out("m6", "+14155550126", at(0, 0, 2)),
        )
        val pieces = piecesOf(texts)
        fun show(p: Piece) = when (p) {
            is Piece.Day -> p.label
            is Piece.Run -> (if (p.out) "out:" else "in:") + p.texts.joinToString(",") { it.id }
        }
        assertEquals(
            listOf("Yesterday", "in:m1,m2", "out:m3", "in:m4", "Today", "in:m5", "out:m6"),
            pieces.map(::show),
        )
        // No two pieces share a key, not even two Run pieces in the same direction.
        assertEquals(pieces.size, pieces.map { it.key }.toSet().size)
    }

    // The Store as main() builds it over the demo group account, whose lines both text.
    private fun groupStore() = DemoBackend(true).let { Store(it, DemoPhone(it.demoMembers), TrayNotifier(), emptyFlow()) }

    @Test fun aDraftIsKeptWhereTheOpenThreadLooksForIt() = runBlocking(Dispatchers.Main) {
        val store = groupStore()
        // Any spelling of the number finds the thread on the line it already uses.
        store.openThread("(415) 555-0126", "see you")
        assertEquals(mine, store.nav.threadLine)
        assertEquals("see you", store.nav.drafts[store.nav.threadKey.toString()])
        // Someone new gets the default line.
        store.openThread("+19995550000", "hello")
        assertEquals(mine, store.nav.threadLine)
        assertEquals("hello", store.nav.drafts[ThreadKey.of(mine, "9995550000").toString()])
        // Each opened thread keeps its own draft, and opening another does not drop the first.
        assertEquals(2, store.nav.drafts.size)
    }

    @Test fun aReplyGoesOutFromTheThreadsLineElseTheDefault() = runBlocking(Dispatchers.Main) {
        val store = groupStore()
        // A line that can text, in any spelling, comes back in its +1 form. Null gives the default
        // line.
        assertEquals(front, store.textLineOf("(213) 555-0107"))
        assertEquals(mine, store.textLineOf(null))
        // A line that cannot text falls back to the default one.
        assertEquals(mine, store.textLineOf("+16265550139"))
    }
}
