/*
 * Shows a dark card for a ringing call by watching the phone's UI state flow, and shows nothing
 * unless a call is in the incoming phase. It looks up the caller's name and a label for the called
 * line from the store, then offers decline and answer buttons that act on the phone.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.Tab
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.Btn
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.prettyNumber
import net.torrerio.desktop.ui.tr

@Composable
fun IncomingCard(modifier: Modifier = Modifier, store: Store = LocalStore.current, onAnswer: () -> Unit = {}) {
    val ui by store.phone.ui.collectAsState()
    // A null state or any phase other than INCOMING leaves the card out of the composition
    // entirely.
    ui?.takeIf { it.phase == Phone.Phase.INCOMING }?.let { c ->
        val name = store.nameOf(c.peer)
        // If the call carries no line, the store's own number is used instead; if both are null,
        // lineLabel stays null and the heading falls back to the generic incoming text.
        val line = c.line ?: store.myNumber
        // A label from the phone for this line takes priority; only without one is the raw number
        // formatted.
        val lineLabel = line?.let { store.phone.lineLabel(it) ?: prettyNumber(it) }
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(18.dp))
                .background(Pal.dark)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(avatarText(name ?: "", c.peer), 46.dp, name ?: c.peer)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(
                        if (lineLabel != null) tr("desk_incoming_to").replace("{n}", lineLabel) else tr("call_incoming"),
                        size = 12,
                        color = Pal.darkSub,
                        maxLines = 1,
                    )
                    // Unnamed callers get the store's title for the peer, so the number subline
                    // below is added only when a saved name took the title.
                    T(name ?: store.titleOf(c.peer), size = 18, color = Pal.white, weight = bold, maxLines = 1)
                    if (name != null) T(prettyNumber(c.peer), size = 13, color = Pal.darkSub, maxLines = 1)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Btn(tr("call_decline"), onClick = { store.phone.endCall() },
                    modifier = Modifier.weight(1f), height = 44.dp, bg = Pal.red,
                    shape = RoundedCornerShape(22.dp), icon = Ico.cross, iconSize = 16.dp)
                // The app switches to the Calls tab and opens the call view before answerCall
                // runs, and the caller's onAnswer hook runs last.
                Btn(tr("call_answer"), onClick = {
                    store.nav.go(Tab.Calls)
                    store.nav.showCall = true
                    store.phone.answerCall()
                    onAnswer()
                }, modifier = Modifier.weight(1f), height = 44.dp, bg = Pal.callGreen,
                   shape = RoundedCornerShape(22.dp), icon = Ico.phoneFilled, iconSize = 16.dp)
            }
        }
    }
}
