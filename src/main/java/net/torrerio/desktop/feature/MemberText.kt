/*
 * Renders a group member as a compact label: a one-line name row with an optional default tag, and
 * beneath it an optional one-line subline built from the note and the state word.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrerio.shared.model.GroupMember

import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.Tag
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

/**
 * When the caller gives no showState, it follows dim, so dimmed members show their state by
 * default.
 */
@Composable
fun MemberText(m: GroupMember, modifier: Modifier = Modifier, dim: Boolean = false, showState: Boolean = dim) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            T(m.display, 15, if (dim) Pal.muted else Pal.ink, semi, maxLines = 1)
            // Only default members get the tag, with an 8 dp gap after the name.
            if (m.isDefault) { Spacer(Modifier.width(8.dp)); Tag(tr("default_tag")) }
        }
        // Optional note, followed by the member's call state when requested
        val sub = listOfNotNull(m.note, if (showState) memberWord(m.state) else null).joinToString(" · ")
        // With no note and no state the joined text is empty and no subline is drawn; a note
        // "Host" plus a state word gives "Host · word", tinted red at 0.8 alpha when dimmed.
        if (sub.isNotEmpty()) T(sub, 12, if (dim) Pal.red.copy(alpha = 0.8f) else Pal.label, modifier = Modifier.padding(top = 2.dp), maxLines = 1)
    }
}
