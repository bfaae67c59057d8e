package net.torrerio.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.runBlocking
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.state.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** A ringing call in the demo: the card, answering, and the in-call view's controls. */
class IncomingCallTest {
    @get:Rule val rule = createComposeRule()

    private val store = demoStore()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    // The call timer ticks forever, so once it runs the test moves the clock itself.
    private fun until(what: () -> Boolean) = rule.waitFor { rule.mainClock.advanceTimeBy(100); what() }

    // The caption under a call control, not the rail tab of the same name.
    private fun control(key: String) = rule.iconNear(hasText(tr(key)) and !hasClickAction())

    @OptIn(ExperimentalTestApi::class)
    @Test fun answerAndUseTheCall() {
        rule.showApp(store)
        // Rings the demo phone with an incoming call from this number.
        runBlocking { DevOpen.apply(store, "incoming=+16265550147") }
        rule.waitFor { shows(tr("call_answer")) }
        // The caller shows in national format: +16265550147 reads (626) 555-0147.
        rule.onNodeWithText("(626) 555-0147").assertExists()
        rule.onNodeWithText(tr("call_decline")).assertExists()

        // Paused before answering, so the timer starts under the test's clock, which until moves
        // 100 ms per try.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(tr("call_answer")).performClick()
        until { store.phone.ui.value?.phase == Phone.Phase.ACTIVE && !shows(tr("call_answer")) }
        // Answering moves navigation to the Calls tab.
        assertEquals(Tab.Calls, store.nav.tab)
        // The timer runs from the answer.
        until { shows("00:01") || shows("00:02") }

        control("call_mute").performClick()
        until { store.phone.ui.value?.muted == true }

        control("call_keypad").performClick()
        until { shows(tr("call_hide")) }
        rule.onNodeWithText("5").performClick()
        // The call view lies over the Calls tab, whose rows hold a "#" avatar too.
        rule.onAllNodesWithText("#").onLast().performClick()
        until { shows("5#") }
        rule.onNodeWithText(tr("call_hide")).performClick()
        until { !shows(tr("call_hide")) }
        // Typing opens the keypad again, also once the link that closed it has left with the focus.
        rule.onRoot().performKeyInput { pressKey(Key.Seven) }
        until { shows("5#7") }

        control("call_hangup").performClick()
        until { shows(tr("call_ended")) }
        // Hanging up leaves the call in ENDED for a while before it clears.
        assertTrue(store.phone.ui.value?.phase == Phone.Phase.ENDED)
        // The ended call leaves after a moment, and the view with it.
        rule.mainClock.autoAdvance = true
        rule.waitFor { store.phone.ui.value == null && !shows(tr("call_ended")) }
    }
}
