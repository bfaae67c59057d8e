package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.state.SettingsPage
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.ui.EMERGENCY
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Link
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.cleanDialInput
import net.torrerio.desktop.ui.dialString
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.style
import net.torrerio.desktop.ui.submitOnEnter
import net.torrerio.desktop.ui.tr

/**
 * The Keypad tab: the number being dialled, the keys, call. The line banner sits above every tab
 * (App root), so it is not repeated here.
 */
@Composable
fun Keypad() {
    val store = LocalStore.current
    val nav = store.nav
    val focus = remember { FocusRequester() }
    // Typing digits works as soon as the tab shows, and again once the call view over it closes;
    // a focus failure only loses that.
    val refocus = { runCatching { focus.requestFocus() }; Unit }
    // Covered needs showCall and a live ui value. With showCall set but no call present, the tab
    // counts as uncovered.
    val covered = nav.showCall && store.phone.ui.collectAsState().value != null
    // Runs once on first show, when covered is false, and again each time covered turns false.
    LaunchedEffect(covered) { if (!covered) refocus() }
    val call = { store.call(nav.dialed) }
    // The field's own value holds the cursor; when the keys or backspace change nav.dialed the
    // cursor goes to the end, where they edit.
    var edit by remember { mutableStateOf(TextFieldValue(nav.dialed, TextRange(nav.dialed.length))) }
    // When nav.dialed was changed elsewhere, e.g. by the keys or backspace, a fresh value with the
    // cursor at the end replaces edit. Typed edits keep their own selection.
    val value = if (edit.text == nav.dialed) edit else TextFieldValue(nav.dialed, TextRange(nav.dialed.length))
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.weight(1f))
        // The field keeps the raw dial characters; DialFormat only draws them formatted.
        BasicTextField(
            value,
            { v ->
                val clean = cleanDialInput(v.text)
                // Typed or pasted text loses what is not dialable; the cursor stays after the
                // same dial characters it followed.
                val at = cleanDialInput(v.text.take(v.selection.end)).length.coerceAtMost(clean.length)
                // Input that is already clean is kept as given, with its selection. Otherwise the
                // cursor is placed by the cleaned prefix: six characters with the cursor at 4, one
                // dropped before it, puts the cursor at 3.
                edit = if (clean == v.text) v else TextFieldValue(clean, TextRange(at))
                nav.dialed = clean
            },
            Modifier.fillMaxWidth().focusRequester(focus).submitOnEnter(call),
            singleLine = true,
            textStyle = style(28, Pal.ink, medium, align = TextAlign.Center),
            visualTransformation = DialFormat,
            cursorBrush = SolidColor(Pal.blue),
        )
        // An emergency number goes out at once with the 911 warning; its page is one click away.
        if (dialString(nav.dialed) in EMERGENCY) {
            Spacer(Modifier.height(8.dp))
            Link(tr("e911_title"), { nav.go(Tab.Settings); nav.settingsPage = SettingsPage.E911 }, fg = Pal.red)
        }
        Spacer(Modifier.height(24.dp))
        // A click moves focus onto the key; it goes back to the field so typing carries on there.
        ToneKeys(60.dp) { k -> nav.dialed = cleanDialInput(nav.dialed + k); refocus() }
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty slot as wide as backspace keeps the call button centred under the keys.
            Spacer(Modifier.size(44.dp))
            // Enabled only when something has been dialled.
            IconBtn(Ico.phoneFilled, call, size = 60.dp, iconSize = 26.dp, bg = Pal.callGreen, tint = Pal.white,
                enabled = nav.dialed.isNotEmpty())
            // Always removes the last character, whatever the cursor position. The value rule
            // above then moves the cursor to the end.
            IconBtn(Ico.backspace, { nav.dialed = nav.dialed.dropLast(1); refocus() }, size = 44.dp, iconSize = 22.dp,
                enabled = nav.dialed.isNotEmpty())
        }
        Spacer(Modifier.weight(1f))
    }
}
