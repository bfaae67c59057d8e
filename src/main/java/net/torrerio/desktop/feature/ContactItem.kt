/*
 * Renders one tappable contact row in a lazy list from an index into the held items list: avatar,
 * display name, formatted number and a star for favorites. The list, navigation, wide flag and
 * chosen id are captured once in the constructor, and invoke is then called per index from a
 * LazyItemScope. The row shows as selected only when wide is true and chosen equals the contact's
 * id.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.torrerio.shared.model.Contact

import net.torrerio.desktop.state.Nav
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.Ic
import net.torrerio.desktop.ui.Ico
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.prettyNumber
import net.torrerio.desktop.ui.semi

class ContactItem(
    private val items: List<Contact>,
    private val nav: Nav,
    private val wide: Boolean,
    private val chosen: String?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException for an index outside items.
        val c = items[index]
        RowBox(
            onClick = remember(nav, c) { contactClick(nav, c) },
            modifier = Modifier.fillMaxWidth(),
            selected = wide && chosen == c.id,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(avatarText(c.name, c.number), 38.dp, c.name)
                Spacer(Modifier.width(11.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A blank name, empty or whitespace only, falls back to the formatted number,
                    // which then appears on both lines.
                    T(if (c.name.isBlank()) prettyNumber(c.number) else c.name, 14, Pal.ink, semi, maxLines = 1)
                    T(prettyNumber(c.number), 12, Pal.label, maxLines = 1)
                }
                if (c.favorite) Ic(Ico.starFilled, 14.dp, Color(0xFFF59E0B))
            }
        }
    }
}
