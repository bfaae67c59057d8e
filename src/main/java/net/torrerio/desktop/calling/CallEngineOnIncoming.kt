package net.torrerio.desktop.calling

/** An incoming call invited us, so open the ringing screen and ring. */
internal suspend fun CallEngine.onIncoming(offer: String, call: SipCall) {
    if (inCall) {
        // 480 rejects the second call while the current one continues.
        ua.hangup(SipUserAgent.UNAVAILABLE) // already in a call: decline the new one
        return
    }
    // The offer is kept until the user answers, since the answer SDP is built from it.
    pendingOffer = offer
    _ui.value = Phone.Ui(id = call.callId, peer = call.peer, outgoing = false,
        phase = Phone.Phase.INCOMING, line = call.line)
    Ringtones.ring()
}
