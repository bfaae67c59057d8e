/*
 * Lists group members as choice rows separated by hairlines; choosing one stores its oid in the
 * store's dial ask as the picked member and marks the ask touched, while non-standby members are
 * drawn dimmed.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import net.torrerio.desktop.state.DialAsk
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.ChoiceRow
import net.torrerio.desktop.ui.Hairline

@Composable
internal fun ColumnScope.DialChooserChoices(lines: List<GroupMember>, ask: DialAsk, store: Store) {
    lines.forEachIndexed { i, m ->
        if (i > 0) Hairline()
        val ok = m.state == MemberState.STANDBY
        // A row counts as picked only while its member is still standby, so a stored pick whose
        // member has left standby shows unselected.
        ChoiceRow(ask.picked == m.oid && ok, { store.dialAsk = ask.copy(picked = m.oid, touched = true) }, ok) {
            MemberText(m, Modifier.weight(1f), dim = !ok)
        }
    }
}
