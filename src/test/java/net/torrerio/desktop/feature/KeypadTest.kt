/*
 * Drives the group demo account's Keypad through the composed app and checks the screen together
 * with the Store's and DemoPhone's state. The first test dials by clicks and typing, answers the
 * line question, follows the call through its phases to the end, then types again with raw window
 * key events. The second test dials on a line that is out of minutes and expects only a toast.
 */
package net.torrerio.desktop.feature

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.MemberState
import java.awt.Canvas
import java.awt.event.KeyEvent as AwtKeyEvent
import java.util.Properties
import kotlinx.coroutines.flow.emptyFlow
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.iconNear
import net.torrerio.desktop.os.TrayNotifier
import net.torrerio.desktop.showApp
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.tr
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.Toast
import net.torrerio.desktop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

/** The Keypad tab of the group demo account, driven as a user would. */
class KeypadTest {
    @get:Rule val rule = createComposeRule()

    private val phone: DemoPhone
    private val store: Store

    /**
     * JUnit creates a new instance for each test method, so each test gets its own demo, phone and
     * Store.
     */
    init {
        Prefs.settings = PropertiesSettings(Properties())
        Strings.refreshSystem("en")
        AppClock.pin(DemoBackend.NOW, DemoBackend.ZONE)
        val demo = DemoBackend(true)
        phone = DemoPhone(demo.demoMembers)
        store = Store(demo, phone, TrayNotifier(), emptyFlow())
    }

    /**
     * Counts the matches instead of asserting a single node, so it returns false rather than
     * failing while the text is absent, which waitFor's polling needs.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Assumes the screen holds exactly one editable node, the dial field; a second text field
     * would make this lookup fail.
     */
    private fun field() = rule.onNode(hasSetTextAction())

    // Call sits under 0, backspace beside #; both are the kit's unlabelled icon buttons.
    private fun callButton() = rule.iconNear(hasText("0") and hasClickAction())
    private fun backspace() = rule.iconNear(hasText("#") and hasClickAction())

    @OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
    @Test fun dialAndCallFromAPickedLine() {
        rule.showApp(store)
        // Typing goes on after the last key clicked, not where the cursor was before it.
        field().performTextInput("21355501")
        // Eight typed digits, the 4 key, then a typed 7 make ten digits, shown as a bracketed area
        // code, three digits, a dash and four.
        rule.onNodeWithText("4").performClick()
        field().performTextInput("7")
        rule.waitFor { shows("(213) 555-0147") }
        // Backspace leaves nine digits and cuts the last group to three; clicking 7 restores ten,
        // which nav.dialed holds unformatted.
        backspace().performClick()
        rule.waitFor { shows("(213) 555-014") }
        rule.onNodeWithText("7").performClick()
        rule.waitFor { store.nav.dialed == "2135550147" }

        // Two lines of the group can call, so the call asks which, the default picked.
        callButton().performClick()
        rule.waitFor { shows(tr("dial_pick_title")) }
        // Member 50 is preselected, and no call exists until the question is answered.
        assertEquals(50L, store.dialAsk?.picked)
        assertNull(phone.ui.value)
        rule.onNodeWithText("(213) 555-0107").performClick()
        rule.onNodeWithText(tr("dial_call")).performClick()

        rule.waitFor { phone.ui.value != null }
        val call = phone.ui.value!!
        // The peer gains a +1 prefix before the ten dialed digits, and the line is the one clicked
        // rather than the preselected one.
        assertEquals("+12135550147" to "+12135550107", call.peer to call.line)
        assertNull(store.dialAsk)
        rule.waitFor { phone.ui.value?.phase == Phone.Phase.RINGING_OUT }
        rule.waitFor { phone.ui.value?.phase == Phone.Phase.ACTIVE }

        // Ended, the call view leaves the Keypad under it, and typing reaches the field again. The
        // call timer ticks forever, so the clock stands still until the call has ended.
        rule.mainClock.autoAdvance = false
        rule.iconNear(hasText(tr("call_hangup")) and !hasClickAction()).performClick()
        // Each poll advances the paused clock by 100 ms by hand, which is what lets the call reach
        // ENDED.
        rule.waitFor { rule.mainClock.advanceTimeBy(100); phone.ui.value?.phase == Phone.Phase.ENDED }
        rule.mainClock.autoAdvance = true
        rule.waitFor { phone.ui.value == null && !shows(tr("call_ended")) }
        // The field still holds the ten digits of the ended call, so ten Backspaces empty it
        // first.
        rule.onRoot().performKeyInput { repeat(10) { pressKey(Key.Backspace) } }
        // The key injection above sends no character, so the digits go as the window's typed events.
        "3105550164".forEach {
            // AWT rejects a null source and a KEY_TYPED event whose code is not VK_UNDEFINED; the
            // digit travels in the key char.
            val typed = AwtKeyEvent(Canvas(), AwtKeyEvent.KEY_TYPED, 0, 0, AwtKeyEvent.VK_UNDEFINED, it)
            rule.onRoot().performKeyPress(KeyEvent(Key.Unknown, KeyEventType.Unknown, it.code, nativeEvent = typed))
        }
        rule.waitFor { shows("(310) 555-0164") }
    }

    @Test fun outOfMinutesLineShowsItsBannerAndBlocksTheCall() {
        // Toast.current is not part of the test instance, so clearing it keeps a leftover toast
        // from satisfying the wait below.
        Toast.current.value = null
        phone.lineState.value = MemberState.MINUTES_OUT
        phone.minutesBackAt.value = "2026-12-01T08:00:00Z"
        rule.showApp(store)
        rule.waitFor { shows("You're out of minutes. They come back on Dec 1.") }

        field().performTextInput("2135550147")
        // The block is reported before any line question, even though this group has several
        // lines.
        callButton().performClick()
        rule.waitFor { Toast.current.value != null }
        assertEquals("Can't call: you're out of minutes until Dec 1.", Toast.current.value?.text)
        assertNull(phone.ui.value)
        assertNull(store.dialAsk)
    }
}
