package net.torrerio.desktop.calling

/**
 * The current call ended. A `detail == "elsewhere"` reason dismisses the call
 * silently instead of finishing it with an end reason.
 */
internal fun CallEngine.onEnded(call: SipCall, reason: EndReason) {
    // With no call on screen there is nothing to end.
    val cur = _ui.value ?: return
    if (cur.id != call.callId) return
    if (reason.detail == SipUserAgent.ELSEWHERE) {
        dismiss()
        return
    }
    // Missed status is derived from direction, phase and reason before finish clears the call.
    finish(endKey(call, reason), missed = missedCall(cur.outgoing, cur.phase, reason))
}
