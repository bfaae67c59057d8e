package net.torrerio.desktop.state

import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup

import net.torrerio.desktop.ui.Toast

// enters the chosen group or line; on failure shows the error as a toast
suspend fun Store.chooseLine(group: LineGroup?, line: Line?) {
    // With no group, line must be non-null or this throws.
    val result = if (group != null) backend.useGroup(group) else backend.useLine(line!!)
    // Cleared before checking the result, so it resets on failure too.
    switching = false
    result.onSuccess { choosing = null; entered() }
        .onFailure { Toast.show(it.message ?: Strings.t("login_err_unavailable")) }
}
