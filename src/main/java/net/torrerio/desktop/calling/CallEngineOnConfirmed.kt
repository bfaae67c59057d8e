package net.torrerio.desktop.calling

import kotlinx.coroutines.flow.update
import net.torrerio.desktop.Log

/** The call is established. Apply any remote answer SDP, then mark the call active. */
internal suspend fun CallEngine.onConfirmed(call: SipCall, remoteSdp: String?) {
    // Events for any call other than the one on screen are ignored, so a stale call cannot change
    // the current UI.
    if (_ui.value?.id != call.callId) return
    if (remoteSdp != null) {
        try {
            session?.accept(remoteSdp)
        } catch (t: Throwable) {
            // The remote answer failed: hang up and end the call.
            Log.w("TorreRioCall", "answer sdp", t)
            ua.hangup()
            finish("call_end_failed")
            return
        }
    }
    // Keep an existing connectedAt so a repeated confirm does not reset the call timer.
    _ui.update { it?.copy(phase = Phone.Phase.ACTIVE, connectedAt = it.connectedAt ?: System.currentTimeMillis()) }
}
