/*
 * Draws the screen for the phone's current call, read from the store's phone UI flow. It redraws
 * on each emission and shows nothing when there is no call. Keypad visibility and the typed digits
 * are remembered per call id, so each new call starts with the keypad closed and an empty display.
 * Hardware DTMF keys and on-screen keys both feed inCallToneHandler with the same typed state.
 * Mute and hang-up go back to store.phone, and the layout tightens when the window is shorter than
 * 560dp.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Link
import net.torrerio.desktop.ui.Tag
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.prettyNumber
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

// The in-call screen: the other party's avatar and status, the keypad,
// and the mute and hang-up controls.
@Composable
fun InCallView(onHide: () -> Unit) {
    val store = LocalStore.current
    val ui = store.phone.ui.collectAsState().value
    // Returning early from the composable leaves the screen empty while ui is null, so the state,
    // focus effect and layout below exist only while a call is present.
    val call = ui ?: return
    // The other party's saved name, or null when there is none
    val name = store.nameOf(call.peer)
    // Keypad toggle + the digit string shown in the display (tapped or typed)
    var keypad by remember(call.id) { mutableStateOf(false) }
    // Held as a MutableState object rather than a delegated var, so that one object can be passed
    // to inCallToneHandler and still be read by the number display below.
    val typed = remember(call.id) { mutableStateOf("") }
    // Only the ENDED phase counts as not live. That disables mute, keypad and hang-up, and greys
    // the hang-up button.
    val live = call.phase != Phone.Phase.ENDED
    // Grab the keyboard focus for the hotkeys, again for each call and each keypad switch (a
    // clicked control that leaves with the switch takes the focus away with it).
    val focus = remember { FocusRequester() }
    // Any exception thrown by requestFocus, for example while the requester is not yet attached,
    // is discarded so the effect cannot fail the view.
    LaunchedEffect(call.id, keypad) { runCatching { focus.requestFocus() } }
    BoxWithConstraints(
        Modifier.fillMaxSize()
            .background(Pal.white)
            .focusRequester(focus)
            .focusable()                           // takes the keyboard focus for the hotkeys
            .onPreviewKeyEvent { e ->
                // only DTMF keys are consumed; all others pass on
                val dtmf = e.type == KeyEventType.KeyDown &&
                    (e.utf16CodePoint.toChar().let { it.isDigit() || it == '*' || it == '#' })
                // Example: pressing 5 gives a KeyDown event with code point '5'. It is sent to the
                // handler, the keypad opens, and true stops further handling. A KeyUp event, or a
                // letter such as 'a', yields false and continues on. The handler is built anew for
                // each event.
                if (dtmf) {
                    inCallToneHandler(call, store, typed)(e.utf16CodePoint.toChar())
                    keypad = true                      // typing opens the keypad
                    true
                } else false
            }
    ) {
        // Example: a window 500dp tall is compact. That gives 16dp vertical padding, 46dp tone
        // keys, and no avatar while the keypad is open.
        val compact = maxHeight < 560.dp
        // hide the call view; the call keeps running
        IconBtn(Ico.minimize, onHide,
            Modifier.align(Alignment.TopStart).padding(12.dp),
            size = 36.dp, iconSize = 18.dp, border = Pal.border)
        Column(
            Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = if (compact) 16.dp else 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Opening the keypad cuts the top weight from 1 to 0.3, so the header moves up to
            // leave room for the keys. The weights of 1 and 0.5 further down stay the same.
            Spacer(Modifier.weight(if (keypad) 0.3f else 1f))
            if (!keypad || !compact) {
                // 88dp only when neither the keypad nor compact mode applies; every other visible
                // case uses 64dp.
                Avatar(avatarText(name ?: "", call.peer), if (!keypad && !compact) 88.dp else 64.dp,
                    name ?: call.peer)
                Spacer(Modifier.height(14.dp))
            }
            // The formatted number appears underneath only when a saved name is the title.
            T(name ?: store.titleOf(call.peer), 24, Pal.ink, bold,
                maxLines = 1, align = TextAlign.Center)
            if (name != null) {
                T(prettyNumber(call.peer), 14, Pal.label,
                    modifier = Modifier.padding(top = 4.dp), maxLines = 1)
            }
            // Which of the user's own number lines carried the call
            store.phone.lineLabel(call.line)?.let { n ->
                Spacer(Modifier.height(10.dp))
                // The text is chosen by call direction and its {n} placeholder is filled with the
                // line label. A null label shows no tag.
                Tag(tr(if (call.outgoing) "call_from_line" else "call_to_line")
                    .replace("{n}", n))
            }
            Spacer(Modifier.height(10.dp))
            // The status turns red only after the call has ended with an endKey set. It is
            // semibold only during the ACTIVE phase.
            T(callStatus(call), 15,
                if (live || call.endKey == null) Pal.label else Pal.red,
                if (call.phase == Phone.Phase.ACTIVE)
                    semi
                else FontWeight.Normal,
                maxLines = 2, align = TextAlign.Center)
            Spacer(Modifier.weight(1f))

            if (keypad) {
                // Live number display of the tapped or typed digits
                T(typed.value, 24, Pal.ink, medium,
                    modifier = Modifier.height(32.dp), maxLines = 1)
                Spacer(Modifier.height(8.dp))
                // Tapped keys use the same handler and typed state as the hardware keys, so the
                // display shows both.
                ToneKeys(if (compact) 46.dp else 54.dp, inCallToneHandler(call, store, typed))
                Link(tr("call_hide"), { keypad = false },
                    Modifier.padding(top = 12.dp, bottom = 6.dp), 14)
            } else Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Toggle(Ico.micOff, tr("call_mute"), call.muted, live) {
                    store.phone.setMuted(!call.muted)
                }
                // This toggle never shows as selected and works only in the live ACTIVE phase,
                // while typed DTMF keys open the keypad in any phase.
                Toggle(Ico.keypad, tr("call_keypad"), false, live && call.phase == Phone.Phase.ACTIVE) {
                    keypad = true
                }
            }

            Spacer(Modifier.height(if (compact) 16.dp else 28.dp))
            // Once the call has ended the button is disabled, so endCall is not triggered again.
            IconBtn(Ico.hangUp, { store.phone.endCall() },
                size = 64.dp, iconSize = 28.dp,
                bg = if (live) Pal.red else Pal.chevron, tint = Pal.white, enabled = live)
            Spacer(Modifier.height(6.dp))
            T(tr("call_hangup"), 12, Pal.label, maxLines = 1)
            Spacer(Modifier.weight(0.5f))
        }
    }
}
