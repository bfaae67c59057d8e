package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import net.torrerio.desktop.ui.Pal
import net.torrerio.desktop.ui.T
import net.torrerio.desktop.ui.bold
import net.torrerio.desktop.ui.tr

// Shared composable lambdas for the settings screen: section captions and the time zone pane title.
internal object SettingsCaptions {
    /**
     * Each caption is drawn at size 10 in Pal.muted, bold, on one line, like the other captions.
     * Keep the five captions matching so the sections look the same.
     */
    val general: @Composable ColumnScope.() -> Unit = { SectionCaption("s_general") }

    // Heads the numbers section: switching the line and the group's default number.
    val wallets: @Composable ColumnScope.() -> Unit = { SectionCaption("s_wallets") }

    // Heads the calls-and-texts section: usage and the ringtone.
    val tx: @Composable ColumnScope.() -> Unit = { SectionCaption("s_tx") }

    /**
     * Drawn through SectionCaption like the three captions above, so it follows any change to the
     * shared caption style.
     */
    val advanced: @Composable ColumnScope.() -> Unit = { SectionCaption("s_advanced") }

    val about: @Composable ColumnScope.() -> Unit = { SectionCaption("s_about") }

    /**
     * The title sits in a RowScope, unlike the ColumnScope captions above.
     */
    val tzTitle: @Composable RowScope.() -> Unit = {
        // The pane title uses size 16 and Pal.ink, larger and darker than the section
        // captions.
        T(tr("tz_title"), 16, Pal.ink, bold, maxLines = 1)
    }
}

/** One settings section caption for the string [key]. */
@Composable
internal fun SectionCaption(key: String) {
    // Changing the size, colour or weight here restyles all five section captions at once, while
    // tzTitle keeps its own style.
    T(tr(key), 10, Pal.muted, bold, maxLines = 1)
}
