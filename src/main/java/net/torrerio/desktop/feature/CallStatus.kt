/*
 * Maps a call's phase to a localized status string, showing elapsed talk time while active,
 * refreshed by a half-second ticker kept in remembered state.
 */
package net.torrerio.desktop.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.ui.callClock
import net.torrerio.desktop.ui.tr

@Composable
fun callStatus(call: Phone.Ui): String {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarted on every phase change; keeps the clock ticking only while the call is ACTIVE.
    LaunchedEffect(call.phase) {
        while (call.phase == Phone.Phase.ACTIVE) {
            now.value = System.currentTimeMillis()
            delay(500)
        }
    }
    return when (call.phase) {
        Phone.Phase.DIALING -> tr("call_dialing")
        Phone.Phase.RINGING_OUT -> tr("call_ringing")
        Phone.Phase.INCOMING -> tr("call_incoming")
        Phone.Phase.CONNECTING -> tr("call_connecting")
        Phone.Phase.ACTIVE -> {
            // Whole seconds since connectedAt, e.g. 61,500 ms gives 61; a null connectedAt yields
            // zero, and negative differences are floored to zero.
            val sec = ((now.value - (call.connectedAt ?: now.value)) / 1000).coerceAtLeast(0)
            callClock(sec)
        }
        // A set endKey replaces the default ended text as the translation key.
        Phone.Phase.ENDED -> call.endKey?.let { tr(it) } ?: tr("call_ended")
    }
}
