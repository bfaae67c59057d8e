/*
 * Draws a pick list of line groups followed by single lines, with every row writing its own object
 * into the shared chosen state. A row shows as selected when chosen.value equals it. Group rows
 * are disabled only while busy. Line rows are also disabled unless their state is ACTIVE.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.LineState

import net.torrerio.desktop.ui.ChoiceRow
import net.torrerio.desktop.ui.Hairline
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.Tag
import net.torrerio.desktop.ui.medium
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

@Composable
internal fun ColumnScope.LinePickerChoices(
    groups: List<LineGroup>,
    lines: List<Line>,
    chosen: MutableState<Any?>,
    busy: Boolean,
) {
    groups.forEachIndexed { i, g ->
        if (i > 0) Hairline()
        // Keying remember on chosen and g rebuilds the click lambda only when one of them changes.
        // Each click stores the group object itself.
        ChoiceRow(selected = chosen.value == g, onClick = remember(chosen, g) { { chosen.value = g } }, enabled = !busy) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(g.display, 15, Pal.ink, semi)
                    // The short elsewhere tag appears only beside groups flagged elsewhere.
                    if (g.elsewhere) { Spacer(Modifier.width(8.dp)); Tag(tr("line_elsewhere_short")) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(planWord(g.planCode), 12, Pal.label)
                    // The note is added after a dot separator only when it is non-null. Otherwise
                    // the row shows just the plan word.
                    g.note?.let { T("  ·  $it", 12, Pal.label) }
                }
            }
            T(lineStateWord(g.state), 12, lineStateColor(g.state), medium)
        }
    }
    lines.forEachIndexed { i, l ->
        if (i > 0 || groups.isNotEmpty()) Hairline()
        // A line that is not ACTIVE is muted and cannot be clicked. It still shows as selected if
        // chosen.value already equals it.
        val usable = l.state == LineState.ACTIVE
        ChoiceRow(selected = chosen.value == l, onClick = remember(chosen, l) { { chosen.value = l } }, enabled = !busy && usable) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(l.display, 15, if (usable) Pal.ink else Pal.muted, semi, maxLines = 1)
                    if (l.current) { Spacer(Modifier.width(8.dp)); Tag(tr("line_current")) }
                }
                l.note?.let { T(it, 12, Pal.label, modifier = Modifier.padding(top = 2.dp), maxLines = 1) }
                // The current line shows the current tag, so the amber elsewhere text is skipped
                // for it.
                if (l.elsewhere && !l.current) T(tr("line_elsewhere_short"), 12, Pal.amber, modifier = Modifier.padding(top = 2.dp))
            }
            Spacer(Modifier.width(8.dp))
            T(lineStateWord(l.state), 12, lineStateColor(l.state), medium, maxLines = 1)
        }
    }
}
