package net.torrerio.desktop

import androidx.compose.ui.awt.ComposeWindow
import com.torrerio.shared.i18n.Strings
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.Look
import net.torrerio.desktop.ui.Notice

/**
 * Demo-mode screenshot pass.  Started with `-Dtorrerio.shots=<dir>`: for every line
 * `name|size|lang|spec` of the `torrerio.shots.list` manifest it resets the demo state,
 * applies the spec and captures the app window into `<dir>`.
 */
internal object DevShots {
    private val dir: String? = System.getProperty("torrerio.shots").takeIf { !it.isNullOrBlank() }

    val wanted: Boolean get() = dir != null

    suspend fun run(store: Store, window: ComposeWindow) {
        val target = dir ?: return
        File(target).mkdirs()
        val out = File(target)
        val manifest = System.getProperty("torrerio.shots.list") ?: return
        val shots = File(manifest).readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // Path to the swift script passed to windowId; without it no shot runs.
        val windowFinder = System.getProperty("torrerio.shots.winid") ?: return

        // No tooltips in screenshots.
        Look.hover = false

        // Restored after the loop, but an exception in any shot skips the restore and leaves the
        // flag forced to true.
        val savedAgreement = Prefs.textingRulesAgreed
        delay(1500) // let the first frame settle

        for (line in shots) {
            val parts = line.split("|").map { it.trim() }
            if (parts.size < 4) continue
            // Fields past the fourth are ignored; a spec may not itself contain '|'.
            val (name, size, lang, spec) = parts
            // Reset to a clean signed-out baseline, then apply the shot spec.
            Prefs.textingRulesAgreed = true
            if (store.choosing != null) store.cancelChoice()
            store.endedCode = null
            if (store.signedIn) store.signOut()
            (store.backend as? DemoBackend)?.let {
                it.reset()
                it.release = null
            }
            store.checkUpdate()
            store.signIn("demo", "demo")
            store.nav.reset()
            store.dialAsk = null
            store.windowActive = true
            Notice.dismiss()
            // Reset the demo phone to its idle state.
            (store.phone as? DemoPhone)?.let { ph ->
                ph.show("", Phone.Phase.ENDED)
                ph.goOffline()
                ph.goOnline()
            }
            // Apply system-dependent string overrides for the shot's language.
            Strings.refreshSystem(lang)
            // size is "<width>x<height>" of the content; the frame adds the window insets.
            size.split('x').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 2 }?.let { (w, h) ->
                val i = window.insets
                // For example, content 1200x800 with insets top 28 and zero elsewhere gives a
                // 1200x828 frame. A malformed size leaves the window at its previous size.
                window.setSize(w + i.left + i.right, h + i.top + i.bottom)
            }
            delay(250)
            DevOpen.apply(store, spec)
            // Waits for the spec's UI to render before looking up and capturing the window.
            delay(1100)
            // Specs mentioning "away" capture the small notification window;
            // everything else is the main window.
            val isNotice = spec.contains("away")
            val winId = withContext(Dispatchers.IO) { windowId(windowFinder, isNotice) }
            if (winId == null) {
                println("shots: no window for $name")
                continue
            }
            withContext(Dispatchers.IO) {
                // -x mutes the shutter sound, -o drops the window shadow, -l captures just that
                // window id; an existing file of the same name is replaced.
                exec("screencapture", "-x", "-o", "-l", winId.toString(), File(out, "$name.png").path)
            }
            println("shots: $name")
        }

        Prefs.textingRulesAgreed = savedAgreement
    }

    /**
     * Id of one of this app's windows as listed by the swift helper (one
     * `id a w h` line per window).  With [small] the first window 300–400 wide and
     * under 200 high; otherwise the largest window at least 400 high whose second
     * field is 0.
     */
    internal fun windowId(finder: String, small: Boolean): Int? =
        // pid = this process, so the finder only lists this process's windows.
        exec("swift", finder, ProcessHandle.current().pid().toString())
            ?.lines()?.mapNotNull { l ->
                val f = l.trim().split(' ').mapNotNull { it.toIntOrNull() }
                // Lines without exactly four integer fields are dropped, so headers or error text
                // from the helper are ignored rather than failing the parse.
                if (f.size == 4) f else null
            }
            ?.let { wins ->
                if (small) wins.firstOrNull { it[2] in 300..400 && it[3] < 200 }
                else wins.filter { it[1] == 0 && it[3] >= 400 }.maxByOrNull { it[2] * it[3] }
            }
            ?.get(0)

    internal fun exec(vararg cmd: String): String? = runCatching {
        // Output (stdout and stderr) counts only if the process exits within 20 s.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val s = p.inputStream.bufferedReader().readText()
        // readText blocks until the process closes its output, so the 20 s limit only applies
        // after that; a process that hangs with its output open is never timed out here.
        if (p.waitFor(20, TimeUnit.SECONDS)) s else null
    }.getOrNull()
}
