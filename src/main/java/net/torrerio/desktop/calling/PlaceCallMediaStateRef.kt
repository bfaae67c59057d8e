package net.torrerio.desktop.calling

import dev.onvoid.webrtc.RTCPeerConnectionState

/**
 * Forwards each peer connection state change to the engine's onMediaState unchanged.
 */
private class PlaceCallMediaStateRef(private val engine: CallEngine) : (RTCPeerConnectionState) -> Unit {
    override fun invoke(p1: RTCPeerConnectionState) = engine.onMediaState(p1)
}
