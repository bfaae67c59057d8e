/*
 * Renders the legal reading pages (Terms, Privacy, Notices and the E911 notice) and the small
 * styled pieces their bodies are built from. LegalPage picks a body by SettingsPage and wraps it
 * in Page, which puts a header above a scrolling, centred column capped at a maximum width.
 * Cross-links between documents go through the store's nav state: signed in, they switch to the
 * Settings tab and set its page; signed out, they set signedOutPage. The remaining helpers give
 * paragraphs, lists and cards fixed sizes and spacing, and strong and rich build styled
 * AnnotatedStrings from text segments.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.state.SettingsPage
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.Link
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.Scroll
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.tr

// Shared building blocks for the legal documents (Terms / Privacy / Notices) and the
// E911 notice — structure, callouts, the info card, links.

@Composable
fun LegalPage(page: SettingsPage, onBack: (() -> Unit)?) {
    val store = LocalStore.current

    // Signed in: jump to the page inside Settings; signed out: show it on the signed-out screen.
    fun open(p: SettingsPage) {
        if (store.signedIn) { store.nav.tab = Tab.Settings; store.nav.settingsPage = p } else store.nav.signedOutPage = p
    }

    // A caller's onBack always wins. Without one, a signed-out user gets a lambda that clears
    // signedOutPage, while a signed-in user gets null. The lambda is remembered per store so
    // recomposition reuses the same instance.
    val back = onBack ?: if (!store.signedIn) remember(store) { { store.nav.signedOutPage = null } } else null
    // Any page other than Terms, Privacy or Notices falls to the else branch and shows the E911
    // notice.
    when (page) {
        SettingsPage.Terms -> Page(tr("legal_terms_of_use"), back, 640.dp) { TermsBody() }
        SettingsPage.Privacy -> Page(tr("legal_privacy_policy"), back, 640.dp) { PrivacyBody() }
        SettingsPage.Notices -> Page(tr("legal_notices"), back, 640.dp) { NoticesBody() }
        else -> Page(tr("e911_title"), back, 640.dp) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Pal.amberSoft).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                T(tr("desk_e911_p1"), 14, Pal.amberInk, semi, lineHeight = 22f)
                T(tr("e911_p2"), 14, Pal.amberInk, lineHeight = 22f)
            }
            Spacer(Modifier.height(16.dp))
            // Text and links alternate in the Row to form one sentence. The links use size 13 to
            // match the surrounding text.
            Row {
                T(tr("e911_final_pre"), 13, Pal.iconInk, lineHeight = 21f)
                // The remembered lambda calls the local open, so its signed-in check runs at click
                // time, not at composition.
                Link(tr("e911_terms_link"), remember(store) { { open(SettingsPage.Terms) } }, size = 13)
                T(tr("e911_final_mid"), 13, Pal.iconInk, lineHeight = 21f)
                Link(tr("e911_privacy_link"), remember(store) { { open(SettingsPage.Privacy) } }, size = 13)
            }
            // The suffix sits on its own line below the Row, so leading whitespace meant to follow
            // the link is trimmed.
            T(tr("e911_final_suf").trimStart(), 13, Pal.iconInk, lineHeight = 21f)
        }
    }
}

@Composable
internal fun Intro(updated: String) = Column(Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    T(updated, 12, Pal.label)
    // A blank note emits nothing, which avoids an empty row and an extra 4dp gap.
    tr("legal_english_note").let { if (it.isNotBlank()) T(it, 12, Pal.label) }
}

// Bordered info card: title, body text and optional small print.
@Composable
internal fun NoticeCard(title: String, text: String, small: String? = null) {
    // The bottom padding comes before clip and border, so it spaces cards apart outside the
    // outline. The padding after border insets the content within it.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(12.dp))
            .border(1.dp, Pal.line, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        T(title, 14, Pal.ink, semi)
        T(text, 13, Pal.iconInk, lineHeight = 20f)
        small?.let { T(it, 12, Pal.label, lineHeight = 18f) }
    }
}

@Composable
fun LegalSection(title: String? = null, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 22.dp)) {
        // With a null title, the content follows with no heading row.
        title?.let { T(it, 15, Pal.ink, bold, Modifier.fillMaxWidth().padding(bottom = 8.dp)) }
        content()
    }
}

@Composable
fun LegalP(text: String) = T(text, 14, Pal.iconInk, lineHeight = 22f, modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp))

/**
 * This overload has the same styling as the String version, for text with styled spans.
 */
@Composable
fun LegalP(text: AnnotatedString) = T(text, 14, Pal.iconInk, lineHeight = 22f, modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp))

@Composable
fun LegalLi(text: AnnotatedString) = Row(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
    // The bullet gets a fixed 16dp width, so wrapped item text stays aligned in its own column.
    T("•", 14, Pal.blue, modifier = Modifier.width(16.dp), lineHeight = 22f)
    T(text, 14, Pal.iconInk, lineHeight = 22f)
}

@Composable
fun LegalLi(text: String) = LegalLi(AnnotatedString(text))

/**
 * Each pair is text plus a bold flag, and segments are appended in order. For example, strong("See
 * " to false, "Terms" to true) gives "See Terms" with only "Terms" bold in Pal.ink.
 */
fun strong(vararg parts: Pair<String, Boolean>): AnnotatedString = buildAnnotatedString {
    for ((t, bold) in parts) if (bold) withStyle(SpanStyle(color = Pal.ink, fontWeight = FontWeight.Bold)) { append(t) } else append(t)
}

/** Builds text from plain, bold and link-coloured segments. */
fun rich(vararg parts: Pair<String, Seg>): AnnotatedString = buildAnnotatedString {
    // For example, rich("a" to Seg.PLAIN, "b" to Seg.LINK) yields "ab" with "b" in Pal.blue. LINK
    // segments get only the colour, and no annotation is added.
    for ((t, kind) in parts) when (kind) {
        Seg.PLAIN -> append(t)
        Seg.BOLD -> withStyle(SpanStyle(color = Pal.ink, fontWeight = FontWeight.Bold)) { append(t) }
        Seg.LINK -> withStyle(SpanStyle(color = Pal.blue)) { append(t) }
    }
}

/**
 * A titled reading page: the header with the back action, then the content in a scrolling column
 * no wider than [maxWidth].
 */
@Composable
fun Page(title: String, onBack: (() -> Unit)?, maxWidth: Dp, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        PaneHeader(onBack, { T(title, 16, Pal.ink, bold, maxLines = 1) }) {}
        // weight(1f) gives the scroll area all the height left below the header.
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(horizontal = 24.dp, vertical = 24.dp)) {
            // The content column is centred, and its modifier is passed through readable with
            // maxWidth.
            Column(readable(Modifier.align(Alignment.CenterHorizontally), maxWidth)) { content() }
        }
    }
}

/** The colour of the one paragraph the Terms set apart as a warning. */
val Warning: Color get() = Pal.amberInk

/** A paragraph of a legal document; [bold] and [color] set one apart from the body text. */
@Composable
fun Para(text: String, bold: Boolean = false, color: Color = Pal.iconInk) =
    T(text, 14, color, if (bold) FontWeight.Bold else FontWeight.Normal, Modifier.fillMaxWidth().padding(bottom = 9.dp), lineHeight = 22f)

/** A bullet list, with an optional lead-in line above the items. */
@Composable
fun Bullets(vararg items: String, title: String? = null) = Column(Modifier.fillMaxWidth().padding(bottom = 5.dp)) {
    title?.let { T(it, 14, Pal.iconInk, lineHeight = 22f, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) }
    // Each item goes through the String overload of LegalLi.
    items.forEach { LegalLi(it) }
}
