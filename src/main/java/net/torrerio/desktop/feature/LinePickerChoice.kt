package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrerio.shared.model.LineGroup

import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.Tag
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

/** Body of one line group's choice row: title with note, current tag, member count and elsewhere notice. */
internal class LinePickerChoice(private val group: LineGroup) {
    @Composable
    operator fun RowScope.invoke() {
        // weight needs a RowScope, so this must be invoked inside a caller's Row; the column takes
        // that row's leftover width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A null note is dropped before joining, so no stray " · " is left. A non-weighted
                // width of fill = false lets the title take only its own width while leaving room
                // for the tag after it.
                T(
                    listOfNotNull(tr("group_name"), group.note).joinToString(" · "),
                    15, Pal.ink, semi, Modifier.weight(1f, fill = false), 1,
                )
                // The gap comes only with the tag, so a non-current title has no trailing space.
                if (group.current) { Spacer(Modifier.width(8.dp)); Tag(tr("line_current")) }
            }
            // group size is the first line under the title.
            T(tr("group_count").replace("{n}", group.members.size.toString()), 12, Pal.label, modifier = Modifier.padding(top = 2.dp))
            // Shown for a group that is in use elsewhere, unless it is the current one.
            if (group.elsewhere && !group.current) T(tr("line_elsewhere_short"), 12, Pal.amber, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
