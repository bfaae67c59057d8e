package net.torrerio.desktop.data

import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.torrerio.desktop.calling.Phone

/**
 * Demo phase machine without a network: an outgoing call dials ~0.9s, rings
 * ~2.2s, then goes ACTIVE; an incoming call rings until answered.
 * [show] lets the demo host enter any phase directly.
 */
internal class DemoPhone(private val members: List<GroupMember>) : Phone {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _ui = MutableStateFlow<Phone.Ui?>(null)
    override val ui: StateFlow<Phone.Ui?> = _ui
    override val online = MutableStateFlow(Phone.Online.ONLINE)
    override val groupLines = MutableStateFlow(members)
    /**
     * No group note when there are no members.
     */
    override val groupNote = MutableStateFlow(members.ifEmpty { null }?.let { "晨光贸易" })
    override val lineState = MutableStateFlow(MemberState.STANDBY)
    override val minutesBackAt = MutableStateFlow<String?>(null)
    private var script: Job? = null

    override fun goOnline() { online.value = Phone.Online.ONLINE }
    override fun goOffline() { online.value = Phone.Online.OFF; _ui.value = null }

    override fun reloadAccount() {}
    override fun refreshState() {}
    override fun networkChanged() {}

    override fun startCall(dest: String, from: String?) {
        // A second startCall while a call is up is ignored instead of replacing it.
        if (inCall) return  // one call at a time

        _ui.value = Phone.Ui("demo-${System.nanoTime()}", dest, true, Phone.Phase.DIALING,
            line = from)
        // Cancel any earlier script so two timers never advance the same call.
        script?.cancel()
        script = scope.launch {
            // Dialing lasts 900 ms and ringing 2200 ms, so ACTIVE arrives about 3.1 s after the
            // call starts.
            delay(900)
            // update with a null check leaves the state cleared if the call ended during the
            // delay.
            _ui.update { it?.copy(phase = Phone.Phase.RINGING_OUT) }
            delay(2200)
            _ui.update { it?.copy(phase = Phone.Phase.ACTIVE,
                connectedAt = System.currentTimeMillis()) }
        }
    }

    /** Demo host helper: jump straight to any phase (no script). */
    fun show(
        peer: String,
        phase: Phone.Phase,
        outgoing: Boolean = phase != Phone.Phase.INCOMING,
        secondsIn: Long = 42,
        line: String? = null,
    ) {
        // Stop any running script so it cannot overwrite the phase set here.
        script?.cancel()
        // For ACTIVE, connectedAt is backdated; the default 42 puts the timer at 42 seconds.
        _ui.value = Phone.Ui("demo-${System.nanoTime()}", peer, outgoing, phase,
            if (phase == Phone.Phase.ACTIVE) System.currentTimeMillis() - secondsIn * 1000 else null,
            line = line)
    }

    override fun answerCall() {
        _ui.update { it?.copy(phase = Phone.Phase.ACTIVE,
            connectedAt = System.currentTimeMillis()) }
    }

    override fun endCall() {
        // Stop the script first, or a pending step could turn ENDED back into ACTIVE.
        script?.cancel()
        val cur = _ui.value ?: return

        _ui.value = cur.copy(phase = Phone.Phase.ENDED)
        scope.launch {
            delay(1500)
            // Clear only if no newer call has replaced this one during the 1500 ms ENDED display.
            if (_ui.value?.id == cur.id) _ui.value = null
        }
    }

    override fun microphones(): List<String> =
        listOf("MacBook Pro 麦克风", "AirPods Pro", "USB 耳麦")

    override fun speakers(): List<String> =
        listOf("MacBook Pro 扬声器", "AirPods Pro", "USB 耳麦")

    override fun setMuted(muted: Boolean) { _ui.update { it?.copy(muted = muted) } }
    override fun dtmf(tone: Char) {}
    /**
     * Exactly one member, the one matching oid, ends up as default; an unknown oid clears them
     * all.
     */
    override fun markDefault(oid: Long) {
        groupLines.update { all -> all.map { it.copy(isDefault = it.oid == oid) } }
        // A group account's own number is its default (Store.myNumber), so the demo line's state
        // and minutes-back time follow the member made default.
        groupLines.value.firstOrNull { it.isDefault }?.let { lineState.value = it.state; minutesBackAt.value = it.minutesBackAt }
    }
}
