/*
 * Turns the callback-based WebRTC description calls into suspend functions, so the session code
 * can run offer and answer steps in sequence. Session.offer runs create(true) then setLocal;
 * Session.answerTo runs setRemote before create(false). Native failures come back as an
 * IllegalStateException holding the library's error text, prefixed "create:" or "set:".
 */
package net.torrerio.desktop.calling

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// SDP create/set operations as suspend funcs: each suspends until its observer reports back.
internal suspend fun RTCPeerConnection.create(offer: Boolean): RTCSessionDescription =
    suspendCancellableCoroutine { cont ->
        val observer = object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) { cont.resume(description) }
            // A null error text still throws, with the message reading "create: null".
            override fun onFailure(error: String?) { cont.resumeWithException(IllegalStateException("create: $error")) }
        }
        if (offer) createOffer(RTCOfferOptions(), observer) else createAnswer(RTCAnswerOptions(), observer)
    }

internal suspend fun RTCPeerConnection.setLocal(sdp: RTCSessionDescription) {
    suspendCancellableCoroutine<Unit> { cont -> setLocalDescription(sdp, setObserver(cont)) }
}

internal suspend fun RTCPeerConnection.setRemote(sdp: RTCSessionDescription) {
    suspendCancellableCoroutine<Unit> { cont -> setRemoteDescription(sdp, setObserver(cont)) }
}

/**
 * Each setLocal or setRemote call builds a new observer bound to its own continuation.
 */
private fun setObserver(cont: CancellableContinuation<Unit>) =
    object : SetSessionDescriptionObserver {
        override fun onSuccess() { cont.resume(Unit) }
        override fun onFailure(error: String?) { cont.resumeWithException(IllegalStateException("set: $error")) }
    }
