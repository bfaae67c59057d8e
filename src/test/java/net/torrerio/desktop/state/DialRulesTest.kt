package net.torrerio.desktop.state

import androidx.compose.ui.text.AnnotatedString
import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.feature.DialFormat
import net.torrerio.desktop.os.TrayNotifier
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.Notice
import net.torrerio.desktop.ui.Toast
import net.torrerio.desktop.ui.blockedText
import net.torrerio.desktop.ui.cleanDialInput
import net.torrerio.desktop.ui.dialString
import net.torrerio.desktop.ui.formatDialed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules dialling rests on: formatting and cleaning, the line question, blocked lines, 911. */
class DialRulesTest {
    /**
     * JUnit builds a new instance per test, so each test starts with empty settings, English and
     * the pinned clock.
     */
    init {
        Prefs.settings = PropertiesSettings(Properties())
        Strings.refreshSystem("en")
        AppClock.pin(DemoBackend.NOW, DemoBackend.ZONE)
    }

    /**
     * No members gives a single-line demo account, any members a group one. The phone is returned
     * so the calls it placed can be read.
     */
    private fun store(members: List<GroupMember>): Pair<Store, DemoPhone> {
        val phone = DemoPhone(members)
        return Store(DemoBackend(members.isNotEmpty()), phone, TrayNotifier(), emptyFlow()) to phone
    }

    // Store state is written on the Swing thread, as in the app.
    private fun onMain(f: () -> Unit) = runBlocking(Dispatchers.Main) { f() }

    /**
     * An empty block on Main runs after the work already queued there, so earlier calls have
     * finished.
     */
    private fun settle() = onMain {}

    private val group = listOf(
        GroupMember(50, "+12135550182", "(213) 555-0182", "front", MemberState.STANDBY, isDefault = true),
        GroupMember(51, "+12135550107", "(213) 555-0107", "after", MemberState.STANDBY),
        GroupMember(52, "+16265550139", "(626) 555-0139", "sales", MemberState.MINUTES_OUT),
    )

    @Test fun formatsAndCleansWhatIsDialled() {
        // Up to ten digits get North American grouping, for example "5558675309" becomes "(555)
        // 867-5309". Other country codes, star codes and over eleven digits stay as typed.
        val shown = listOf("", "5", "555", "5551", "5558675", "55586753", "5558675309", "1", "15", "12135550147",
            "+12135550147", "+1", "+447700900123", "*67213", "555123456789")
        assertEquals(
            listOf("", "5", "555", "555-1", "555-8675", "(555) 867-53", "(555) 867-5309", "1", "1 5", "1 (213) 555-0147",
                "+1 (213) 555-0147", "+1", "+447700900123", "*67213", "555123456789"),
            shown.map(::formatDialed),
        )
        // Pasted text keeps only dial characters; full-width digits and plus count, a late plus does not.
        assertEquals("+12135550147", cleanDialInput("Tel: +1 (213) 555-0147"))
        assertEquals("2135", cleanDialInput("213５"))
        assertEquals("+1#2", cleanDialInput("＋1+#2"))
        // Capped at 24 characters: 33 digits in, 24 out.
        assertEquals(24, cleanDialInput("1".repeat(30) + "999").length)
        // Ten digits gain +1. Eleven starting with 1 gain +. Spaces go, while 911 and star codes
        // stay as dialled. A lone plus gives an empty string.
        assertEquals(
            listOf("+12135550147", "+12135550147", "+447700900123", "911", "*67#", ""),
            listOf("2135550147", "12135550147", "+44 7700 900123", "911", "*67#", "+").map(::dialString),
        )
        // The cursor after the last digit stays last; a cursor inside the formatting snaps to a digit.
        val map = DialFormat.filter(AnnotatedString("2135550147")).offsetMapping
        // Ten digits format to "(213) 555-0147", 14 characters, so the end maps to the end.
        assertEquals(14, map.originalToTransformed(10))
        // Positions 5 and 6 lie between ")" and the first "5", so both snap to original 3.
        assertEquals(listOf(0, 1, 3, 3), listOf(0, 2, 5, 6).map(map::transformedToOriginal))
    }

    @Test fun callAsksForALineOnlyWhenSeveralCanCall() {
        val (s, phone) = store(group)
        // Blank input neither calls nor asks.
        onMain { s.call("  ") }
        settle()
        assertNull(phone.ui.value); assertNull(s.dialAsk)

        // Several callable lines and none named: the question, the default line guessed.
        onMain { s.call("(213) 555-0147") }
        settle()
        // The question carries the normalised number and the default line's id as the guess.
        assertEquals(DialAsk("+12135550147", 50), s.dialAsk)
        assertNull(phone.ui.value)
        // Moving the default moves the guess with it.
        phone.markDefault(51)
        onMain { s.dialAsk = null; s.call("2135550147") }
        settle()
        assertEquals(51L, s.dialAsk?.picked)

        // A named line calls at once, and a second call while one is up is ignored.
        onMain { s.dialAsk = null; s.call("+12135550147", "+12135550107") }
        assertEquals("+12135550107", phone.ui.value?.line)
        val first = phone.ui.value?.id
        // Ignored because a call is already up: the same call id remains.
        onMain { s.call("4155550126") }
        assertEquals(first, phone.ui.value?.id)

        // One callable line, or a single-line account: no question.
        for (members in listOf(group.map { if (it.oid == 51L) it.copy(state = MemberState.STORED) else it }, emptyList())) {
            val (one, p) = store(members)
            onMain { one.call("2135550147") }
            settle()
            assertNull(one.dialAsk)
            assertEquals("+12135550147", p.ui.value?.peer)
        }
    }

    @Test fun blockedLineSaysWhyButEmergencyCallsGoThrough() {
        val back = "2026-12-01T08:00:00Z"
        // A line on standby isn't blocked, so there is no text.
        assertNull(blockedText(MemberState.STANDBY, back, call = true))
        assertEquals("Can't call: this number is stored.", blockedText(MemberState.STORED, null, call = true))
        assertEquals("This number has expired. Renew your plan to keep using it.", blockedText(MemberState.EXPIRED, null, call = false))
        assertEquals("Can't call: you're out of minutes until Dec 1.", blockedText(MemberState.MINUTES_OUT, back, call = true))
        // A back-on time that does not parse falls back to the wording without a day.
        assertEquals("You're out of minutes. Calls are paused.", blockedText(MemberState.MINUTES_OUT, "soon", call = false))

        val (s, phone) = store(group)
        // Suspended blocks the call: the reason shows as a toast, and there is neither a call nor
        // a question.
        phone.lineState.value = MemberState.SUSPENDED
        // Both are cleared so the checks below see only what this call produced.
        Toast.current.value = null; Notice.dismiss()
        onMain { s.call("2135550147") }
        settle()
        assertEquals("Can't call: this number is suspended.", Toast.current.value?.text)
        assertNull(phone.ui.value); assertNull(s.dialAsk)

        // 911 goes out at once from a blocked line, without the line question, with the warning.
        onMain { s.call("911") }
        settle()
        assertEquals("911", phone.ui.value?.peer)
        assertNull(s.dialAsk)
        assertEquals(Strings.t("desk_e911_p1"), Notice.text.value)
    }
}
