package net.torrerio.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.i18n.Strings
import java.util.Properties
import java.util.TimeZone
import kotlinx.coroutines.flow.emptyFlow
import net.torrerio.desktop.data.DemoBackend
import net.torrerio.desktop.data.DemoPhone
import net.torrerio.desktop.feature.LocalStore
import net.torrerio.desktop.os.TrayNotifier
import net.torrerio.desktop.state.Prefs
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.AppClock
import net.torrerio.desktop.ui.WithLanguage
import net.torrerio.stubs.StandIn

/** A demo Store built the way main() builds it, over in-memory settings, in English. */
internal fun demoStore(signedIn: Boolean = true): Store {
    // Prefs is global, so each demo store starts on fresh in-memory settings rather than a
    // previous test's.
    Prefs.settings = PropertiesSettings(Properties())
    Strings.refreshSystem("en")
    val demo = DemoBackend(false)
    if (!signedIn) demo.signOut()
    // As main() does: the demo day, shown in the computer's zone, taken here to be the demo's.
    AppClock.pin(DemoBackend.NOW, null)
    TimeZone.setDefault(TimeZone.getTimeZone(DemoBackend.ZONE))
    // The last argument is the session-end flow; an empty one means nothing from outside ever ends
    // a demo session.
    return Store(demo, DemoPhone(demo.demoMembers), TrayNotifier(), emptyFlow())
}

/** The window's root, as main() wraps it. */
internal fun ComposeContentTestRule.showApp(store: Store) = setContent {
    CompositionLocalProvider(LocalStore provides store) { WithLanguage { App() } }
}

/** Waits up to 10 s; this Compose version's waitUntil never gives up by itself, so the deadline is kept here. */
internal fun ComposeContentTestRule.waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // The check throws from inside the condition, so a condition still false after 10 s fails the
    // test instead of hanging it.
    waitUntil { check(System.currentTimeMillis() < end) { "condition not met within 10 s" }; what() }
}

/**
 * Captions in the current language, so tests don't hard-code English text.
 */
internal fun tr(key: String) = Strings.t(key)

/** The stand-in gateway on seed data, with the app pointed at it live, in English. */
internal fun startStandIn(): StandIn {
    val standIn = StandIn.start(StandIn.seed("stubs/seed.json"))
    // Before Env is first read: each test class runs in its own JVM.
    System.setProperty("torrerio.api", standIn.base)
    System.setProperty("torrerio.localOnly", "true")
    System.setProperty("torrerio.dev.quiet", "true")
    Strings.refreshSystem("en")
    return standIn
}

/**
 * The kit's IconBtn carries no label, so it is found as the unlabelled clickable nearest to the
 * node [anchor] matches (its caption or the text beside it).
 */
internal fun ComposeContentTestRule.iconNear(anchor: SemanticsMatcher): SemanticsNodeInteraction {
    val at = onNode(anchor).fetchSemanticsNode().boundsInRoot.center
    fun SemanticsNode.unlabelled() = config.getOrNull(SemanticsProperties.Text).isNullOrEmpty()
    // Only clickables without text count; minBy throws if there is none.
    val icon = onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.unlabelled() }
        .minBy { (it.boundsInRoot.center - at).getDistance() }
    // Matched by id, so later calls reach this exact node without redoing the distance search.
    return onNode(SemanticsMatcher("node ${icon.id}") { it.id == icon.id })
}
