package net.torrerio.desktop.calling

import kotlinx.coroutines.Job

/** One call's SIP dialog state. */
class SipCall(
    val callId: String,
    val outgoing: Boolean,
    val peer: String,
) {
    enum class State { CALLING, PROCEEDING, RINGING_IN, ANSWERING, CONFIRMED, TERMINATING, TERMINATED }

    /**
     * An outgoing call starts as CALLING, an incoming one as RINGING_IN.
     */
    var state = if (outgoing) State.CALLING else State.RINGING_IN
    var line: String? = null

    /**
     * Fixed for the life of the call, so every request in this dialog carries the same tag.
     */
    val localTag: String = SipMessage.newId(10)
    var remoteTag: String? = null

    var localUri = ""
    var remoteUri = ""

    var remoteTarget: String? = null
    var routeSet: List<String> = emptyList()

    var localCseq = 0

    /** Timer jobs running for this call. */
    val timers = mutableListOf<Job>()

    /** The Request-URI the INVITE was sent to. */
    var requestUri = ""

    /** Everything the INVITE carried. */
    var offer = ""
    var extraHeaders: List<Pair<String, String>> = emptyList()
    var invite: SipMessage? = null
    /**
     * The INVITE's branch and CSeq are kept so a CANCEL can match the INVITE transaction.
     */
    var inviteBranch = ""
    var inviteCseq = 0

    /** True once an authentication challenge has been answered. */
    var authTried = false

    /** The user hung up before the callee answered. */
    var cancelPending = false

    /** The remote INVITE we answered. */
    var remoteInvite: SipMessage? = null

    /** The callee's answer to our INVITE. */
    var answer: SipMessage? = null
}
