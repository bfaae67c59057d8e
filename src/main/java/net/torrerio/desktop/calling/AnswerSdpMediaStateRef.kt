/*
 * Forwards each peer-connection state change to the engine's media state handler.
 */
package net.torrerio.desktop.calling

import dev.onvoid.webrtc.RTCPeerConnectionState

private class AnswerSdpMediaStateRef(private val engine: CallEngine) : (RTCPeerConnectionState) -> Unit {
    override fun invoke(state: RTCPeerConnectionState) = engine.onMediaState(state)
}
