package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrerio.shared.model.MemberState
import net.torrerio.desktop.ui.ChoiceList
import net.torrerio.desktop.ui.ChoiceRow
import net.torrerio.desktop.ui.DialogText
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.PaxDialog
import net.torrerio.desktop.ui.prettyNumber
import net.torrerio.desktop.ui.tr

/*
 * The before-the-call surface: the chooser for the line a pending dial goes out on.
 */

/**
 * Asks which line a pending dial goes out on; renders nothing while no dial is pending. The Call
 * button is enabled only when the picked line is in STANDBY.
 */
@Composable
fun DialChooserHost() {
    val store = LocalStore.current
    // With no pending dial the host returns before building the dialog, so clearing dialAsk is
    // what closes it.
    val ask = store.dialAsk ?: return
    // Collected only after the early return, so only while a dial is pending.
    val lines by store.phone.groupLines.collectAsState()
    // Matching on both oid and STANDBY means a picked line that leaves STANDBY yields null, which
    // disables Call until another line is picked.
    val chosen = lines.firstOrNull { it.oid == ask.picked && it.state == MemberState.STANDBY }
    // With no saved name, only the formatted number is shown.
    val name = store.nameOf(ask.dest)
    PaxDialog(
        title = tr("dial_pick_title"),
        width = 340.dp,
        confirmLabel = tr("dial_call"),
        confirmEnabled = chosen != null,
        cancelLabel = tr("lite_cancel"),
        onDismiss = remember(store) { { store.dialAsk = null } },
        onConfirm = remember(chosen, store, ask) {
            {
                // Repeats the confirmEnabled rule so the lambda is a no-op if it runs with no
                // usable line.
                if (chosen != null) {
                    // Clearing dialAsk first closes the chooser whatever call does next.
                    store.dialAsk = null
                    // The call goes out on the line's e164. dialAsk.picked holds the line's oid,
                    // not its number.
                    store.call(ask.dest, chosen.e164)
                }
            }
        },
    ) {
        // Without a known name only the formatted number is shown; otherwise the name and number
        // are separated by two spaces.
        DialogText(name?.let { "$it  ${prettyNumber(ask.dest)}" } ?: prettyNumber(ask.dest), size = 13)
        Spacer(Modifier.height(12.dp))
        // A pick rewrites dialAsk with the new oid. The dialog stays open until Call or cancel.
        ChoiceList {
            // Lines that are not in STANDBY are still listed but disabled; the picked one can
            // still show as selected.
            lines.forEach { line ->
                ChoiceRow(
                    label = prettyNumber(line.e164),
                    selected = line.oid == ask.picked,
                    enabled = line.state == MemberState.STANDBY,
                    onClick = { store.dialAsk = ask.copy(picked = line.oid) }
                )
            }
        }
        // No line can take a call right now.
        if (lines.none { it.state == MemberState.STANDBY }) {
            Spacer(Modifier.height(10.dp))
            DialogText(tr("dial_none_usable"), Pal.red, 13)
        }
    }
}
