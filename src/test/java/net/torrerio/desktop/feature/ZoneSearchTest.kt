package net.torrerio.desktop.feature

import com.torrerio.shared.i18n.Lang
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The time zone search behind Settings › Time zone: what it finds and in which order. */
class ZoneSearchTest {
    companion object {
        /**
         * Shared by all tests in the class and filled once before them.
         */
        lateinit var zones: List<ZoneChoice>

        // The catalogue reads every ICU zone, so it is built once for the class.
        @BeforeClass @JvmStatic fun build() { zones = ZoneSearch.all(Lang.EN, POPULAR_ZONES) }
    }

    private fun hits(q: String) = ZoneSearch.search(zones, q)
    private fun ids(q: String) = hits(q).map { it.id }

    @Test fun aCityACallingCodeOrAnAreaCodeFindsItsZone() {
        assertEquals("Asia/Tokyo", ids("tokyo").first())
        // A calling code finds only its country's zone.
        assertEquals(listOf("Asia/Tokyo"), ids("+81"))
        assertEquals(listOf("America/Los_Angeles"), ids("626"))
        // An area code matches with or without the +1 in front.
        assertEquals(listOf("America/Los_Angeles"), ids("+1626"))
        assertEquals(listOf("Asia/Taipei"), ids("台北"))
    }

    @Test fun rankedByScoreThenPopularThenOffset() {
        // An exact word beats prefixes: India's zone comes before the Indiana ones.
        assertEquals("Asia/Calcutta", ids("india").first())
        // A prefix beats a popular zone that only contains the term.
        val san = ids("san")
        assertEquals("America/Los_Angeles", san.first())
        assertTrue(san.indexOf("America/Santiago") < san.indexOf("America/Phoenix"))
        // Equal scores put the popular zones first...
        val plus8 = hits("+8")
        assertEquals(setOf("Asia/Shanghai", "Asia/Hong_Kong", "Asia/Macau", "Asia/Kuala_Lumpur", "Asia/Taipei"),
            plus8.takeWhile { it.popular }.map { it.id }.toSet())
        // The popular zones form one block at the front and never recur after it.
        assertTrue(plus8.dropWhile { it.popular }.none { it.popular })
        // ...and then go west to east.
        val offsets = hits("1").filter { it.popular }.map { it.offset }
        assertEquals(offsets.sorted(), offsets)
    }

    @Test fun everyTermMustMatchAndTypedFormsFold() {
        // Terms combine with AND: every one must match the same zone.
        assertEquals(listOf("America/Vancouver"), ids("vancouver canada"))
        assertTrue(ids("vancouver japan").isEmpty())
        // Input that is only separators finds nothing, not everything.
        assertTrue(ids(" , ").isEmpty())
        // Full-width letters and a typographic minus read as typed ASCII.
        assertEquals(ids("utc-8"), ids("ＵＴＣ−８"))
    }
}
