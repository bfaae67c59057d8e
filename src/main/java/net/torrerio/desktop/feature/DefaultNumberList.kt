package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.MemberState
import net.torrerio.desktop.state.Store
import net.torrerio.desktop.ui.ChoiceRow
import net.torrerio.desktop.ui.Hairline
import net.torrerio.desktop.ui.Toast

/**
 * Default number choice — one row per member of the group.
 */
internal class DefaultNumberList(
    private val group: LineGroup,
    private val store: Store,
    // Called once a new default number is saved.
    private val onDismiss: () -> Unit,
) {
    /**
     * Renders one choice row per group member, separated by hairlines; the row marked selected is
     * the member whose isDefault is set.
     */
    @Composable
    fun Content(choiceList: ColumnScope) {
        group.members.forEachIndexed { i, m ->
            if (i > 0) Hairline()
            // Rows are disabled while store.switching is true, so a second default change cannot
            // start before the first finishes.
            ChoiceRow(
                m.isDefault,
                { store.setDefault(m, onDefaultSet) },
                !store.switching,
            ) {
                // Members not in STANDBY state are shown dimmed but can still be chosen.
                MemberText(
                    m, Modifier.weight(1f),
                    dim = m.state != MemberState.STANDBY,
                )
            }
        }
    }

    /** Report the outcome and (on success) close the modal. */
    private val onDefaultSet: (String?) -> Unit = { problem: String? ->
        if (problem == null) onDismiss()
        Toast.show(problem ?: Strings.t("group_default_done"))
    }
}
