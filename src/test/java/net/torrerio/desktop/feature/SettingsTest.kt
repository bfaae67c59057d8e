/*
 * Opens the app on the Settings tab of either the single-line demo or a group demo built here, and
 * walks its pages and popups. Each test checks what a choice writes to Prefs, to the language and
 * zone holders, or to the Store. Pages are left with nav.back(), as Esc would do it. Language and
 * time zone live outside the test instance, so @After puts them back after every test.
 */
package net.torrerio.desktop.feature

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import java.util.Properties
import kotlinx.coroutines.flow.emptyFlow
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.demoStore
import net.torrerio.desktop.os.TrayNotifier
import net.torrerio.desktop.showApp
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.SettingsPage
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.tr
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.grouped
import net.torrerio.desktop.ui.listTime
import net.torrerio.desktop.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** The Settings tab of a demo start: its pages and account popups, driven as a user would. */
class SettingsTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Runs after each test even when it fails, so a changed language or the Tokyo zone cannot leak
     * into later tests.
     */
    @After fun restore() {
        Strings.refreshSystem("en")
        AppTimeZone.followPhone()
    }

    // The demo group account, built like demoStore() builds the single-line one.
    private fun groupStore(): Store {
        Prefs.settings = PropertiesSettings(Properties())
        Strings.refreshSystem("en")
        val demo = DemoBackend(true)
        AppClock.pin(DemoBackend.NOW, DemoBackend.ZONE)
        return Store(demo, DemoPhone(demo.demoMembers), TrayNotifier(), emptyFlow())
    }

    private fun settings(store: Store = demoStore()): Store {
        // The tab is set before the app is shown, so the app opens straight on Settings.
        store.nav.tab = Tab.Settings
        rule.showApp(store)
        return store
    }

    /**
     * Brings the entry into view before clicking, so entries further down the list can be reached;
     * the text must match exactly one node.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    // Back as Esc and the mouse's back button do it.
    private fun back(store: Store) = rule.runOnIdle { assertTrue(store.nav.back()) }

    @Test fun usageShowsEachLineOfAGroup() {
        val store = settings(groupStore())
        click(tr("s_usage"))
        rule.onNodeWithText("(213) 555-0107").assertExists()
        // The expected line is the usage_of pattern with {n} and {m} filled by grouped() for 861
        // used of 1000.
        rule.onNodeWithText(tr("usage_of").replace("{n}", grouped(861)).replace("{m}", grouped(1000))).assertExists()
        back(store)
        rule.onNodeWithText(tr("desk_default_title")).assertExists()
    }

    @Test fun ringtonePickIsKept() {
        val store = settings()
        click(tr("s_ringtone"))
        rule.onNodeWithText(tr("ring_chime")).performClick()
        // The pick is written to Prefs as soon as it is tapped, with no save step, and the main
        // page then shows its name.
        assertEquals("chime", Prefs.ringtone)
        back(store)
        rule.onNodeWithText(tr("ring_chime")).assertExists()
    }

    @Test fun microphoneAndSpeakerAreSaved() {
        val store = settings()
        click(tr("s_audio"))
        // The device appears once per list; waiting for both copies means the microphone and
        // speaker lists are both on screen.
        rule.waitFor { rule.onAllNodesWithText("AirPods Pro").fetchSemanticsNodes().size == 2 }
        // Going by the assertions below, index 0 sits in the microphone list and index 1 in the
        // speaker list.
        rule.onAllNodesWithText("AirPods Pro")[0].performClick()
        rule.onAllNodesWithText("USB 耳麦")[1].performClick()
        assertEquals("AirPods Pro", Prefs.microphone)
        assertEquals("USB 耳麦", Prefs.speaker)
        back(store)
        rule.onNodeWithText("AirPods Pro").assertExists()
    }

    @Test fun languageChangesTheTextsAtOnce() {
        settings()
        click(tr("s_language"))
        // Picking a language switches Strings.lang at once; the s_language key then no longer
        // reads Language, and the open page shows the new texts.
        rule.onNodeWithText(Lang.ZH.label).performClick()
        assertEquals(Lang.ZH, Strings.lang.value)
        assertNotEquals("Language", tr("s_language"))
        rule.onNodeWithText(tr("s_language")).assertExists()
        rule.onNodeWithText(tr("nav_keypad")).assertExists()
    }

    @Test fun pickedZoneChangesTheTimesShown() {
        val store = settings()
        // The first call's time is rendered before and after the pick; a different result shows
        // the zone reaches listTime.
        val at = store.calls.first().at
        val before = listTime(at)
        click(tr("tz_title"))
        rule.onNode(hasSetTextAction()).performTextInput("tokyo")
        rule.waitFor { rule.onAllNodesWithText("Japan", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Japan", substring = true).performClick()
        assertEquals("Asia/Tokyo", AppTimeZone.picked.value)
        assertNotEquals(before, listTime(at))
        back(store)
        rule.onNodeWithText("Japan", substring = true).assertExists()
    }

    @Test fun legalPagesOpenFromSettingsAndLinkToEachOther() {
        val store = settings()
        click(tr("e911_title"))
        // The E911 page links to the terms, which nav records as the Terms page.
        rule.onNodeWithText(tr("e911_terms_link")).performClick()
        assertEquals(SettingsPage.Terms, store.nav.settingsPage)
        rule.onNodeWithText(tr("terms_s1")).assertExists()
        back(store)
        click(tr("legal_notices"))
        rule.onNodeWithText(tr("notices_p1")).assertExists()
    }

    @Test fun switchingTheNumberOfASingleLineAccount() {
        val store = settings()
        click(tr("s_switch_number"))
        rule.onNodeWithText("(213) 555-0107").performClick()
        rule.onNodeWithText(tr("line_use")).performClick()
        rule.waitFor { store.nav.popup == null && store.lines.firstOrNull { it.current }?.oid == 51L }
        // The account now reads as the office line.
        rule.onNodeWithText("办公室").assertExists()
    }

    @Test fun groupSetsItsDefaultNumber() {
        val store = settings(groupStore())
        click(tr("desk_default_title"))
        // For a group, tapping a line sets the default without a confirm step, and the store's
        // group, the phone's group lines and myNumber all follow it.
        rule.onNodeWithText("(213) 555-0107").performClick()
        rule.waitFor { store.nav.popup == null }
        assertEquals(51L, store.groups.single().members.single { it.isDefault }.oid)
        assertEquals(51L, store.phone.groupLines.value.single { it.isDefault }.oid)
        assertEquals("+12135550107", store.myNumber)
    }

    @Test fun defaultNumberFailureIsReported() {
        // A single-line account has no group whose default could change.
        val store = demoStore()
        val member = GroupMember(51, "+12135550107", "(213) 555-0107", null, MemberState.STANDBY)
        var problem: String? = null
        // setDefault reports failure through its callback; it is called on the UI thread, and the
        // wait polls for the message.
        rule.runOnUiThread { store.setDefault(member) { problem = it } }
        rule.waitFor { problem != null }
        assertFalse(store.switching)
        assertTrue(store.groups.isEmpty())
    }

    @Test fun signOutAsksThenClearsTheSession() {
        val store = settings()
        click(tr("desk_sign_out"))
        rule.onNodeWithText(tr("desk_sign_out_confirm")).assertExists()
        rule.onNodeWithText(tr("lite_cancel")).performClick()
        assertTrue(store.signedIn)
        click(tr("desk_sign_out"))
        // The settings entry and the dialog's button share the label, so the last clickable match
        // is the confirm button.
        rule.onAllNodes(hasText(tr("desk_sign_out")) and hasClickAction()).onLast().performClick()
        rule.waitFor { !store.signedIn }
        rule.onNodeWithText(tr("login_title")).assertExists()
        // Signing out empties every list checked here, clears the usage, resets navigation to
        // Keypad with no page or popup, and takes the phone offline.
        assertTrue(store.lines.isEmpty() && store.numbers.isEmpty() && store.calls.isEmpty())
        assertTrue(store.texts.isEmpty() && store.contacts.isEmpty())
        assertNull(store.usage)
        assertEquals(Tab.Keypad, store.nav.tab)
        assertNull(store.nav.settingsPage)
        assertNull(store.nav.popup)
        assertEquals(Phone.Online.OFF, store.phone.online.value)
    }
}
