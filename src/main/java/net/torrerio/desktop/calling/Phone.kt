package net.torrerio.desktop.calling

import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import kotlinx.coroutines.flow.StateFlow

/**
 * Call state and controls exposed to the UI.
 */
interface Phone {
    /**
     * Null when there is no call. inCall also treats an ENDED call as no call.
     */
    val ui: StateFlow<Ui?>
    val online: StateFlow<Online>
    /** Lines of this device's group. */
    val groupLines: StateFlow<List<GroupMember>>
    /** Status note for the line group. */
    val groupNote: StateFlow<String?>
    /** State of this device's line. */
    val lineState: StateFlow<MemberState>
    /** Label for when the line is back. */
    val minutesBackAt: StateFlow<String?>
    /** Place a call to [dest], optionally from the line [from]. */
    fun startCall(dest: String, from: String? = null)
    /** Answer the ringing call. */
    fun answerCall()
    /** Hang up the current call. */
    fun endCall()
    fun goOnline()
    fun goOffline()
    fun reloadAccount()
    fun refreshState()
    fun networkChanged()
    fun setMuted(muted: Boolean)
    fun dtmf(tone: Char)
    /** Available microphone names; empty by default. */
    fun microphones(): List<String> = emptyList()
    fun speakers(): List<String> = emptyList()
    fun markDefault(oid: Long)
    /** Diagnostic report; null by default. */
    fun report(): String? = null

    /** Group lines currently on standby. */
    fun callableLines(): List<GroupMember> =
        groupLines.value.filter { it.state == MemberState.STANDBY }

    /** Label of the line with [e164] (note and display name), or null with fewer than two lines or no match. */
    fun lineLabel(e164: String?): String? {
        val lines = groupLines.value
        // A single line needs no label to tell it apart, so this returns null.
        if (e164 == null || lines.size < 2) return null
        val member = lines.firstOrNull { it.e164 == e164 } ?: return null
        // Note comes before display name. If both are null, this returns an empty string, not
        // null.
        return listOfNotNull(member.note, member.display).joinToString(" ")
    }

    /** True while there is a call that has not ended. */
    val inCall: Boolean get() = ui.value.let { it != null && it.phase != Phase.ENDED }

    /**
     * FAILED is also set while the config fetch is being retried.
     */
    enum class Online { OFF, CONNECTING, ONLINE, FAILED }
    /**
     * ENDED stays in ui until it is replaced, so check inCall rather than ui being non-null.
     */
    enum class Phase { DIALING, RINGING_OUT, INCOMING, CONNECTING, ACTIVE, ENDED }

    data class Ui(
        val id: String,
        val peer: String,
        val outgoing: Boolean,
        val phase: Phase,
        val connectedAt: Long? = null,
        val muted: Boolean = false,
        val endKey: String? = null,
        /** Label of the local line the call uses. */
        val line: String? = null,
        /** Whether the call was missed. */
        val missed: Boolean = false,
    )
}
