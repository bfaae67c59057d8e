package net.torrerio.desktop.state

import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup

/**
 * Swap the active line (group or single), reload the account snapshot, clear the line filter and refresh.
 * Reports the failure message (or null on success) through [done].
 */
internal suspend fun Store.switchTo(group: LineGroup?, line: Line?, done: (String?) -> Unit) {
    // A non-null group wins and line is ignored; with both null the !! throws before switching is
    // reset or done is called.
    val result = if (group != null) backend.useGroup(group) else backend.useLine(line!!)
    // Cleared before the result is checked, so failure also ends the switching state.
    switching = false
    if (result.isSuccess) {
        phone.reloadAccount()
        nav.lineFilter = null
        refreshAll()
    }
    done(result.exceptionOrNull()?.let { it.message ?: Strings.t("login_err_unavailable") })
}
