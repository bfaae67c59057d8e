/*
 * Drives the running app from a text command file. run polls the file every 250 ms, treats each
 * line past a running counter as a new command, splits it into a head word and an argument, hands
 * both to exec, and appends the echoed command and its result to the .out file through say. exec
 * maps each command onto Store and its phone, onto mouse for synthetic Swing clicks, or onto
 * capture, windowId and run for screenshots and helper processes. The only shared state is path,
 * read once when the object loads; the line counter lives inside run.
 */
package net.torrerio.desktop

import androidx.compose.ui.awt.ComposeWindow
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.ui.Look
import net.torrerio.desktop.ui.numberKey

// Lets a script drive the app: given -Dtorrerio.dev.control=FILE it watches FILE for
// commands, does them, and appends the results to FILE.out.
//
// It only arms when Env says this is local AND not a demo, and the flag is set.
internal object DevControl {

    /**
     * Stays null unless the property is non-blank and both Env checks pass; with a null path, run
     * returns at once and wanted is false.
     */
    private val path: String? = System.getProperty("torrerio.dev.control")?.takeIf {
        it.isNotBlank() && Env.localOnly && !Env.demo
    }
    val wanted: Boolean get() = path != null

    suspend fun run(store: Store, window: ComposeWindow) {
        val target = path ?: return
        val file = File(target)
        val out = File(file.path + ".out")
        // Lines already present when run starts count as done, so an old script is not replayed.
        // For example, a file holding 3 lines gives done=3, and only the 4th line onward runs.
        var done = if (file.isFile) file.readLines().size else 0
        say(out, "ready pid=${ProcessHandle.current().pid()}")
        while (true) {
            delay(250)
            // A failed read counts as an empty file, so the size check below just skips the tick.
            // A file truncated below done also runs nothing until it grows past the old count.
            val lines = runCatching { if (file.isFile) file.readLines() else emptyList() }.getOrDefault(emptyList())
            if (lines.size <= done) continue
            for (raw in lines.drop(done)) {
                // done advances before execution, so a blank or failing line is consumed and never
                // retried.
                done++
                val cmd = raw.trim()
                if (cmd.isEmpty()) continue
                // "click 10 20" gives head "click" and arg "10 20"; a bare "state" gives arg ""
                // because of the default passed to substringAfter.
                val head = cmd.substringBefore(' ')
                val arg = cmd.substringAfter(' ', "").trim()
                // Any exception, such as an index error from missing tokens, becomes "error: …" in
                // the output instead of ending the loop.
                val result = runCatching { exec(store, window, head, arg) }
                // The signin command is echoed without its arguments, so the password token never
                // reaches the out file.
                say(out, "> ${if (head == "signin") "signin …" else cmd}\n${result.getOrElse { "error: ${it.message}" }}")
            }
        }
    }

    private suspend fun exec(store: Store, window: ComposeWindow, cmd: String, arg: String): String {
        // Empty pieces from repeated spaces are dropped. Branches index tok directly, so too few
        // tokens throws and is reported by run.
        val tok = arg.split(' ').filter { it.isNotEmpty() }
        when (cmd) {
            "state" -> return state(store)
            "refresh" -> { store.cameBack(); delay(1500); return "ok" }
            "active" -> { store.windowActive = tok[0] == "on"; if (store.windowActive) store.cameBack(); return "ok" }
            "open" -> { DevOpen.apply(store, arg); return "ok" }
            "signin" -> {
                // signIn returns an error text or null; a non-null choosing afterwards means a
                // group or line must be chosen with pick.
                val err = store.signIn(tok[0], tok[1])
                if (err != null) return "failed: $err"
                return if (store.choosing != null) "choose: ${choices(store)}" else "signed in"
            }
            "pick" -> {
                val c = store.choosing ?: return "nothing to choose"
                // "pick group 5" picks the group whose gid is 5. If no entry matches, first
                // throws, and the error is reported.
                if (tok[0] == "group") store.choose(group = c.groups.first { it.gid == tok[1].toLong() })
                else store.choose(c.lines.first { it.oid == tok[1].toLong() })
                // Waits a fixed 2.5 s, then reports whatever signedIn holds by then.
                delay(2500)
                return if (store.signedIn) "signed in" else "not signed in"
            }
            "signout" -> { store.signOut(); return "signed out" }
            "tone" -> { for (ch in tok[0]) { store.phone.dtmf(ch); delay(250) }; return "ok" }
            "call" -> { store.call(tok[0]); return "ok" }
            "mute" -> { store.phone.setMuted(tok[0] == "on"); return "ok" }
            "read" -> { store.markRead(tok[0], tok.getOrNull(1)); return "ok" }
            "text" -> {
                // Sends from the open thread's line, or from the default line otherwise. "text 555
                // hi there" sends "hi there" to 555.
                val from = if (store.nav.thread != null) store.textLineOf(store.nav.threadLine) else store.defaultTextLine()
                return send(store, from, tok[0], arg.substringAfter(' '))
            }
            "textfrom" -> return send(store, tok[0], tok[1], arg.substringAfter(' ').substringAfter(' '))
            "contact" -> { var ok = false; store.addContact(arg.substringBefore('|'), arg.substringAfter('|')) { ok = it }.join(); return "added=$ok" }
            "contactdel" -> {
                // Both numbers pass through numberKey before comparison. The reply reports what
                // the callback set by the time the returned job finishes, and false if it never
                // ran.
                val c = store.contacts.firstOrNull { numberKey(it.number) == numberKey(arg) } ?: return "no such contact"
                var ok = false; store.deleteContact(c) { ok = it }.join(); return "deleted=$ok"
            }
            "contactedit" -> {
                // Argument form is NUMBER|NAME: the number finds the contact and stays unchanged,
                // and the text after | is passed as the new value.
                val c = store.contacts.firstOrNull { numberKey(it.number) == numberKey(arg.substringBefore('|')) } ?: return "no such contact"
                var ok = false
                store.updateContact(c, arg.substringAfter('|'), c.number) { ok = it }.join()
                return "updated=$ok"
            }
            "rules" -> { if (tok[0] == "agree") Prefs.textingRulesAgreed = true else store.nav.go(Tab.Calls); return "ok" }
            "callfrom" -> { store.call(tok[1], tok[0]); return "ok" }
            "answer" -> { store.phone.answerCall(); store.nav.showCall = true; return "ok" }
            "hangup" -> { store.phone.endCall(); return "ok" }
            "click", "rightclick" -> {
                // Coordinates are in contentPane space; see mouse.
                mouse(window, tok[0].toInt(), tok[1].toInt(), cmd == "rightclick")
                return "ok"
            }
            "size" -> {
                // "size 400x300" gives w=400 and h=300. The insets are added so the content area,
                // not the outer frame, gets that size.
                val (w, h) = arg.split('x').map { it.toInt() }
                val ins = window.insets
                window.setSize(w + ins.left + ins.right, h + ins.top + ins.bottom)
                return "ok"
            }
            "close" -> {
                // Sends the same closing event a user close would. After 600 ms it reports whether
                // the window is still visible.
                window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING))
                delay(600)
                return "visible=${window.isVisible}"
            }
            "screen" -> {
                if (!Env.isWindows) return "Windows only"
                // Only the default screen's bounds are captured.
                val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
                withContext(Dispatchers.IO) { capture(bounds, arg) }
                return "screen $arg"
            }
            // "shotsmall" shoots the tray-sized window, "shot" the main window.
            "shotsmall", "shot" -> {
                // Hover is switched off before the shot, with a 400 ms wait before capturing.
                Look.hover = false
                delay(400)
                if (!Env.isWindows) {
                    // Elsewhere the window is looked up by id and shot with screencapture.
                    val wid = withContext(Dispatchers.IO) { windowId(cmd == "shotsmall") } ?: return "no window"
                    // The exit result of screencapture is ignored, so the reply names the file
                    // whether or not a shot was written.
                    withContext(Dispatchers.IO) { run("screencapture", "-l", wid.toString(), "-o", arg) }
                    return "shot $arg"
                }
                val win = if (cmd == "shotsmall")
                    // A tray-sized window is any other visible window 260–460 px wide and under
                    // 300 px tall.
                    Window.getWindows().firstOrNull { it !== window && it.isVisible && it.width in 260..460 && it.height < 300 } ?: return "no window"
                else window
                withContext(Dispatchers.IO) { capture(win.bounds, arg) }
                return "shot $arg"
            }
            else -> return "unknown command"
        }
    }

    private suspend fun send(store: Store, from: String, to: String, body: String): String {
        var ok: Boolean? = null
        store.send(from, to, body) { ok = it }
        // Polls up to 40 × 250 ms = 10 s for the callback. If it never fires, the reply reads
        // "sent=null".
        repeat(40) { if (ok != null) return@repeat; delay(250) }
        return "sent=$ok from=$from"
    }

    private fun choices(store: Store): String {
        val c = store.choosing ?: return ""
        val groups = c.groups.map { "group ${it.gid} ${it.note} [${it.members.joinToString { m -> m.oid.toString() }}]${if (it.elsewhere) " elsewhere" else ""}" }
        val lines = c.lines.map { "line ${it.oid} ${it.e164} ${it.state}${if (it.elsewhere) " elsewhere" else ""}" }
        return (groups + lines).joinToString("; ")
    }

    private fun state(s: Store): String = buildString {
        val n = s.nav
        // Counts every visible AWT window in the process, not only the main one.
        val shown = Window.getWindows().count { it.isVisible }
        appendLine("signedIn=${s.signedIn} choosing=${s.choosing != null} ended=${s.endedCode} windowActive=${s.windowActive} windows=$shown")
        appendLine("number=${s.myNumber} online=${s.phone.online.value} lineState=${s.phone.lineState.value} group=${s.phone.groupLines.value.map { "${it.e164}${if (it.isDefault) "*" else ""}:${it.state}" }}")
        appendLine("lines=${s.lines.map { "${it.oid}${if (it.current) "*" else ""}" }} groups=${s.groups.map { "${it.gid}${if (it.current) "*" else ""}" }}")
        appendLine("texting open=${s.smsOpen} lines=${s.textLines} unread=${s.unread} texts=${s.texts.size} missedHere=${s.missedHere}")
        // Lists the six newest texts by sentAt. Calls below take the first six in store order,
        // without sorting.
        s.texts.sortedByDescending { it.sentAt }.take(6).forEach {
            appendLine("  text ${it.id} ${it.direction} ${it.fromNumber}→${it.toNumber} read=${it.read} status=${s.statuses[it.id]} at=${it.sentAt} | ${it.body.take(60)}")
        }
        appendLine("calls=${s.calls.size}")
        s.calls.take(6).forEach {
            appendLine("  call ${it.id} ${it.direction} ${it.peerNumber} ${it.status} ${it.durationSec}s vm=${it.voicemailId}/${it.voicemailSec}s/${it.voicemailRead} line=${it.lineNumber} at=${it.at}")
        }
        appendLine("contacts=${s.contacts.size} usage=${s.usage?.let { "${it.minutesUsed}/${it.minutesIncluded} min ${it.textsUsed}/${it.textsIncluded} texts" }}")
        appendLine("call=${s.phone.ui.value}")
        s.phone.report()?.let { appendLine("audio: $it") }
        append("nav tab=${n.tab} thread=${n.thread} threadLine=${n.threadLine} callPeer=${n.callPeer} showCall=${n.showCall} popup=${n.popup}")
    }

    // Asks the helper script named by -Dtorrerio.shots.winid for this process's windows.
    // Each usable row is four numbers; the first is the window id.
    fun windowId(small: Boolean = false): Int? {
        val helper = System.getProperty("torrerio.shots.winid") ?: return null
        // The helper receives this process's pid; a failure or timeout yields null.
        val out = run("swift", helper, ProcessHandle.current().pid().toString()) ?: return null
        // Only rows of exactly four integers survive, so headers and malformed lines are dropped.
        val rows = out.lines().mapNotNull { line ->
            line.trim().split(' ').mapNotNull(String::toIntOrNull)
                .takeIf { it.size == 4 }
        }
        // small: the first tray-sized window; otherwise the largest qualifying one.
        if (small) return rows.firstOrNull { it[2] in 300..400 && it[3] < 200 }?.get(0)
        // Requires the second number to be 0 and the fourth to be at least 400, then keeps the
        // largest third×fourth product. For example, 800×600 wins over 500×450.
        return rows.filter { it[1] == 0 && it[3] >= 400 }.maxByOrNull { it[2] * it[3] }?.get(0)
    }

    // Takes the widest resolution variant so HiDPI screens are saved at full resolution.
    fun capture(bounds: Rectangle, file: String) {
        val shot = Robot().createMultiResolutionScreenCapture(bounds)
        val best = shot.resolutionVariants.maxByOrNull { it.getWidth(null) } as BufferedImage
        // Parent folders are created so the target path may name a new directory.
        File(file).parentFile?.mkdirs()
        ImageIO.write(best, "png", File(file))
    }

    internal fun run(vararg cmd: String): String? = runCatching {
        // stderr is merged into stdout so one read drains all output. readText blocks until the
        // process closes its output, so the 20 s limit starts only after that.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // Returns null on a timeout and, through runCatching, on any exception, such as a missing
        // executable.
        if (p.waitFor(20, TimeUnit.SECONDS)) out else null
    }.getOrNull()

    /**
     * Trailing whitespace is trimmed, so each entry ends with exactly one newline.
     */
    private fun say(out: File, text: String) { out.appendText(text.trimEnd() + "\n") }

    // SwingUtilities.getDeepestComponentAt takes the window's *contentPane* coordinates
    // and hands back the leaf hit; the mouse events are dispatched straight to it.
    private suspend fun mouse(window: ComposeWindow, x: Int, y: Int, right: Boolean) {
        val root = window.contentPane
        // error throws IllegalStateException, which run reports as "error: nothing at x,y".
        val target = SwingUtilities.getDeepestComponentAt(root, x, y)
            ?: error("nothing at $x,$y")
        // Events carry coordinates relative to the hit component, not to the content pane.
        val pt = SwingUtilities.convertPoint(root, x, y, target)
        val exButton = if (right) InputEvent.BUTTON3_DOWN_MASK else InputEvent.BUTTON1_DOWN_MASK
        val button = if (right) MouseEvent.BUTTON3 else MouseEvent.BUTTON1
        // The popup-trigger flag is true only on a right-button press.
        fun ev(id: Int, mods: Int, clicks: Int, btn: Int) = MouseEvent(
            target, id, System.currentTimeMillis(), mods, pt.x, pt.y, clicks,
            right && id == MouseEvent.MOUSE_PRESSED, btn,
        )
        // move over the target first, then press, release and click.
        target.dispatchEvent(ev(MouseEvent.MOUSE_MOVED, 0, 0, MouseEvent.NOBUTTON))
        // Short pauses separate move and press so handlers see them as distinct steps.
        delay(80)
        target.dispatchEvent(ev(MouseEvent.MOUSE_PRESSED, exButton, 1, button))
        delay(80)
        // Release and click carry no modifier mask, since no button is held after release.
        target.dispatchEvent(ev(MouseEvent.MOUSE_RELEASED, 0, 1, button))
        target.dispatchEvent(ev(MouseEvent.MOUSE_CLICKED, 0, 1, button))
    }
}
