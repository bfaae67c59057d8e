/*
 * Renders the follow-system row with the own zone's name, UTC offset and clock at one instant. The
 * row is selected exactly while picked holds null, and clicking it calls AppTimeZone.followPhone.
 */
package net.torrerio.desktop.feature

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.torrerio.shared.i18n.AppTimeZone
import java.time.Instant
import java.time.ZoneId
import net.torrerio.desktop.ui.clockIn
import net.torrerio.desktop.ui.tr
import net.torrerio.desktop.ui.zoneName

/**
 * "Follow system" row — selected while no zone is picked.
 */
internal class TimeZoneSystemCard(
    private val own: ZoneId,
    private val now: Instant,
    private val picked: State<String?>,
) {
    @Composable
    fun Content(card: ColumnScope) {
        val system = tr("desk_tz_system")
        val zone = zoneName(own, now)
        // The offset is read for now, so any daylight saving in effect at that instant counts.
        val offset = offsetText(own.rules.getOffset(now).totalSeconds)
        PickRow(
            system,
            sub = "$zone · $offset · ${clockIn(own, now)}",
            selected = picked.value == null,
            onClick = { AppTimeZone.followPhone() },
        )
    }
}
