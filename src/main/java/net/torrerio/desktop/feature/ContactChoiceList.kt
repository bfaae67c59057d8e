/*
 * Renders a clickable list for choosing a contact. A leading row sets the shared creating flag to
 * true, and each contact in the store gets a row that passes that contact's number to onPick. When
 * the store has no contacts, a translated notice follows the add row. Hairlines go before the
 * notice and before every contact row.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.Avatar
import net.torrerio.desktop.ui.Hairline
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.RowBox
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.avatarText
import net.torrerio.desktop.ui.prettyNumber
import net.torrerio.desktop.ui.semi
import net.torrerio.desktop.ui.tr

// 选择联系人，或新建一个 / Pick a contact, or start creating a new one.
internal class ContactChoiceList(
    private val store: Store,
    private val creating: MutableState<Boolean>,
    private val onPick: (String) -> Unit
)
{
    @Composable
    operator fun invoke(choiceList: ColumnScope) {
        // The add row is drawn first even when the list is empty. It only ever writes true; this
        // class never resets the flag.
        RowBox(onClick = { creating.value = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp)) { AddContactListRow() }
        if (store.contacts.isEmpty()) {
            Hairline()
            T(tr("sms_no_torrerio_contacts"), 13, Pal.label, modifier = Modifier.padding(14.dp))
        }
        store.contacts.forEach { c ->
            Hairline()
            // The pick callback gets the raw number, not the formatted text shown below.
            RowBox(onClick = { onPick(c.number) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(0.dp)) {
                Row(
                    Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Avatar(avatarText(c.name, c.number), size = 34.dp, colorSeed = c.name)
                    // The weighted column takes the width left over after the avatar and spacer.
                    Spacer(Modifier.width(11.dp)); Column(Modifier.weight(1f)) {
                        // A blank name falls back to the formatted number, so that row shows the
                        // number on both lines.
                        T(c.name.ifBlank { prettyNumber(c.number) }, 14, Pal.ink, weight = semi, maxLines = 1)
                        T(prettyNumber(c.number), 12, Pal.label, maxLines = 1)
                    }
                }
            }
        }
    }

}
