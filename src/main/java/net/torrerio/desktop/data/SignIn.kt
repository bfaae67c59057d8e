package net.torrerio.desktop.data

import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup

/** The outcome of a sign-in. */
sealed interface SignIn {

    /** Sign-in completed. */
    data object Done : SignIn

    /** Sign-in needs a choice among the given lines and line groups. */
    data class Choose(
        val lines: List<Line>,
        val groups: List<LineGroup>,
    ) : SignIn

    /** Sign-in failed with [message]. */
    data class Failed(val message: String) : SignIn
}
