/*
 * Applies a semicolon-separated script of `key=value` steps to a Store, changing navigation, demo
 * call phases, sign-in state, prefs and a seeded demo release. Steps run in order, so a later step
 * overwrites any nav field an earlier one set. Steps meant for the demo check Env.demo or cast the
 * phone or backend to its demo type, and do nothing when that fails.
 */
package net.torrerio.desktop

import com.torrerio.shared.network.ReleaseDto
import kotlinx.coroutines.yield
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.state.ContactPane
import net.torrerio.desktop.state.DialAsk
import net.torrerio.desktop.state.Popup
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.SettingsPage
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.Tab

/** Routes a dev spec onto the store. */
object DevOpen {

    /**
     * A null spec returns at once, and blank steps such as those in "a=1;;" are dropped before the
     * loop.
     */
    suspend fun apply(store: Store, spec: String?) {
        spec ?: return
        val nav = store.nav
        // Null when the phone is not a DemoPhone, so the call steps then change only navigation.
        val demo = store.phone as? DemoPhone
        // Steps are `key=value`, separated by `;`.
        val specs = spec.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (s in specs) {
            // Splits at the first `=`: "ask=a=b" gives key "ask" and value "a=b", and a step with
            // no `=` such as "away" gets an empty value.
            val key = s.substringBefore('=')
            val v = s.substringAfter('=', "")
            // Keys match case-sensitively and there is no else branch, so any unmatched key does
            // nothing.
            when (key) {
                "pick" -> if (Env.demo) { store.signOut(); store.signIn("pick", "x") }
                "signedOut" -> if (Env.demo) store.signOut()

                "dialing" -> { demo?.show(v, Phone.Phase.RINGING_OUT); nav.tab = Tab.Calls; nav.showCall = true }
                // Lands inside an active call.
                "active" -> { demo?.show(v, Phone.Phase.ACTIVE); nav.tab = Tab.Calls; nav.showCall = true }
                // Still in the call, call view closed.
                // The call collector opens the view for a new call once it sees it, so it runs first.
                "bar" -> { demo?.show(v, Phone.Phase.ACTIVE); yield(); nav.showCall = false }
                "over" -> { demo?.show(v, Phone.Phase.ENDED); nav.tab = Tab.Calls; nav.showCall = true }
                "away" -> store.windowActive = false
                "dial" -> nav.dialed = v
                "filter" -> nav.callFilter = v.toIntOrNull() ?: 0
                "call" -> { nav.tab = Tab.Calls; nav.callPeer = v }
                "ask" -> {
                    // When guessLine finds nothing, the dial prompt is built with a null line id.
                    val guess = store.guessLine(v)
                    store.dialAsk = DialAsk(v, guess?.oid)
                }

                "line" -> nav.lineFilter = v
                "incoming" -> demo?.show(v, Phone.Phase.INCOMING)

                // Unknown names are ignored.
                "tab" -> Tab.entries.firstOrNull { it.name.equals(v, ignoreCase = true) }?.let { nav.tab = it }

                "rules" -> if (Env.demo) Prefs.textingRulesAgreed = false
                "compose" -> { nav.tab = Tab.Messages; nav.composing = true; nav.composeTo = v }
                "thread" -> {
                    // "thread=5551234,hi" yields digits "5551234" and body "hi". Without a comma,
                    // the whole value becomes the digits and the body is null, as is an empty body
                    // after the comma.
                    val digits = v.substringBefore(',')
                    val body = v.substringAfter(',', "").takeIf { it.isNotEmpty() }
                    store.openThread(digits, body)
                }
                "contact" -> { nav.tab = Tab.Contacts; nav.contact = ContactPane.Detail(v) }
                "contactNew" -> { nav.tab = Tab.Contacts; nav.contact = ContactPane.New(v) }
                "contactEdit" -> { nav.tab = Tab.Contacts; nav.contact = ContactPane.Edit(v) }

                "settings" -> { nav.tab = Tab.Settings; nav.settingsPage = SettingsPage.entries.firstOrNull { it.name.equals(v, ignoreCase = true) } }

                "popup" -> nav.popup = Popup.entries.firstOrNull { it.name.equals(v, ignoreCase = true) }

                // Seeds a demo release; `required` sets its update code.
                "update" -> {
                    (store.backend as? DemoBackend)?.let { d ->
                        val notes = "· 通话更稳定：换网络后自动接回\n· 短信支持搜索联系人\n· 修复了几处显示问题"
                        val notesEn = "· Calls recover by themselves after a network change\n· Search contacts when writing a text\n· Display fixes"
                        // The update code is 12, the same as the release's first field, only when
                        // the value is `required`. Any other value gives 0.
                        d.release = ReleaseDto(
                            12, "1.1.0", "https://example.invalid/TorreRio-1.1.0.msi", notes, notesEn,
                            if (v == "required") 12 else 0,
                            88_400_000L,
                        )
                        // Runs only after the demo release is assigned, so the check sees the
                        // seeded release.
                        store.checkUpdate(7)
                    }
                }
                "ended" -> if (Env.demo) { store.signOut(); store.endedCode = v }
            }
        }
    }
}
