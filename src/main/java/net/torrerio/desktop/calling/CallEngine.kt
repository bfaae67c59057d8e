/*
 * Drives phone calls over a SIP user agent and WebRTC media, and publishes call, registration and
 * shared-line state as flows for the UI. Every public command, and every SIP event from the inner
 * listener, is launched on a scope whose dispatcher runs one coroutine at a time, so the mutable
 * fields are only touched there. goOnline fetches the sip-config, publishes it and starts the
 * agent. Call flows build a media session, exchange SDP through the agent, and end in finish,
 * which marks the call ENDED and clears the bar after a delay.
 */
package net.torrerio.desktop.calling

import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.repository.SipRepository
import dev.onvoid.webrtc.RTCPeerConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import net.torrerio.desktop.Env
import net.torrerio.desktop.Log

// Owns the SIP registration, the live call and the call UI.
class CallEngine(
    internal val sipRepo: SipRepository,
    // Returns the caller id used when a call doesn't name its own `from`.
    private val caller: () -> String,
    private val problem: (String) -> Unit = {},
) : Phone {

    // One coroutine at a time touches the engine's state.
    private val engine = Dispatchers.Default.limitedParallelism(1)
    // The SupervisorJob keeps one failed launch from cancelling the scope and every later command
    // with it.
    private val scope = CoroutineScope(SupervisorJob() + engine)

    // The agent reports registration and call events to SipEvents, which relays them onto the
    // scope.
    internal val ua = SipUserAgent(WsTransport(), SipEvents())
    private val media = WebRtcMedia()

    // Null means no call bar is shown; other files in the module write it through the internal
    // setter.
    internal val _ui = MutableStateFlow<Phone.Ui?>(null)
    override val ui: StateFlow<Phone.Ui?> = _ui.asStateFlow()

    internal val _online = MutableStateFlow(Phone.Online.OFF)
    override val online: StateFlow<Phone.Online> = _online.asStateFlow()

    // Shared-line info from the sip-config — see the [Phone] contract.
    private val _groupLines = MutableStateFlow<List<GroupMember>>(emptyList())
    override val groupLines: StateFlow<List<GroupMember>> = _groupLines.asStateFlow()
    private val _groupNote = MutableStateFlow<String?>(null)
    override val groupNote: StateFlow<String?> = _groupNote.asStateFlow()
    private val _lineState = MutableStateFlow(MemberState.STANDBY)
    override val lineState: StateFlow<MemberState> = _lineState.asStateFlow()
    private val _minutesBackAt = MutableStateFlow<String?>(null)
    override val minutesBackAt: StateFlow<String?> = _minutesBackAt.asStateFlow()

    // Set when placeCall or answer creates media; finish and dismiss close it and set it back to
    // null.
    internal var session: WebRtcMedia.Session? = null
    // The remote offer waiting to be answered; answer does nothing without it, and finish and
    // dismiss clear it.
    internal var pendingOffer: String? = null
    // Set by goOnline and cleared by goOffline; refreshState, reloadAccount, networkChanged and
    // the retry loop all check it.
    internal var wantOnline = false
    // The fetch-and-start job from goOnline; while it is active, goOnline and refreshState do not
    // start another fetch.
    private var configJob: Job? = null

    // Exactly the entry whose oid matches becomes default and all others are cleared; with oids 1,
    // 2, 3 and oid 2, only 2 is flagged, and an unknown oid leaves none flagged.
    override fun markDefault(oid: Long) {
        _groupLines.update { list -> list.map { it.copy(isDefault = it.oid == oid) } }
    }

    override fun microphones(): List<String> = media.microphones()
    override fun speakers(): List<String> = media.speakers()
    override fun report(): String? = session?.report()

    // Publish the group lines, note, line state and minutes-back time a sip-config came with.
    internal fun account(cfg: SipConfig) {
        _groupLines.value = cfg.lines
        _groupNote.value = cfg.groupNote
        _lineState.value = cfg.state
        _minutesBackAt.value = cfg.minutesBackAt
    }

    // Env.sip, when set, overrides the config's SIP domain.
    internal fun adjusted(cfg: SipConfig): SipConfig =
        Env.sip?.let { cfg.copy(domain = it) } ?: cfg

    // ──────────────── lifecycle ────────────────

    // Re-read the live config and re-publish the panel data. Only when one is
    // wanted and not already coming.
    override fun refreshState() {
        // Skipped while the config job runs, because that job publishes its own result; a failed
        // fetch is ignored.
        scope.launch {
            if (!wantOnline || configJob?.isActive == true) return@launch
            sipRepo.sipConfig().getOrNull()?.let { account(it) }
        }
    }

    override fun goOnline() {
        scope.launch {
            // wantOnline is set before the duplicate check, so a running loop sees it on its next
            // pass.
            wantOnline = true
            if (configJob?.isActive == true) return@launch
            // The loop runs as its own job so goOffline and reloadAccount can cancel it.
            configJob = scope.launch {
                // Retry delay doubles after each failed fetch, 5s, 10s, 20s and so on up to 120s. Once
                // a config is fetched the agent keeps itself registered, so the loop ends.
                var backoff = 5_000L
                while (true) {
                    val cfg = sipRepo.sipConfig()
                        .onFailure { Log.w(TAG, "sip-config failed", it) }
                        .getOrNull()
                    if (cfg != null) {
                        account(cfg)
                        // The Env override is applied only to what the agent starts with; the
                        // panel gets the unadjusted config.
                        ua.start(adjusted(cfg))
                        break
                    }
                    // Stop once registration failed or nobody wants online; otherwise back off and retry.
                    if (_online.value == Phone.Online.FAILED || !wantOnline) break
                    delay(backoff)
                    // For example, after an 80s wait the next one would be 160s and is clamped to
                    // 120s.
                    backoff = (backoff * 2).coerceAtMost(120_000L)
                }
            }
        }
    }

    override fun goOffline() {
        scope.launch {
            wantOnline = false
            // The config job is cancelled before stopping the agent, so the loop cannot start it
            // again afterwards.
            configJob?.cancel()
            ua.stop()
            _groupLines.value = emptyList()
            _groupNote.value = null
            _lineState.value = MemberState.STANDBY
            _minutesBackAt.value = null
            // The call ends with no explanation key, so the ended bar shows briefly and then
            // clears.
            if (inCall) finish(endKey = null)
        }
    }

    // Re-fetch the config and restart the agent with it, cancelling the running config job.
    override fun reloadAccount() {
        scope.launch {
            if (!wantOnline) return@launch
            configJob?.cancel()
            // If this fetch fails, the agent is not restarted and no retry is scheduled.
            sipRepo.sipConfig().getOrNull()?.let {
                account(it)
                ua.start(adjusted(it))
            }
        }
    }

    // The network came back or changed. Re-establish connectivity now.
    override fun networkChanged() {
        scope.launch {
            if (wantOnline) ua.reconnectNow()
        }
    }

    // ──────────────── commands ────────────────

    override fun startCall(dest: String, from: String?) {
        // Commands only launch work; because the dispatcher runs one coroutine at a time, they
        // take effect in call order.
        scope.launch { placeCall(dest, from) }
    }

    override fun answerCall() {
        scope.launch { answer() }
    }

    override fun endCall() {
        scope.launch { hangup() }
    }

    override fun setMuted(muted: Boolean) {
        scope.launch {
            // Without a session, only the UI flag changes, and with no call bar nothing changes.
            session?.setMuted(muted)
            _ui.update { it?.copy(muted = muted) }
        }
    }

    override fun dtmf(tone: Char) {
        scope.launch { session?.dtmf(tone) }
    }

    // ──────────────── call flows ────────────────

    private suspend fun placeCall(dest: String, from: String?) {
        // A second call while one is live is ignored without any feedback.
        if (inCall) return
        val id = SipMessage.newId()
        // The bar shows DIALING at once, before registration or media exist, with `from` as the
        // line label.
        _ui.value = Phone.Ui(id = id, peer = dest, outgoing = true, phase = Phone.Phase.DIALING, line = from)

        // Not registered? Bring it online, wait (≤8s).
        if (_online.value != Phone.Online.ONLINE) {
            // goOnline only launches; while this coroutine waits for ONLINE for up to 8s, the
            // launched work can run.
            goOnline()
            withTimeoutOrNull(8_000) { _online.first { it == Phone.Online.ONLINE } }
            // Commands run while this one waits; if the user hung up or another call replaced the
            // bar, stop without touching it.
            if (_ui.value?.id != id || _ui.value?.phase != Phone.Phase.DIALING) return
            if (_online.value != Phone.Online.ONLINE) {
                finish("call_end_offline")
                return
            }
        }

        if (media.microphoneMissing()) {
            problem("desk_mic_blocked")
            finish(endKey = null)
            return
        }

        val s = runCatching { media.session { onMediaState(it) } }.getOrElse {
            Log.w(TAG, "no audio", it)
            finish("call_end_failed")
            return
        }
        // The session is stored before the offer, so a failure below lets finish close it.
        session = s

        val offer = runCatching { s.offer() }.getOrElse {
            Log.w(TAG, "offer failed", it)
            finish("call_end_failed")
            return
        }
        // Offer creation suspends, so the same check is repeated before sending the INVITE.
        if (_ui.value?.id != id || _ui.value?.phase != Phone.Phase.DIALING) return

        runCatching {
            // With no explicit line, the caller lambda supplies the caller id.
            val callerId = from ?: caller()
            ua.invite(id, dest, callerId, offer)
        }.onFailure {
            Log.w(TAG, "invite failed", it)
            finish("call_end_offline")
        }
    }

    private suspend fun answer() {
        val cur = _ui.value ?: return
        val offer = pendingOffer ?: return
        if (cur.phase != Phone.Phase.INCOMING) return

        Ringtones.stopRinging()
        // Moving to CONNECTING first makes a repeated answerCall fail the INCOMING check and
        // return.
        _ui.value = cur.copy(phase = Phone.Phase.CONNECTING)
        // Unlike placeCall, a missing microphone is only reported here and the answer still goes
        // ahead.
        if (media.microphoneMissing()) problem("desk_mic_blocked")

        val answer = runCatching {
            val s = media.session { onMediaState(it) }
            // The session is stored inside the block so it is still closed by finish if answerTo
            // throws.
            session = s
            s.answerTo(offer)
        }.getOrElse {
            Log.w(TAG, "answer failed", it)
            // The remote side is rejected with 488 before the call is marked ended locally.
            ua.hangup(488)
            finish("call_end_failed")
            return
        }
        if (_ui.value?.id != cur.id || _ui.value?.phase != Phone.Phase.CONNECTING) return

        ua.answer(answer)
        // An existing connectedAt is kept; otherwise the current time starts the call timer.
        _ui.update { it?.copy(phase = Phone.Phase.ACTIVE, connectedAt = it.connectedAt ?: System.currentTimeMillis()) }
    }

    private suspend fun hangup() {
        val cur = _ui.value ?: return
        // Hanging up an already ended call just removes its recap.
        if (cur.phase == Phone.Phase.ENDED) { _ui.value = null; return }
        // 486 is sent in every non-ended phase, whether ringing, dialing or active.
        ua.hangup(486)
        finish(endKey = null)
    }

    // ──────────────── teardown ────────────────

    internal fun onMediaState(state: RTCPeerConnectionState) {
        // Only FAILED acts; the work is moved onto the scope, and the inCall check skips calls
        // that already ended.
        Log.i(TAG, "media: $state")
        if (state == RTCPeerConnectionState.FAILED) {
            scope.launch {
                if (!inCall) return@launch
                ua.hangup()
                finish(endKey = "call_end_network")
            }
        }
    }

    // Calling it again is harmless: no bar or an ENDED bar returns at once. An explicit endKey
    // wins; with a null endKey and missed true, the key becomes call_end_missed.
    internal fun finish(endKey: String?, missed: Boolean = false) {
        val cur = _ui.value ?: return
        if (cur.phase == Phone.Phase.ENDED) return
        Ringtones.stopRinging()
        session?.close()
        session = null
        pendingOffer = null
        _ui.value = cur.copy(
            phase = Phone.Phase.ENDED,
            endKey = endKey ?: if (missed) "call_end_missed" else null,
            missed = missed,
        )
        // Each ending schedules its own clear for this call id.
        clearLater(cur.id)
    }

    // Drop the call bar outright, without an ended recap.
    internal fun dismiss() {
        // Unlike finish, there is no phase check, no ENDED state and no delayed clear; the bar
        // goes away at once.
        Ringtones.stopRinging()
        session?.close()
        session = null
        pendingOffer = null
        _ui.value = null
    }

    private fun clearLater(id: String) {
        scope.launch {
            // Keep an explained ending on screen longer than a plain one.
            delay(if (_ui.value?.endKey != null) 4_000 else 1_800)
            // If a new call took the bar during the delay, its id differs and it stays.
            if (_ui.value?.id == id && _ui.value?.phase == Phone.Phase.ENDED) _ui.value = null
        }
    }

    // How the ended call explains itself, as a Strings key — or null when there
    // is nothing to explain.
    internal fun endKey(call: SipCall, r: EndReason): String? {
        if (r.detail == "network") return "call_end_network"
        if (r.code == 0 || r.code == 487) return null    // clean, or you cancelled
        if (!call.outgoing) return null                  // incoming calls get no explanation
        if (r.code == 403 && r.detail.contains("Minutes", true)) return "call_end_minutes"
        if (r.code == 403 && r.detail.contains("Daily", true)) return "call_end_daily"
        return when (r.code) {
            486, 600 -> "call_end_busy"
            480, 408 -> "call_end_noanswer"
            404, 484, 604 -> "call_end_notfound"
            403, 603 -> "call_end_refused"
            in 500..599 -> "call_end_unavailable"
            else -> "call_end_failed"
        }
    }

    // ──────────────── SIP events ────────────────

    private inner class SipEvents : SipUserAgent.Listener {

        override fun onRegistration(state: RegState, detail: String) {
            // The mapping is one-to-one; the StateFlow is written directly from the callback.
            _online.value = when (state) {
                RegState.OFF -> Phone.Online.OFF
                RegState.CONNECTING -> Phone.Online.CONNECTING
                RegState.REGISTERED -> Phone.Online.ONLINE
                RegState.FAILED -> Phone.Online.FAILED
            }
            Log.i(TAG, "registration: $state $detail")
            // Only an auth or 403 refusal drops the live call; other failures leave it up.
            if (state == RegState.FAILED && (detail == "auth" || detail.startsWith("403"))) {
                // Registration was refused: drop any call without a recap.
                scope.launch { if (inCall) dismiss() }
            }
        }

        override fun onAccountChanged() {
            // The this@CallEngine qualifier is needed because an unqualified call would resolve to
            // this listener method and recurse.
            scope.launch { this@CallEngine.onAccountChanged() }
        }

        override fun onIncoming(call: SipCall, offer: String) {
            scope.launch { this@CallEngine.onIncoming(offer, call) }
        }

        override fun onProgress(call: SipCall, sdp: String?) {
            scope.launch { this@CallEngine.onProgress(call, sdp) }
        }

        override fun onConfirmed(call: SipCall, sdp: String?) {
            scope.launch { this@CallEngine.onConfirmed(call, sdp) }
        }

        override fun onEnded(call: SipCall, reason: EndReason) {
            scope.launch { this@CallEngine.onEnded(call, reason) }
        }

        // Server-renegotiation: honor the new offer.
        override fun onReOffer(call: SipCall, offer: String) {
            scope.launch { this@CallEngine.onReOffer(offer) }
        }
    }

    private companion object {
        const val TAG = "TorreRioCall"
    }
}
