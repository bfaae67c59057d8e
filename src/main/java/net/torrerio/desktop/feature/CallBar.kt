/*
 * Draws a one-row call banner from the phone's observed UI state, which it reads through the store
 * taken from LocalStore. The state's phase picks the colour and whether the actions show, and a
 * tap navigates through the store's nav.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.ui.Ic
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.press
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

// ── In-call bar ─────────────────────────────────────────────────────────────
// Call status bar shown while there is a call (also once it has ended); tapping it opens the call screen.

@Composable
fun CallBar() {
    // collectAsState recomposes the bar on each emission, and a null state returns early so
    // nothing is drawn.
    val store = LocalStore.current; val call = store.phone.ui.collectAsState().value ?: return; val ended = call.phase == Phone.Phase.ENDED
    // press sits before padding, so the whole 38dp row, padding included, is tappable.
    Row(Modifier.fillMaxWidth().height(38.dp).background(if (ended) Pal.iconInk else Pal.callGreen).press { store.nav.go(Tab.Calls); store.nav.showCall = true }.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Ic(Ico.phoneFilled, 14.dp, Pal.white); Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text all leftover width and pushes later icons to the right edge,
        // e.g. "title · status" on one line.
        T(store.titleOf(call.peer) + " · " + callStatus(call), 13, Pal.white, semi, Modifier.weight(1f), maxLines = 1)
        // The muted icon still shows after the call has ended.
        if (call.muted) { Ic(Ico.micOff, 14.dp, Pal.white); Spacer(Modifier.width(10.dp)) }
        // Hidden once ENDED, so an ended call offers no hang-up.
        if (!ended) { T(tr("desk_back_to_call"), 12, Pal.white, medium, maxLines = 1); Spacer(Modifier.width(10.dp)); IconBtn(Ico.hangUp, { store.phone.endCall() }, size = 28.dp, iconSize = 15.dp, bg = Pal.red, tint = Pal.white) }
    }
}
