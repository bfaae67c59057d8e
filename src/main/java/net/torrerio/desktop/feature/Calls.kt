package net.torrerio.desktop.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.calling.VoicemailPlayer
import net.torrerio.desktop.state.CallRun
import net.torrerio.desktop.state.ContactPane
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.state.mergeCalls
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.Bar
import net.torrerio.desktop.ui.Btn
import net.torrerio.desktop.ui.Empty
import net.torrerio.desktop.ui.Hairline
import net.torrerio.desktop.ui.Ic
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.IconBtn
import net.torrerio.desktop.ui.Loading
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.Scroll
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.Under
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.durationText
import net.torrerio.desktop.ui.isMissed
import net.torrerio.desktop.ui.isVoicemail
import net.torrerio.desktop.ui.listTime
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.numberKey
import net.torrerio.desktop.ui.prettyNumber
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

/** The Calls tab: recent calls beside the open peer's detail when wide; one or the other when narrow. */
@Composable
fun Calls(wide: Boolean) {
    val nav = LocalStore.current.nav
    val peer = nav.callPeer
    // Wide shows both panes and passes no back action to the detail. Narrow shows one pane at a
    // time and gives the detail nav.back() to return to the list.
    if (wide) Row(Modifier.fillMaxSize()) {
        Box(Modifier.width(320.dp).fillMaxHeight().background(Pal.listBg)) { CallList() }
        Box(Modifier.width(1.dp).fillMaxHeight().background(Pal.line))
        // Only the right pane depends on the open peer. With none open, a prompt fills it.
        Box(Modifier.weight(1f).fillMaxHeight()) { if (peer != null) CallDetail(peer, null) else Empty(tr("desk_pick_call")) }
    } else if (peer == null) CallList()
    else CallDetail(peer) { nav.back() }
}

/** The filters' rule: [filter] 0 keeps all, 1 missed, 2 voicemail; [line] keeps the calls on that number. */
internal fun shownCalls(calls: List<CallLogEntry>, filter: Int, line: String?): List<CallLogEntry> = calls.filter { c ->
    when (filter) {
        // These values are the chip indices in CallList, so the chips there must stay in the order
        // all, missed, voicemail.
        1 -> c.isMissed()
        2 -> c.isVoicemail()
        else -> true
    } && (line == null || numberKey(c.lineNumber.orEmpty()) == numberKey(line))
}

// The numbers calls can be on, each with its label: a group's members, else the account's lines.
private fun lineChoices(store: Store): List<Pair<String, String>> {
    // Only the group marked current supplies members. An empty member list still wins over the
    // account's lines, because only a null list falls back.
    val members = store.groups.firstOrNull { it.current }?.members
    // The label joins whichever of display and note are present with " · ". When both are null the
    // label is empty.
    val all = members?.map { it.e164 to listOfNotNull(it.display, it.note).joinToString(" · ") }
        ?: store.lines.map { it.e164 to listOfNotNull(it.display, it.note).joinToString(" · ") }
    // Numbers with the same numberKey keep only the first entry, so two spellings of one number
    // are listed once.
    return all.distinctBy { numberKey(it.first) }
}

@Composable
private fun CallList() {
    val store = LocalStore.current
    val nav = store.nav
    // Filtered first, so a run can close over calls the filter hides.
    val runs = remember(store.calls, nav.callFilter, nav.lineFilter) {
        // Recomputed only when the calls or either filter change.
        mergeCalls(shownCalls(store.calls, nav.callFilter, nav.lineFilter))
    }
    val playing by VoicemailPlayer.playing.collectAsState()
    // Rebuilt on every composition, because it is not remembered.
    val lines = lineChoices(store)
    Column(Modifier.fillMaxSize()) {
        ListHeader(
            tr("nav_calls"),
            // One line needs no line filter.
            trailing = { if (lines.size > 1) LineFilter(lines, nav.lineFilter) { nav.lineFilter = it } },
            search = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The index is the filter value that shownCalls reads, so the order of these
                    // keys sets the meaning of 0, 1 and 2.
                    listOf("calls_all", "calls_missed", "calls_voicemail").forEachIndexed { i, key ->
                        Chip(tr(key), nav.callFilter == i) { nav.callFilter = i }
                    }
                }
            },
        )
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // Loading shows until the first load finishes. After that, an empty result,
                // including one the filters emptied, shows the empty text.
                !store.callsLoaded -> Loading()
                runs.isEmpty() -> Empty(tr("lite_empty_calls"))
                else -> {
                    val ls = rememberLazyListState()
                    LazyColumn(state = ls, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 10.dp)) {
                        // Each run is keyed by its newest call's id, so those ids must differ
                        // across runs. The highlight compares numberKeys, so it holds when the
                        // open peer is written differently.
                        items(runs, key = { it.newest.id }) { r ->
                            CallRow(r, store, numberKey(r.newest.peerNumber) == nav.callPeer?.let { numberKey(it) }, playing)
                        }
                    }
                    Bar(ls)
                }
            }
        }
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(15.dp)
    // A selected chip drops its border and is marked through the selected flag instead.
    RowBox(onClick, if (selected) Modifier else Modifier.border(1.dp, Pal.line, shape), selected, shape) {
        T(text, 13, if (selected) Pal.blue else Pal.iconInk, if (selected) semi else medium,
            Modifier.padding(horizontal = 12.dp, vertical = 5.dp), maxLines = 1)
    }
}

// The line dropdown: the chosen line (or all) with a chevron; the menu opens below it.
@Composable
private fun LineFilter(lines: List<Pair<String, String>>, chosen: String?, onPick: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // A chosen number that is not among the lines has no label. It then falls back to its
    // formatted number below.
    val label = lines.firstOrNull { numberKey(it.first) == chosen?.let { c -> numberKey(c) } }?.second
    Box {
        RowBox({ open = true }, Modifier.border(1.dp, Pal.border, RoundedCornerShape(15.dp)), shape = RoundedCornerShape(15.dp)) {
            Row(Modifier.padding(start = 10.dp, end = 8.dp, top = 5.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label comes from the line's own label, else the formatted chosen number,
                // else the all-lines text.
                T(label ?: chosen?.let { prettyNumber(it) } ?: tr("calls_all_lines"), 12, Pal.iconInk, medium, Modifier.widthIn(max = 150.dp), maxLines = 1)
                Spacer(Modifier.width(4.dp))
                Ic(Ico.chevronDown, 12.dp, Pal.chevron)
            }
        }
        // Focusable, so the menu takes key input while open. Dismissing it closes the menu without
        // changing the filter.
        if (open) Popup(popupPositionProvider = remember { Under(4, alignEnd = true) }, onDismissRequest = { open = false }, properties = PopupProperties(focusable = true)) {
            val shape = RoundedCornerShape(10.dp)
            Column(Modifier.width(240.dp).clip(shape).background(Pal.white).border(1.dp, Pal.border, shape).padding(vertical = 4.dp)) {
                (listOf<Pair<String?, String>>(null to tr("calls_all_lines")) + lines).forEach { (num, text) ->
                    val on = num?.let { numberKey(it) } == chosen?.let { numberKey(it) }
                    // The all-lines row has a null number, so it shows the check exactly when
                    // nothing is chosen. Picking it clears the filter. Every pick closes the menu.
                    RowBox({ onPick(num); open = false }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp)) {
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                            T(text, 13, if (on) Pal.blue else Pal.ink, if (on) semi else null, Modifier.weight(1f), maxLines = 1)
                            if (on) Ic(Ico.check, 14.dp, Pal.blue)
                        }
                    }
                }
            }
        }
    }
}

// One run: who, how many times, which way (or voicemail), when, and how long the newest lasted.
@Composable
private fun CallRow(r: CallRun, store: Store, selected: Boolean, playing: String?) {
    val c = r.newest
    val name = store.nameOf(c.peerNumber)
    val missed = c.isMissed()
    // The detail is opened with the raw peerNumber, while the list's highlight matches on
    // numberKey.
    RowBox(onClick = { store.nav.openCall(c.peerNumber) }, modifier = Modifier.fillMaxWidth(), selected = selected) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(avatarText(name ?: "", c.peerNumber), 40.dp, name ?: c.peerNumber)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                // The count suffix appears only for runs of two or more, e.g. "Ann (3)".
                T((name ?: prettyNumber(c.peerNumber)) + if (r.count > 1) " (${r.count})" else "", 14,
                    if (missed) Pal.red else Pal.ink, semi, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Ic(callIcon(c), 13.dp, if (missed) Pal.red else Pal.muted)
                    Spacer(Modifier.width(5.dp))
                    T(listTime(c.at), 12, Pal.label, maxLines = 1)
                }
            }
            // A voicemail shows its button in place of a length. Any other call of zero seconds
            // shows no length.
            if (c.isVoicemail()) VoicemailBtn(c, playing)
            else if (c.durationSec > 0) T(durationText(c.durationSec), 12, Pal.muted, maxLines = 1)
        }
    }
}

/**
 * Voicemail is checked before direction, so a voicemail gets its icon whichever way it went.
 */
private fun callIcon(c: CallLogEntry) = when {
    c.isVoicemail() -> Ico.voicemail
    c.direction == Direction.OUTBOUND -> Ico.arrowOut
    else -> Ico.arrowIn
}

// Play/stop for a voicemail, its length, and a dot until it has been heard.
@Composable
private fun VoicemailBtn(c: CallLogEntry, playing: String?) {
    val store = LocalStore.current
    // Without a voicemailId nothing is drawn, even on a voicemail row.
    val id = c.voicemailId ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (!c.voicemailRead) { Box(Modifier.size(7.dp).clip(CircleShape).background(Pal.blue)); Spacer(Modifier.width(6.dp)) }
        T(durationText(c.voicemailSec), 12, Pal.muted, maxLines = 1)
        Spacer(Modifier.width(6.dp))
        // Stop shows while the player's current id equals this voicemail's id. The toggle itself
        // picks play or stop.
        IconBtn(if (playing == id) Ico.stop else Ico.play, { VoicemailPlayer.toggle(store, id) },
            size = 30.dp, iconSize = 13.dp, tint = Pal.blue, border = Pal.border)
    }
}

/** One peer's calls, newest first, with call back, text and (for a stranger) add as contact. */
@Composable
private fun CallDetail(peer: String, onBack: (() -> Unit)?) {
    val store = LocalStore.current
    val nav = store.nav
    val name = store.nameOf(peer)
    val key = numberKey(peer)
    // Ignores the list's filters and keeps store.calls order.
    val theirs = store.calls.filter { numberKey(it.peerNumber) == key }
    val playing by VoicemailPlayer.playing.collectAsState()
    // Each call shows its line only when more than one line could have carried it.
    val several = lineChoices(store).size > 1
    Column(Modifier.fillMaxSize()) {
        PaneHeader(onBack, {}) {}
        Scroll(Modifier.weight(1f).fillMaxWidth(), Modifier.padding(horizontal = 24.dp, vertical = 24.dp)) {
            Column(readable(Modifier.align(Alignment.CenterHorizontally)), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(avatarText(name ?: "", peer), 72.dp, name ?: peer)
                Spacer(Modifier.height(12.dp))
                T(name ?: prettyNumber(peer), 22, Pal.ink, bold, maxLines = 1)
                if (name != null) { Spacer(Modifier.height(4.dp)); T(prettyNumber(peer), 13, Pal.label, maxLines = 1) }
                Spacer(Modifier.height(18.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val round = RoundedCornerShape(18.dp)
                    Btn(tr("call"), { store.call(peer) }, bg = Pal.callGreen, height = 36.dp, shape = round,
                        fontSp = 13, icon = Ico.phoneFilled)
                    // The text button appears only while SMS is open.
                    if (store.smsOpen) Btn(tr("lite_msg_short"), { store.openThread(peer) }, bg = Pal.white, fg = Pal.iconInk,
                        height = 36.dp, shape = round, fontSp = 13, icon = Ico.chat, border = Pal.border)
                    // A peer with a saved name gets no add-contact button.
                    if (name == null) Btn(tr("calls_add_contact"), { nav.openContact(ContactPane.New(peer)) }, bg = Pal.white,
                        fg = Pal.iconInk, height = 36.dp, shape = round, fontSp = 13, icon = Ico.personAdd, border = Pal.border)
                }
                Spacer(Modifier.height(24.dp))
                if (theirs.isEmpty()) T(tr("lite_empty_calls"), 13, Pal.label)
                else Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, Pal.line, RoundedCornerShape(12.dp))) {
                    // Hairlines go between rows, never above the first.
                    theirs.forEachIndexed { i, c ->
                        if (i > 0) Hairline()
                        DetailRow(c, several, playing)
                    }
                }
            }
        }
    }
}

// One call of the peer: which way and how it ended, when, on which line, and how long.
@Composable
private fun DetailRow(c: CallLogEntry, showLine: Boolean, playing: String?) {
    val missed = c.isMissed()
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Ic(callIcon(c), 15.dp, if (missed) Pal.red else Pal.iconInk)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Voicemail is tested before missed, so a missed voicemail reads as voicemail.
            val what = when {
                c.isVoicemail() -> "calls_voicemail"
                missed -> "call_end_missed"
                c.direction == Direction.OUTBOUND -> "calls_outgoing"
                else -> "call_incoming"
            }
            T(tr(what), 14, if (missed) Pal.red else Pal.ink, maxLines = 1)
            // Appended only when showLine is set and the call has a lineNumber, giving e.g. the
            // time + " · " + the formatted line.
            val line = c.lineNumber?.takeIf { showLine }?.let { " · " + prettyNumber(it) }.orEmpty()
            T(listTime(c.at) + line, 12, Pal.label, maxLines = 1)
        }
        if (c.isVoicemail()) VoicemailBtn(c, playing)
        else if (c.durationSec > 0) T(durationText(c.durationSec), 12, Pal.muted, maxLines = 1)
    }
}
