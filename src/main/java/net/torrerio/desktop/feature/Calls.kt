package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrerio.shared.model.Direction
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.state.CallRun
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.mergeCalls
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.Bar
import net.torrerio.desktop.ui.Empty
import net.torrerio.desktop.ui.Ic
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.durationText
import net.torrerio.desktop.ui.isMissed
import net.torrerio.desktop.ui.isVoicemail
import net.torrerio.desktop.ui.listTime
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

/** The Calls tab: recent calls folded into runs, newest first; a tap calls the peer back. */
@Composable
fun Calls(wide: Boolean) {
    val store = LocalStore.current
    val runs = remember(store.calls) { mergeCalls(store.calls) }
    Column(Modifier.fillMaxSize()) {
        ListHeader(tr("nav_calls"), trailing = {}, search = {})
        if (runs.isEmpty()) Empty(tr("lite_empty_calls"))
        else Box(Modifier.weight(1f)) {
            val ls = rememberLazyListState()
            LazyColumn(state = ls, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 10.dp)) {
                items(runs, key = { it.newest.id }) { r -> CallRow(r, store) }
            }
            Bar(ls)
        }
    }
}

// One run: who, how many times, which way (or voicemail), when, and how long the newest lasted.
@Composable
private fun CallRow(r: CallRun, store: Store) {
    val c = r.newest
    val name = store.nameOf(c.peerNumber)
    val missed = c.isMissed()
    RowBox(onClick = { store.call(c.peerNumber) }, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(avatarText(name ?: "", c.peerNumber), 40.dp, name ?: c.peerNumber)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                T(store.titleOf(c.peerNumber) + if (r.count > 1) " (${r.count})" else "", 14,
                    if (missed) Pal.red else Pal.ink, semi, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val icon = when {
                        c.isVoicemail() -> Ico.voicemail
                        c.direction == Direction.OUTBOUND -> Ico.arrowOut
                        else -> Ico.arrowIn
                    }
                    Ic(icon, 13.dp, if (missed) Pal.red else Pal.muted)
                    Spacer(Modifier.width(5.dp))
                    T(listTime(c.at), 12, Pal.label, maxLines = 1)
                }
            }
            if (c.durationSec > 0) T(durationText(c.durationSec), 12, Pal.muted, maxLines = 1)
        }
    }
}

/** One in-call keypad press: the phone sends the DTMF tone and the display shows the key. */
internal fun inCallTone(call: Phone.Ui, store: Store, typed: MutableState<String>, ch: Char) {
    store.phone.dtmf(ch)
    typed.value += ch
}
