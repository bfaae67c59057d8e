package net.torrerio.desktop.calling

import kotlinx.coroutines.flow.update
import net.torrerio.desktop.Log

/**
 * Call progress. Feed any early-media SDP to WebRTC and flip a dialing call
 * to RINGING_OUT.
 */
internal suspend fun CallEngine.onProgress(call: SipCall, remoteSdp: String?) {
    if (_ui.value?.id != call.callId) return
    if (remoteSdp != null) {
        // Early media failing is only logged; the call may still be answered normally.
        try { session?.accept(remoteSdp) } catch (t: Throwable) { Log.w("TorreRioCall", "early media", t) }
    }
    // Only DIALING moves to RINGING_OUT, so progress arriving after answer never demotes the
    // phase.
    _ui.update { if (it?.phase == Phone.Phase.DIALING) it.copy(phase = Phone.Phase.RINGING_OUT) else it }
}
