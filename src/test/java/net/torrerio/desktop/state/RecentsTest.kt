package net.torrerio.desktop.state

import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rule that folds the call log into runs. */
class RecentsTest {
    /**
     * JUnit 4 makes a new instance per test, so ids restart at c0 in each test but keep counting
     * across the asserts inside one test.
     */
    private var n = 0
    private fun call(
        peer: String, status: String = "completed", dir: Direction = Direction.INBOUND,
        line: String? = "+12135550182", vm: String? = null,
    ) = CallLogEntry("c${n++}", dir, peer, status, 0, "2026-11-19T10:00:00Z", vm, 0, false, line)

    /**
     * The log is given newest first, so a run's newest is its first call. For example, c0, c1 and
     * c2 fold into ("c0", 3).
     */
    private fun runs(vararg calls: CallLogEntry) = mergeCalls(calls.toList()).map { it.newest.id to it.count }

    @Test fun neighboursOfOnePeerFoldIntoOneRunKeepingTheNewest() {
        // The same number written three ways is one peer, whichever way the call went; a call from
        // someone else breaks the run.
        val r = runs(call("+1 (415) 555-0126"), call("4155550126", dir = Direction.OUTBOUND), call("+14155550126"),
            call("+13105550164"), call("+14155550126"))
        assertEquals(listOf("c0" to 3, "c3" to 1, "c4" to 1), r)
    }

    @Test fun whatKeepsCallsApart() {
        // Short codes never fold, even with themselves.
        assertEquals(listOf("c0" to 1, "c1" to 1), runs(call("72"), call("72")))
        // Missed and answered calls of one peer stay apart.
        assertEquals(2, runs(call("+14155550126", "missed"), call("+14155550126")).size)
        // Voicemails stand alone, even next to each other.
        assertEquals(2, runs(call("+14155550126", "missed", vm = "v1"), call("+14155550126", "missed", vm = "v2")).size)
        // Another line of the account keeps its calls apart; a call without a line only folds with
        // another without one.
        assertEquals(2, runs(call("+14155550126", line = "+12135550107"), call("+14155550126")).size)
        assertEquals(2, runs(call("+14155550126", line = null), call("+14155550126")).size)
        // Two calls without a line fold. The run is named c10 because the ten calls of the earlier
        // asserts took c0 to c9.
        assertEquals(listOf("c10" to 2), runs(call("+14155550126", line = null), call("+14155550126", line = null)))
    }
}
