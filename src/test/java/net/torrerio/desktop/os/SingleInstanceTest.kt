package net.torrerio.desktop.os

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** One running copy per data folder: a second start tells the first to show itself and stops. */
class SingleInstanceTest {
    /**
     * A new temp folder per call, so each test's instances are independent.
     */
    private fun dir(): File = Files.createTempDirectory("single").toFile()

    @Test fun aSecondStartShowsTheFirst() {
        val dir = dir()
        // A socket file left by a crashed run does not stop the next one from answering.
        File(dir, "app.sock").writeText("")
        val shown = CountDownLatch(1)
        // The first start wins. Its callback runs when a later start asks it to show.
        assertTrue(SingleInstance.acquire(dir) { shown.countDown() })
        // A later start gets false and its own callback never runs.
        assertFalse(SingleInstance.acquire(dir) { error("the second start never shows itself") })
        // The request reaches the first instance on another thread, hence the wait.
        assertTrue(shown.await(5, TimeUnit.SECONDS))
    }

    @Test fun askingQuietlyLeavesTheFirstAlone() {
        val dir = dir()
        // Counting down from 2 shows how many times the first was told to show.
        val shown = CountDownLatch(2)
        assertTrue(SingleInstance.acquire(dir) { shown.countDown() })
        assertFalse(SingleInstance.acquire(dir, tellOther = false) {})
        // The full wait runs out, and the count is still 2: the first was never told.
        assertFalse(shown.await(500, TimeUnit.MILLISECONDS))
        assertEquals(2, shown.count)
        // Another folder (another profile) is another instance.
        assertTrue(SingleInstance.acquire(dir()) {})
    }
}
