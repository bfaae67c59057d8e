/*
 * Drives DevControl.run through its command file: commands appended to the file are answered in a
 * sibling ".out" file, where each reply follows a "> " echo line. The flags must be set in
 * @BeforeClass, before Env and DevControl read them. start must run before ask, because it waits
 * for the "ready pid=" line, and stop cancels the loop after each test.
 */
package net.torrerio.desktop

import androidx.compose.ui.awt.ComposeWindow
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.torrerio.desktop.calling.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The dev command file of a local, non-demo run, driving a Store (here over the demo data). */
class DevControlTest {
    companion object {
        /**
         * A new temp directory, so the command file starts out absent.
         */
        private val file: File = File(Files.createTempDirectory("control").toFile(), "cmd")

        // Read once by Env and DevControl; this class has its own JVM.
        @BeforeClass @JvmStatic fun flags() {
            System.setProperty("torrerio.localOnly", "true")
            System.setProperty("torrerio.dev.control", file.path)
        }
    }

    private val out = File(file.path + ".out")
    private val store = demoStore(signedIn = false)
    private val scope = CoroutineScope(Dispatchers.Main)

    // A window never built: none of these commands touches it, and a real one needs a display.
    private val noWindow = sun.reflect.ReflectionFactory.getReflectionFactory()
        .newConstructorForSerialization(ComposeWindow::class.java, Any::class.java.getDeclaredConstructor())
        .newInstance() as ComposeWindow

    private fun start() {
        // A .out file left by an earlier test would pass the ready check at once.
        out.delete()
        scope.launch { DevControl.run(store, noWindow) }
        waitFor { out.isFile && out.readText().startsWith("ready pid=") }
    }

    @After fun stop() = scope.cancel()

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(50) }
    }

    /** Appends [cmd] and returns its reply, the lines after its "> " echo. */
    private fun ask(cmd: String): String {
        // Echoes are counted before writing, so the awaited reply is the one whose echo raises the
        // count.
        val before = out.readLines().count { it.startsWith("> ") }
        file.appendText(cmd + "\n")
        waitFor { out.readLines().count { it.startsWith("> ") } > before }
        // The echo comes before its reply lines; the pause gives those lines time to be written.
        Thread.sleep(100)
        // Keeps the text after the last echo, minus the echoed command: "> fly\nunknown command\n"
        // gives "unknown command".
        return out.readText().substringAfterLast("\n> ").substringAfter('\n').trim()
    }

    @Test fun runsTheCommandsAndAnswersEach() {
        assertTrue(DevControl.wanted)
        start()
        assertTrue(ask("state").startsWith("signedIn=false"))
        assertEquals("signed in", ask("signin demo secret"))
        // The password must not appear anywhere in the reply file.
        assertFalse(out.readText().contains("secret"))

        assertEquals("ok", ask("call 3105550164"))
        waitFor { store.phone.ui.value?.phase == Phone.Phase.ACTIVE }
        assertEquals("ok", ask("hangup"))
        waitFor { store.phone.ui.value?.phase != Phone.Phase.ACTIVE }
        assertEquals("ok", ask("open incoming=+16265550147"))
        assertEquals("ok", ask("answer"))
        assertEquals(Phone.Phase.ACTIVE, store.phone.ui.value?.phase)
        assertTrue(store.nav.showCall)

        assertTrue(ask("text +12125550173 see you at 10").startsWith("sent=true from="))
        assertTrue(store.texts.any { it.body == "see you at 10" })
        assertEquals("added=true", ask("contact Nora Diaz|+12135550100"))
        // The number is written in a different format from the one added, yet it still finds the
        // same contact.
        assertEquals("deleted=true", ask("contactdel (213) 555-0100"))
        assertEquals("no such contact", ask("contactdel +12135550100"))
        assertTrue(ask("state").contains("call=Ui("))
    }

    @Test fun oldLinesAreNotReplayedAndFaultsAreReplies() {
        // This line is written before start, and the state check below shows it was never run.
        file.writeText("signin demo demo\n")
        start()
        assertEquals("Windows only", ask("screen /tmp/x.png"))
        assertEquals("unknown command", ask("fly"))
        // A missing argument is an error line, and the loop goes on.
        assertTrue(ask("call").startsWith("error:"))
        assertTrue(ask("state").startsWith("signedIn=false"))
    }
}
