/*
 * Runs the Messages tab in the root main() builds, with a recording clipboard, and checks the
 * screen against the Store and its DemoBackend. Each test calls store() to reset preferences,
 * language and clock around a fresh Store, moves through nav or clicks, and waits for the outcome.
 * The demo's textingOpen and failDeletes flags withdraw texting or make deletes fail, and
 * demo.texts() shows whether a read or a delete reached the backend.
 */
package net.torrerio.desktop.feature

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.text.AnnotatedString
import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Direction
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import net.torrerio.desktop.App
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.os.TrayNotifier
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.state.threadKey
import net.torrerio.desktop.tr
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.Toast
import net.torrerio.desktop.ui.WithLanguage
import net.torrerio.desktop.ui.numberKey
import net.torrerio.desktop.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The Messages tab on the demo accounts, driven as a user would, over a real Store. */
@OptIn(ExperimentalTestApi::class)
class MessagesTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Every store() call with the default backend shares this demo; JUnit makes a new instance per
     * test, so flags changed here do not carry into the next test.
     */
    private val demo = DemoBackend(group = false)
    private var clip: AnnotatedString? = null
    /**
     * Keeps the last text set in clip and returns it, so the test can read back a copy made in the
     * UI.
     */
    private val copied = object : ClipboardManager {
        override fun getText() = clip
        override fun setText(annotatedString: AnnotatedString) { clip = annotatedString }
    }

    /**
     * Prefs first gets an empty settings object and only then the texting-rules answer, so the
     * answer is written into the fresh settings instead of being wiped by the reset.
     */
    private fun store(backend: DemoBackend = demo, agreed: Boolean = true): Store {
        Prefs.settings = PropertiesSettings(Properties())
        Prefs.textingRulesAgreed = agreed
        Strings.refreshSystem("en")
        AppClock.pin(DemoBackend.NOW, DemoBackend.ZONE)
        return Store(backend, DemoPhone(backend.demoMembers), TrayNotifier(), emptyFlow())
    }

    // The window's root as main() builds it, with a clipboard the test can read (none off-screen).
    private fun show(store: Store) = rule.setContent {
        CompositionLocalProvider(LocalStore provides store, LocalClipboardManager provides copied) { WithLanguage { App() } }
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Navigates through the store on the UI thread once the UI is idle, instead of clicking the
     * tab button.
     */
    private fun openTab(store: Store) = rule.runOnIdle { store.nav.go(Tab.Messages) }
    /**
     * Requiring a click action skips nodes that only display the text; exactly one clickable match
     * must remain.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    private fun menuOn(text: String) = rule.onNodeWithText(text).performMouseInput { rightClick() }
    // With the conversation open its title shows twice; the row comes first.
    private fun rowMenu(title: String) = rule.onAllNodesWithText(title)[0].performMouseInput { rightClick() }
    /**
     * Picks the i-th editable field in tree order: in a conversation 0 is the reply box; while
     * composing, 0 is the recipient and 1 the message, and the new-contact form adds its name
     * field at 2.
     */
    private fun type(i: Int, text: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(text)
    /**
     * Compares numberKey on both sides so a stored +1 form still matches; first throws if no
     * thread matches, which fails the test.
     */
    private fun unread(store: Store, peer: String) = store.threads.first { numberKey(it.peer) == numberKey(peer) }.unread

    @Test fun rulesGateThenClosesWithTexting() {
        val store = store(agreed = false)
        show(store)
        openTab(store)
        rule.onNodeWithText(tr("sms_rules_title")).assertExists()
        // Declining sends the user back to Calls and leaves the rules unaccepted, so the gate
        // shows again on the next visit.
        click(tr("sms_rules_decline"))
        rule.waitFor { store.nav.tab == Tab.Calls }
        assertFalse(Prefs.textingRulesAgreed)

        openTab(store)
        click(tr("sms_rules_agree"))
        rule.waitFor { shows("陈雨桐") }
        assertTrue(Prefs.textingRulesAgreed)

        // The account loses texting: the tab leaves and its button goes.
        demo.textingOpen = false
        runBlocking(Dispatchers.Main) { store.refreshFeatures() }
        rule.waitFor { store.nav.tab == Tab.Calls }
        assertFalse(rule.onAllNodes(hasText(tr("nav_messages")) and hasClickAction()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun openingAThreadShowsItsDaysAndReadsIt() {
        val store = store()
        show(store)
        openTab(store)
        rule.waitFor { shows("陈雨桐") }
        assertEquals(2, unread(store, "+14155550126"))
        // The row's count and the tab's badge.
        assertEquals(2, rule.onAllNodesWithText("2").fetchSemanticsNodes().size)

        // Opening the conversation marks it read; below, the day header, the first message and the
        // sent mark appear, and no 2 is left on screen.
        click("陈雨桐")
        rule.waitFor { unread(store, "+14155550126") == 0 }
        rule.onNodeWithText(tr("lite_today")).assertExists()
        rule.onNodeWithText("你好，上周说的那份租约，房东那边已经签好了。").assertExists()
        rule.onNode(hasText("· ${tr("sms_sent")}", substring = true)).assertExists()
        assertFalse(shows("2"))
        // The read state reached the demo backend too: none of its inbound texts are still unread.
        assertTrue(runBlocking { demo.texts().getOrThrow() }.none { it.direction == Direction.INBOUND && !it.read })
    }

    @Test fun replyGoesOutAndEachThreadKeepsItsDraft() {
        val store = store()
        show(store)
        openTab(store)
        rule.waitFor { shows("陈雨桐") }
        click("陈雨桐")
        // A draft typed in one conversation is hidden once another is opened, whose own messages
        // show instead.
        type(0, "hold this")
        click("David Lin")
        rule.waitFor { shows("See you Friday at 10, thanks!") && !shows("hold this") }
        type(0, "Friday works")
        click(tr("sms_send"))
        rule.waitFor { store.texts.any { it.body == "Friday works" } }
        rule.waitFor { rule.onAllNodesWithText("Friday works").fetchSemanticsNodes().size == 2 } // row and bubble
        assertEquals(DemoBackend.MINE, store.texts.last { it.body == "Friday works" }.fromNumber)
        assertFalse(shows("hold this"))

        click("陈雨桐")
        rule.waitFor { shows("hold this") }
    }

    @Test fun copyAndDeleteAMessage() {
        val store = store()
        show(store)
        // Opens the conversation by number straight from the store, without visiting the list
        // first.
        rule.runOnIdle { store.openThread("+14155550126") }
        val first = "你好，上周说的那份租约，房东那边已经签好了。"
        rule.waitFor { shows(first) }

        menuOn(first)
        click(tr("lite_copy"))
        assertEquals(first, clip?.text)
        assertEquals(tr("sms_copied"), Toast.current.value?.text)

        menuOn(first)
        // The menu's delete only asks; the same label in the confirmation dialog does the
        // deleting.
        click(tr("delete"))
        rule.onNodeWithText(tr("sms_delete_msg")).assertExists()
        click(tr("delete"))
        rule.waitFor { !shows(first) }
        // The test takes m1 to be the id of that first message and checks that it is gone from
        // both the store and the backend.
        assertTrue(store.texts.none { it.id == "m1" })
        assertTrue(runBlocking { demo.texts().getOrThrow() }.none { it.id == "m1" })
    }

    @Test fun deleteAConversationAndTheFailuresShowTheirMessage() {
        val store = store()
        show(store)
        openTab(store)
        rule.waitFor { shows("David Lin") }

        // The server refuses: the message and the conversation stay, and its reason is shown.
        demo.failDeletes = true
        // failDeletes is set before anything is deleted, so both the message delete and the
        // conversation delete below fail.
        rule.runOnIdle { store.nav.openThread("+13105550164", DemoBackend.MINE) }
        rule.waitFor { shows("Works for me. Friday at 10?") }
        // Cleared so the wait below sees this failure's toast, not an older one.
        Toast.current.value = null
        menuOn("Works for me. Friday at 10?")
        click(tr("delete"))
        click(tr("delete"))
        rule.waitFor { Toast.current.value != null }
        assertEquals("demo: no network", Toast.current.value?.text)
        assertTrue(shows("Works for me. Friday at 10?"))

        Toast.current.value = null
        rowMenu("David Lin")
        click(tr("sms_delete_thread"))
        click(tr("delete"))
        rule.waitFor { Toast.current.value != null }
        assertEquals("demo: no network", Toast.current.value?.text)
        // Both texts with this peer, matched on either side by numberKey, are still in the store.
        assertEquals(2, store.texts.count { numberKey(it.toNumber) == "3105550164" || numberKey(it.fromNumber) == "3105550164" })

        // Now it goes through: the open conversation closes with it.
        demo.failDeletes = false
        rowMenu("David Lin")
        click(tr("sms_delete_thread"))
        click(tr("delete"))
        rule.waitFor { store.nav.thread == null }
        assertTrue(store.threads.none { numberKey(it.peer) == "3105550164" })
        rule.onNodeWithText(tr("sms_pick")).assertExists()
    }

    @Test fun newMessageToATypedNumberAndToAPickedContact() {
        val store = store()
        show(store)
        openTab(store)
        rule.waitFor { shows("陈雨桐") }
        rule.runOnIdle { store.nav.compose() }
        rule.waitFor { shows(tr("sms_new")) }

        // While composing, field 0 takes the recipient as formatted text and field 1 takes the
        // message.
        type(0, "(213) 555-0100")
        type(1, "Hello there")
        click(tr("sms_send"))
        rule.waitFor { !store.nav.composing && shows("Hello there") }
        // The bracketed form typed above reaches the store as +1 followed by its ten digits.
        assertEquals("+12135550100", store.texts.last().toNumber)
        rule.onAllNodesWithText("(213) 555-0100").fetchSemanticsNodes().let { assertTrue(it.size >= 2) } // header and row

        // Picking: the contact's number goes into the recipient field and that row is highlighted.
        rule.runOnIdle { store.nav.compose() }
        rule.waitFor { shows(tr("sms_new")) }
        rule.onNode(hasClickAction() and hasText("Michael Chen")).performClick()
        rule.waitFor { store.nav.composeTo == "+17185550152" }
        type(1, "Hi Michael")
        click(tr("sms_send"))
        rule.waitFor { !store.nav.composing && shows("Hi Michael") }
        assertEquals("+17185550152", store.nav.thread)
        // After sending, the open conversation is the contact's, and its key equals the key
        // derived from the last text.
        assertEquals(store.nav.threadKey, store.texts.last().threadKey())
    }

    @Test fun newContactFromThePickerBecomesTheRecipient() {
        val store = store()
        show(store)
        // compose() can start with a typed recipient; the wait below expects it normalised to +1
        // form once the contact is saved.
        rule.runOnIdle { store.nav.compose("3035550111") }
        rule.waitFor { shows(tr("sms_new")) }
        rule.onNode(hasContentDescription(tr("sms_pick_contact"))).performClick()
        click(tr("ac_title"))
        // The new-contact form's name field is the third editable node, after the recipient and
        // the message.
        type(2, "Tom Baker")
        click(tr("save"))
        rule.waitFor { store.contacts.any { it.name == "Tom Baker" } && store.nav.composeTo == "+13035550111" }
        assertFalse(shows(tr("ac_title")))
    }

    @Test fun aReplyUsesTheThreadsOwnLine() {
        val group = DemoBackend(group = true)
        val store = store(group)
        show(store)
        openTab(store)
        // The group demo holds six conversations; waiting for all of them keeps the lookup below
        // from running early.
        rule.waitFor { store.threads.size == 6 }
        // 72001 texted both our lines: answering the one to the front desk goes out from there.
        val front = store.threads.first { it.peer == "72001" && it.unread == 1 }
        rule.runOnIdle { store.nav.openThread(front.peer, front.line) }
        rule.waitFor { shows(tr("sms_input_ph")) }
        type(0, "STOP")
        click(tr("sms_send"))
        rule.waitFor { store.texts.any { it.body == "STOP" } }
        val sent = store.texts.last { it.body == "STOP" }
        assertEquals("+12135550107", sent.fromNumber)
        assertEquals(front.key, sent.threadKey())
    }
}
