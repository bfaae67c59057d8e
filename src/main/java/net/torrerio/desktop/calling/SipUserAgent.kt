package net.torrerio.desktop.calling

import com.torrerio.shared.model.SipConfig
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.torrerio.desktop.Log
import net.torrerio.desktop.calling.SipCall.State

/**
 * The SIP/2.0 user agent over WebSocket. It registers the account and places or takes at most
 * one call at a time.
 *
 * SDP is handed through as an opaque string both ways; callers are expected to supply an offer
 * and to answer whatever SDP arrives.
 *
 * On a network drop the agent reconnects and re-registers on its own, waiting
 * 1 -> 2 -> 4 -> 8 -> 16 -> 30 s. A live call ends on the drop.
 *
 * Thread model: everything touches state only on [dispatcher], so there is no locking. Each
 * socket carries a generation number, so a close arriving out of order after a reconnect is
 * ignored.
 */
class SipUserAgent(
    private val transport: SipTransport,
    private val listener: Listener,
    private val dispatcher: CoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "torrerio-sip").apply { isDaemon = true }
    }.asCoroutineDispatcher(),
    /** The User-Agent header we present. */
    internal val userAgent: String = USER_AGENT,
) {

    interface Listener {
        fun onRegistration(state: RegState, detail: String)

        /** A call has just arrived and is ringing. The caller must eventually call [answer]
         *  or [hangup]. [offer] is the caller's SDP. */
        fun onIncoming(call: SipCall, offer: String)

        /** An outgoing call is ringing. [sdp] is the early SDP, or null when the response had none. */
        fun onProgress(call: SipCall, sdp: String?)

        fun onConfirmed(call: SipCall, sdp: String?)

        fun onEnded(call: SipCall, reason: EndReason)

        /** The far side asked for a new SDP in an in-dialog INVITE. The caller must answer. */
        fun onReOffer(call: SipCall, offer: String)

        /** The server sent a NOTIFY with `Event: check-sync`. */
        fun onAccountChanged()
    }

    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    internal var config: SipConfig? = null
    internal var wanted = false
    internal var socket: SipSocket? = null
    internal var socketGen = 0
    private var backoffSec = 1
    private var reconnect: Job? = null

    private var regState = RegState.OFF
    private var regCallId = SipMessage.newId()
    private var regCseq = 0
    private val regFromTag = SipMessage.newId(10)
    private var regExpires = EXPIRES
    internal var regAuthTried = false
    private var regRefresh: Job? = null
    private var keepalive: Job? = null
    /** The open OPTIONS ping, so an unanswered one shows up as a dead connection. */
    internal var keepaliveCallId: String? = null

    /** Our own host in Via / Contact. */
    internal val viaHost = SipMessage.newId(12) + ".invalid"
    private val contactUser = SipMessage.newId(8)
    private val instanceId = UUID.randomUUID().toString()

    private var call: SipCall? = null

    /** A re-INVITE held open until the caller supplies an SDP answer. */
    private var reOffer: SipMessage? = null

    /** Registers the account and keeps it connected. Reconnects only when the account changed. */
    fun start(cfg: SipConfig) {
        scope.launch {
            val changed = config?.let {
                it.username != cfg.username || it.password != cfg.password || it.wssUrl != cfg.wssUrl
            } ?: true
            config = cfg
            wanted = true
            if (changed || socket == null) {
                connect()
            }
        }
    }

    fun stop() {
        scope.launch {
            wanted = false
            reconnect?.cancel()
            regRefresh?.cancel()
            keepalive?.cancel()
            call?.let { hangupNow(it, UNAVAILABLE) }
            // Un-register so we stop ringing. Best-effort: a short pause, no waiting for the response.
            if (regState == RegState.REGISTERED && socket != null) {
                regExpires = 0
                regAuthTried = false
                sendRegister()
                // Gives the un-REGISTER a moment to leave before the socket closes; the answer is
                // never awaited.
                delay(800)
            }
            socketGen++
            socket?.close()
            socket = null
            setReg(RegState.OFF)
        }
    }

    /** Skips the backoff and dials now. No-op while stopped or on a call. */
    fun reconnectNow() {
        scope.launch {
            if (wanted && call == null) {
                backoffSec = 1
                connect()
            }
        }
    }

    internal fun connect() {
        val cfg = config ?: return
        reconnect?.cancel()
        regRefresh?.cancel()
        keepalive?.cancel()
        keepaliveCallId = null
        // Bumping the generation before the old socket is cancelled makes any late event from it
        // fail the check in on() and get dropped.
        socketGen++
        val gen = socketGen
        socket?.cancel()
        setReg(RegState.CONNECTING)

        // Every transport event is moved onto [dispatcher] and dropped once the socket
        // generation has moved on.
        val events = object : SipTransport.Events {
            override fun onOpen() = on(gen) {
                backoffSec = 1
                // A new connection starts a fresh registration: new Call-ID, CSeq back to 0 and a
                // fresh auth attempt, so responses meant for the old registration no longer match.
                regCallId = SipMessage.newId()
                regCseq = 0
                regExpires = EXPIRES
                regAuthTried = false
                sendRegister()
            }

            override fun onMessage(text: String) = on(gen) { receive(text) }

            override fun onClosed(why: String) = on(gen) { dropped(why) }
        }
        socket = try {
            transport.open(cfg.wssUrl, events)
        } catch (e: Throwable) {
            // Synchronous refusal. On [dispatcher] so it cannot run before open() has returned,
            // nor re-enter the transport.
            scope.launch {
                // A later connect() or dropped() may have moved the generation before this runs;
                // then the failure belongs to a socket already replaced.
                if (socketGen != gen) return@launch
                dropped("Couldn't open the connection (${e.message ?: e.javaClass.simpleName}).")
            }
            null
        }
    }

    /** Marshals a transport callback onto [dispatcher], dropping it if the socket has moved on. */
    private fun on(gen: Int, block: () -> Unit) {
        // The generation is compared when the block runs on the dispatcher, not when the callback
        // fires, so events queued before a reconnect are still discarded.
        scope.launch { if (socketGen == gen) block() }
    }

    internal fun dropped(why: String) {
        Log.w(TAG, "connection lost: $why")
        // Bumped here too, so a close or message still queued from the dead socket cannot run
        // after this teardown.
        socketGen++
        socket?.cancel()
        socket = null
        regRefresh?.cancel()
        keepalive?.cancel()
        // A live call cannot survive its signalling.
        call?.let { end(it, EndReason(code = 0, byRemote = false, detail = "network")) }
        if (!wanted) {
            setReg(RegState.OFF)
            return
        }
        setReg(RegState.CONNECTING, why)
        reconnect?.cancel()
        val wait = backoffSec
        // Doubling capped at 30 gives waits of 1, 2, 4, 8, 16, 30, 30 s; onOpen and reconnectNow()
        // reset it to 1.
        backoffSec = (backoffSec * 2).coerceAtMost(30)
        reconnect = scope.launch {
            delay(wait * 1000L)
            // The check reads wanted or a null socket, so this retry also runs after stop() once
            // the socket is cleared; connect() itself only needs a config.
            if (wanted || socket == null) connect()
        }
    }

    // region REGISTER ---------------------------------------------------------

    internal fun sendRegister(auth: Pair<String, String>? = null) {
        val cfg = config ?: return
        regCseq++
        val aor = "sip:${cfg.username}@${cfg.domain}"
        val headers = mutableListOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${SipMessage.newBranch()}",
            "Max-Forwards" to "69",
            "To" to "<$aor>",
            "From" to "<$aor>;tag=$regFromTag",
            "Call-ID" to regCallId,
            "CSeq" to "$regCseq REGISTER",
            "Contact" to
                "<${contactUri()}>;+sip.ice;reg-id=1;+sip.instance=\"<urn:uuid:$instanceId>\";expires=$regExpires",
            "Expires" to regExpires.toString(),
            "Allow" to ALLOW,
            "Supported" to "path,gruu,outbound",
            "User-Agent" to userAgent,
        )
        if (auth != null) headers.add(auth)
        send(SipMessage("REGISTER sip:${cfg.domain} SIP/2.0", headers))
    }

    private fun onRegisterResponse(m: SipMessage) {
        val cfg = config ?: return
        // Only the latest REGISTER counts; a late answer to an earlier CSeq, such as the
        // challenged one before the digest retry, is ignored.
        if (m.cseq != regCseq) return
        val code = m.status
        if (code in 100..199) return

        if (code == 401 || code == 407) {
            val challenge = m.header(if (code == 401) "WWW-Authenticate" else "Proxy-Authenticate")
            // One digest retry per REGISTER; a second challenge means the credentials were
            // refused, and retrying would loop.
            if (regAuthTried || challenge == null) return failRegistration("auth")
            regAuthTried = true
            sendRegister(authHeader(code) to digest(challenge, "REGISTER", "sip:${cfg.domain}"))
            return
        }
        if (code !in 200..299) return failRegistration("$code ${m.reason}")

        // 2xx. We asked for expires=0: the connection holds, the account is offline.
        regAuthTried = false
        // A 2xx to expires=0 (the un-register in stop()) must not arm a refresh or a keepalive.
        if (regExpires == 0) return
        val mine = m.all("Contact").firstOrNull { it.contains(contactUser) }
        // The expires on our own Contact wins over the Expires header.
        val granted = (mine?.substringAfter('>')?.let(::expiresOf)
            ?: m.header("Expires")?.trim()?.toIntOrNull())
            ?: regExpires
        Log.d(TAG, "registered for $granted s")
        setReg(RegState.REGISTERED)
        // Registration refreshes land here too; an already running keepalive is left alone so its
        // interval is not restarted.
        if (keepalive?.isActive != true) startKeepalive()
        // Refresh at 80% so it cannot lapse on a slow connection.
        regRefresh?.cancel()
        regRefresh = scope.launch {
            // For example, 600 s granted gives a refresh after 480 s; the Double is truncated
            // before scaling to milliseconds.
            delay((granted * 0.8).toLong() * 1000L)
            if (socket != null) {
                regAuthTried = false
                sendRegister()
            }
        }
    }

    /** Reads `expires=` from a Contact's parameters. Only that parameter, never the URI or
     *  display name: `Bob <sip:bob@host;expires=1>;expires=60` means 60, not 1. */
    private fun expiresOf(params: String): Int? =
        Regex("(?:^|;)\\s*expires\\s*=\\s*(\\d+)", RegexOption.IGNORE_CASE)
            .find(params)?.groupValues?.get(1)?.toIntOrNull()

    private fun failRegistration(detail: String) {
        setReg(RegState.FAILED, detail)
        regRefresh?.cancel()
        regRefresh = scope.launch {
            // After a failure, one new attempt every 60 s while the socket stays up and the agent
            // is wanted.
            delay(60_000)
            if (wanted && socket != null) {
                regAuthTried = false
                sendRegister()
            }
        }
    }

    /** Pings the server with OPTIONS between registrations; a ping left unanswered for a whole
     *  interval counts as a dead connection. */
    private fun startKeepalive() {
        keepalive?.cancel()
        keepalive = scope.launch {
            while (true) {
                delay(20_000)
                val cfg = config ?: return@launch
                // With no socket the loop keeps waiting rather than ending; dropped() and
                // connect() cancel it themselves.
                val s = socket ?: continue
                // An unanswered ping the whole interval means the connection is dead but not yet
                // closed.
                if (keepaliveCallId != null) {
                    keepaliveCallId = null
                    // Route it through dropped(): that is also what tears the live call down.
                    dropped("It stopped answering.")
                    return@launch
                }
                val id = SipMessage.newId()
                keepaliveCallId = id
                val aor = "sip:${cfg.username}@${cfg.domain}"
                s.send(
                    SipMessage(
                        "OPTIONS $aor SIP/2.0",
                        listOf(
                            "Via" to "SIP/2.0/WSS $viaHost;branch=${SipMessage.newBranch()}",
                            "Max-Forwards" to "70",
                            "To" to "<$aor>",
                            "From" to "<$aor>;tag=${SipMessage.newId(8)}",
                            "Call-ID" to id,
                            "CSeq" to "1 OPTIONS",
                            "User-Agent" to userAgent,
                        ),
                    ).serialize(),
                )
            }
        }
    }

    private fun authHeader(code: Int) = if (code == 401) "Authorization" else "Proxy-Authorization"

    /**
     * RFC 2617 digest with MD5. Of the challenge's `qop=` values only `auth` is used; without it
     * the response takes the qop-less form.
     */
    private fun digest(challenge: String, method: String, uri: String): String {
        val cfg = config ?: error("no account")
        val p = SipMessage.params(challenge)
        val realm = p["realm"] ?: cfg.domain
        val nonce = p["nonce"] ?: ""
        val algorithm = p["algorithm"] ?: "MD5"
        // Picks "auth" out of a list such as "auth,auth-int"; auth-int is never used.
        val qop = p["qop"]?.split(',')?.map { it.trim() }
            ?.firstOrNull { it.equals("auth", ignoreCase = true) }

        val ha1 = SipMessage.md5("${cfg.username}:$realm:${cfg.password}")
        val ha2 = SipMessage.md5("$method:$uri")
        val out = StringBuilder(
            "Digest username=\"${cfg.username}\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\"",
        )
        if (qop != null) {
            // The nonce count is always 1 because each challenge is answered once and then not
            // reused.
            val nc = "00000001"
            val cnonce = SipMessage.newId(16)
            // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without qop it is
            // MD5(HA1:nonce:HA2).
            out.append(", response=\"${SipMessage.md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")}\"")
            out.append(", qop=$qop, nc=$nc, cnonce=\"$cnonce\"")
        } else {
            out.append(", response=\"${SipMessage.md5("$ha1:$nonce:$ha2")}\"")
        }
        out.append(", algorithm=$algorithm")
        p["opaque"]?.let { out.append(", opaque=\"$it\"") }
        return out.toString()
    }

    // endregion
    // region Placing a call ---------------------------------------------------

    /**
     * Starts an outgoing call.
     *
     * @param callId The correlation id. It doubles as the SIP Call-ID.
     * @param callerId Sent as the X-TorreRio-CallerID header; null sends none.
     */
    suspend fun invite(callId: String, dest: String, callerId: String?, offer: String): SipCall =
        withContext(dispatcher) {
            val cfg = config ?: error("offline")
            // Needs a live registration and no other call; only one SipCall exists at a time.
            if (regState != RegState.REGISTERED || socket == null) error("offline")
            if (call != null) error("busy")
            val c = SipCall(callId, true, dest).apply {
                requestUri = "sip:$dest@${cfg.domain}"
                localUri = "sip:${cfg.username}@${cfg.domain}"
                remoteUri = requestUri
                this.offer = offer
                extraHeaders = listOfNotNull(
                    callerId?.let { id -> "X-TorreRio-CallerID" to id },
                )
            }
            call = c
            sendInvite(c)
            // Cancel a setup that never gets answered.
            c.timers.add(
                scope.launch {
                    // After 120 s still in CALLING or PROCEEDING, the setup is given up as
                    // unanswered with 480.
                    delay(120_000)
                    if (c.state == State.CALLING || c.state == State.PROCEEDING) {
                        hangupNow(c, UNAVAILABLE)
                    }
                },
            )
            c
        }

    /** Answers an incoming call with the raw SDP answer string. */
    suspend fun answer(sdp: String): Unit = withContext(dispatcher) {
        val c = call ?: return@withContext
        val inv = c.remoteInvite ?: return@withContext
        if (c.outgoing || c.state != State.RINGING_IN) return@withContext
        c.state = State.ANSWERING
        val ok =
            response(
                inv, 200, "OK", c.localTag, true, sdp,
                listOf("Allow" to ALLOW),
            )
        c.answer = ok
        send(ok)
        // Keep answering until the caller ACKs, and give up after about 32 s.
        c.timers.add(
            scope.launch {
                // The 200 is resent after 0.5, 1, 2, 4, 4, ... s until the total wait reaches 32
                // s, stopping as soon as an ACK moves the call to CONFIRMED.
                var gap = 500L
                var waited = 0L
                while (c.state == State.ANSWERING && waited < 32_000) {
                    delay(gap)
                    waited += gap
                    gap = (gap * 2).coerceAtMost(4_000)
                    if (c.state == State.ANSWERING) send(ok)
                }
                // No ACK in time: the call ends locally without a BYE.
                if (c.state == State.ANSWERING) end(c, EndReason(0, false))
            },
        )
    }

    /** Ends the call whatever its state; a ringing incoming call is declined with [declineCode]. */
    suspend fun hangup(declineCode: Int = 486) = withContext(dispatcher) {
        call?.let { hangupNow(it, declineCode) }
    }

    /** Supplies the answer to a re-INVITE handed over in [Listener.onReOffer]. */
    suspend fun answerReOffer(sdp: String?) = withContext(dispatcher) {
        val m = reOffer ?: return@withContext
        reOffer = null
        if (sdp == null) respond(m, 488, "Not Acceptable Here") else respond(
            m,
            200,
            "OK",
            contact = true,
            body = sdp,
            extra = listOf("Allow" to ALLOW),
        )
    }

    private fun hangupNow(c: SipCall, declineCode: Int) {
        when (c.state) {
            // A CANCEL may only follow a provisional response, so in CALLING it is only flagged;
            // onInviteResponse sends it when the first 1xx arrives.
            State.CALLING -> {
                c.cancelPending = true
                c.state = State.TERMINATING
                c.timers.add(
                    scope.launch { delay(5_000); end(c, EndReason(0, false)) },
                )
            }
            State.PROCEEDING -> {
                c.state = State.TERMINATING
                sendCancel(c)
                c.timers.add(
                    scope.launch { delay(5_000); end(c, EndReason(0, false)) },
                )
            }
            State.RINGING_IN -> {
                c.remoteInvite?.let { inv ->
                    val reason = when (declineCode) {
                        480 -> "Temporarily Unavailable"
                        488 -> "Not Acceptable Here"
                        603 -> "Decline"
                        else -> "Busy Here"
                    }
                    respond(inv, declineCode, reason, toTag = c.localTag)
                }
                end(c, EndReason(declineCode, false))
            }
            State.ANSWERING, State.CONFIRMED -> {
                send(inDialog(c, "BYE"))
                end(c, EndReason(0, false))
            }
            State.TERMINATING, State.TERMINATED -> {}
        }
    }

    private fun sendInvite(c: SipCall, auth: Pair<String, String>? = null) {
        // The INVITE keeps its own CSeq and branch because CANCEL and the non-2xx ACK must reuse
        // them to match the same transaction.
        c.inviteCseq = ++c.localCseq
        c.inviteBranch = SipMessage.newBranch()
        val headers = mutableListOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${c.inviteBranch}",
            "Max-Forwards" to "69",
            "To" to "<${c.requestUri}>",
            "From" to "<${c.localUri}>;tag=${c.localTag}",
            "Call-ID" to c.callId,
            "CSeq" to "${c.inviteCseq} INVITE",
            "Contact" to "<${contactUri()};ob>",
            "Allow" to ALLOW,
            "Supported" to "outbound",
            "User-Agent" to userAgent,
        )
        headers.addAll(c.extraHeaders)
        if (auth != null) headers.add(auth)
        headers.add("Content-Type" to "application/sdp")
        val m = SipMessage("INVITE ${c.requestUri} SIP/2.0", headers, c.offer)
        c.invite = m
        send(m)
    }

    private fun onInviteResponse(c: SipCall, m: SipMessage) {
        if (m.cseq != c.inviteCseq) return
        val code = m.status

        if (code < 200) {
            if (c.state == State.CALLING) c.state = State.PROCEEDING
            // 100 Trying comes from the next hop, not the far end, so it carries no dialog tag or
            // Contact worth keeping.
            if (code > 100) {
                m.toTag?.let { c.remoteTag = it }
                m.header("Contact")?.let { c.remoteTarget = SipMessage.uriOf(it) }
            }
            // A hangup made in CALLING is carried out here, at the first provisional, since only
            // now may a CANCEL be sent.
            if (c.cancelPending) {
                c.cancelPending = false
                sendCancel(c)
                return
            }
            if (code > 100 && c.state == State.PROCEEDING) {
                listener.onProgress(c, m.body.ifBlank { null })
            }
            return
        }

        if (code < 300) {
            // A retransmitted 200 still needs its ACK but must not confirm the call twice or
            // notify again.
            val first = c.state != State.CONFIRMED
            c.remoteTag = m.toTag
            m.header("Contact")?.let { c.remoteTarget = SipMessage.uriOf(it) }
            // Record-Route is reversed for the caller side so Route headers list the next hop
            // first.
            c.routeSet = m.all("Record-Route").reversed()
            // ACK every 200, including retransmissions.
            send(inDialog(c, "ACK", c.inviteCseq))
            if (!first) return
            // A 200 can beat the CANCEL; then the call is confirmed only to be closed with a BYE.
            val hungUp = c.state == State.TERMINATING
            c.state = State.CONFIRMED
            c.timers.forEach { it.cancel() }
            c.timers.clear()
            if (hungUp) {
                // Answered after the cancel: we lost that race, so end the confirmed call.
                send(inDialog(c, "BYE"))
                end(c, EndReason(0, false))
                return
            }
            listener.onConfirmed(c, m.body.ifBlank { null })
            return
        }

        // Not retried in TERMINATING, so a challenge arriving after the hangup ends the call
        // instead of re-inviting.
        if ((code == 401 || code == 407) && !c.authTried && c.state != State.TERMINATING) {
            ackFailure(c, m)
            c.authTried = true
            val challenge = m.header(
                if (code ==
                    401
                ) {
                    "WWW-Authenticate"
                } else {
                    "Proxy-Authenticate"
                },
            )
                ?: return end(c, EndReason(code, true))
            // Back to CALLING: the authenticated INVITE is a new transaction, and no CANCEL may go
            // before its first provisional.
            c.state = State.CALLING
            sendInvite(c, authHeader(code) to digest(challenge, "INVITE", c.requestUri))
            return
        }

        // >= 300: rejected, cancelled or failed later in the chain. Acknowledge it, or the server
        // keeps retransmitting.
        ackFailure(c, m)
        // The end is counted as remote unless it answers our own cancel.
        end(c, EndReason(code, c.state != State.TERMINATING, m.reason))
    }

    /** A non-2xx final response needs a hand-built ACK, in the same transaction. */
    private fun ackFailure(c: SipCall, resp: SipMessage) {
        val inv = c.invite ?: return
        val headers = listOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${c.inviteBranch}",
            "Max-Forwards" to "69",
            "To" to (resp.header("To") ?: ""),
            "From" to (inv.header("From") ?: ""),
            "Call-ID" to c.callId,
            "CSeq" to "${c.inviteCseq} ACK",
        )
        send(SipMessage("ACK ${c.requestUri} SIP/2.0", headers))
    }

    private fun sendCancel(c: SipCall) {
        val inv = c.invite ?: return
        val headers = listOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${c.inviteBranch}",
            "Max-Forwards" to "69",
            "To" to (inv.header("To") ?: ""),
            "From" to (inv.header("From") ?: ""),
            "Call-ID" to c.callId,
            "CSeq" to "${c.inviteCseq} CANCEL",
            "User-Agent" to userAgent,
        )
        send(SipMessage("CANCEL ${c.requestUri} SIP/2.0", headers))
    }

    // endregion
    // region In a dialog ------------------------------------------------------

    internal fun inDialog(c: SipCall, method: String, cseq: Int = ++c.localCseq, body: String = ""): SipMessage {
        val toTag = c.remoteTag
        val headers = mutableListOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${SipMessage.newBranch()}",
            "Max-Forwards" to "69",
            "To" to "<${c.remoteUri}>" + (toTag?.let { ";tag=$it" }.orEmpty()),
            "From" to "<${c.localUri}>;tag=${c.localTag}",
            "Call-ID" to c.callId,
            "CSeq" to "$cseq $method",
        )
        c.routeSet.forEach { headers.add("Route" to it) }
        headers.add("User-Agent" to userAgent)
        if (body.isNotEmpty()) headers.add("Content-Type" to "application/sdp")
        // Requests go to the far side's Contact once known, otherwise to its AOR.
        val target = c.remoteTarget ?: c.remoteUri
        return SipMessage("$method $target SIP/2.0", headers, body)
    }

    // endregion
    // region Requests from the far side ---------------------------------------

    private fun onRequest(m: SipMessage) {
        // Only a request in the current call's Call-ID belongs to it.
        val c = call?.takeIf { it.callId == m.callId }
        when (m.method) {
            "INVITE" -> {
                if (c == null) return newIncoming(m)
                // A re-INVITE carries the dialog's To tag; one without it repeats the initial
                // INVITE.
                if (m.toTag == null) {
                    // A retransmitted initial INVITE: repeat the ringing or the answer.
                    if (c.state == State.RINGING_IN) {
                        return respond(m, 180, "Ringing", toTag = c.localTag, contact = true)
                    }
                    // When answering or confirmed, the stored 200 is resent; with none stored the
                    // retransmission is ignored.
                    c.answer?.let { send(it) }
                    return
                }
                return onReInvite(c, m)
            }
            "ACK" -> {
                if (c != null && !c.outgoing && c.state == State.ANSWERING) {
                    c.state = State.CONFIRMED
                    c.timers.forEach { it.cancel() }
                    c.timers.clear()
                    listener.onConfirmed(c, m.body.ifBlank { null })
                }
                return
            }
            "BYE" -> {
                if (c == null) return respond(m, 481, "Call/Transaction Does Not Exist")
                respond(m, 200, "OK")
                return end(c, EndReason(0, true))
            }
            "CANCEL" -> {
                // Only a ringing incoming call can be cancelled. 200 the CANCEL and 487 the INVITE.
                if (c == null || c.state != State.RINGING_IN) {
                    return respond(m, 481, "Call/Transaction Does Not Exist")
                }
                respond(m, 200, "OK")
                c.remoteInvite?.let {
                    // The pending INVITE gets its final 487 after the CANCEL's own 200.
                    respond(it, 487, "Request Terminated", toTag = c.localTag, contact = false)
                }
                // A Reason naming "completed elsewhere" means another device answered.
                val reason = m.all("Reason").joinToString(", ")
                Log.d(TAG, "cancelled by the server: ${reason.ifBlank { "no reason given" }}")
                return end(
                    c,
                    EndReason(
                        487,
                        true,
                        if (answeredElsewhere(reason)) {
                            ELSEWHERE
                        } else {
                            ""
                        },
                    ),
                )
            }
            "OPTIONS" -> return respond(
                m,
                200,
                "OK",
                extra =
                    listOf(
                        "Allow" to ALLOW,
                        "Accept" to "application/sdp",
                    ),
            )
            "INFO", "MESSAGE", "UPDATE" -> return respond(m, 200, "OK")
            "NOTIFY" -> {
                // Answer first, then act on it.
                respond(m, 200, "OK")
                // Only check-sync is acted on.
                if (m.header("Event")?.trim()?.startsWith("check-sync", ignoreCase = true) == true) {
                    listener.onAccountChanged()
                }
                return
            }
            else -> return respond(
                m,
                405,
                "Method Not Allowed",
                extra = listOf(
                    "Allow" to ALLOW,
                ),
            )
        }
    }

    private fun newIncoming(m: SipMessage) {
        // Busy: a fresh To tag is made because no SipCall exists to own this dialog.
        if (call != null) return respond(m, UNAVAILABLE, "Temporarily Unavailable", toTag = SipMessage.newId(10))
        if (m.body.isBlank()) return respond(m, 488, "Not Acceptable Here", toTag = SipMessage.newId(10))

        val c = SipCall(m.callId, outgoing = false, peer = callerOf(m)).apply {
            // The line this call rang on.
            line = m.header("X-TorreRio-Line")?.trim()?.takeUnless(String::isEmpty)
            remoteTag = m.fromTag
            localUri = SipMessage.uriOf(m.header("To")).orEmpty()
            remoteUri = SipMessage.uriOf(m.header("From")).orEmpty()
            remoteTarget = SipMessage.uriOf(m.header("Contact"))
            routeSet = m.all("Record-Route")
            remoteInvite = m
        }
        call = c
        // Ring back at once; the call is only answered through [answer].
        respond(m, 180, "Ringing", toTag = c.localTag, contact = true)
        listener.onIncoming(c, m.body)
    }

    private fun onReInvite(c: SipCall, m: SipMessage) {
        // Only one re-INVITE at a time, and only on a confirmed call; a second one gets 491 while
        // the first waits for answerReOffer.
        if (c.state != State.CONFIRMED || reOffer != null) {
            return respond(m, 491, "Request Pending")
        }
        // The Contact is updated even when the offer is then refused for an empty body.
        m.header("Contact")?.let { c.remoteTarget = SipMessage.uriOf(it) }
        if (m.body.isBlank()) return respond(m, 488, "Not Acceptable Here")
        // Held until the caller answers through [answerReOffer].
        reOffer = m
        listener.onReOffer(c, m.body)
    }

    private fun callerOf(m: SipMessage): String {
        // Prefer a number-like user part from P-Asserted-Identity, then Remote-Party-ID, then From.
        for (value in listOfNotNull(m.header("P-Asserted-Identity"), m.header("Remote-Party-ID"), m.header("From"))) {
            val user = SipMessage.userOf(SipMessage.uriOf(value))
            // At least three digits counts as a phone number; a name-only identity moves on to the
            // next header.
            if (user != null && user.count(Char::isDigit) >= 3) return user
        }
        // No number found: fall back to From's display name, then its user part.
        return SipMessage.displayNameOf(m.header("From"))
            ?: SipMessage.userOf(SipMessage.uriOf(m.header("From"))).orEmpty()
    }

    private fun respond(
        req: SipMessage,
        code: Int,
        reason: String,
        toTag: String? = null,
        contact: Boolean = false,
        body: String = "",
        extra: List<Pair<String, String>> = emptyList(),
    ) = send(response(req, code, reason, toTag, contact, body, extra))

    private fun response(
        req: SipMessage,
        code: Int,
        reason: String,
        toTag: String? = null,
        contact: Boolean = false,
        body: String = "",
        extra: List<Pair<String, String>> = emptyList(),
    ): SipMessage {
        val headers = mutableListOf<Pair<String, String>>()
        req.all("Via").forEach { headers.add("Via" to it) }
        // Echo Record-Route on 101-299 responses to an INVITE so in-dialog requests
        // (BYE, re-INVITE) are routed through every proxy on the path.
        if (req.method == "INVITE" && code in 101..299) {
            req.all("Record-Route").forEach { headers.add("Record-Route" to it) }
        }
        val toHeader = req.header("To").orEmpty()
        // A tag already present is kept, so retransmitted responses stay in the same dialog.
        headers.add("To" to if (toTag != null && SipMessage.tagOf(toHeader) == null) "$toHeader;tag=$toTag" else toHeader)
        headers.add("From" to req.header("From").orEmpty())
        headers.add("Call-ID" to req.callId)
        headers.add("CSeq" to req.header("CSeq").orEmpty())
        if (contact) headers.add("Contact" to "<${contactUri()}>")
        headers.add("User-Agent" to userAgent)
        headers.addAll(extra)
        if (body.isNotEmpty()) headers.add("Content-Type" to "application/sdp")
        return SipMessage("SIP/2.0 $code $reason", headers, body)
    }

    // endregion
    // region Responses and I/O ------------------------------------------------

    private fun receive(text: String) {
        if (text.isBlank()) return
        val m = SipMessage.parse(text) ?: return
        Log.d(TAG, "<<< ${m.startLine}  [${m.header("CSeq")}]")
        if (m.isResponse) {
            when (m.cseqMethod) {
                "INVITE" -> {
                    val c = call
                    // Only responses for the current outgoing call's Call-ID reach the INVITE
                    // handler; others are dropped.
                    if (c != null && c.outgoing && m.callId == c.callId) onInviteResponse(c, m)
                }
                "OPTIONS" -> if (m.callId == keepaliveCallId) keepaliveCallId = null
                "REGISTER" -> if (m.callId == regCallId) onRegisterResponse(m)
            }
        } else {
            onRequest(m)
        }
    }

    internal fun send(m: SipMessage) {
        // With no socket the message is logged and lost; nothing queues it for later.
        val s = socket ?: return Log.w(TAG, "offline, not sent: ${m.startLine}")
        Log.d(TAG, ">>> ${m.startLine}  [${m.header("CSeq")}]")
        s.send(m.serialize())
    }

    internal fun end(c: SipCall, reason: EndReason) {
        // Idempotent: timers, BYE handlers and drops may all try to end the same call, and the
        // listener hears of it once.
        if (c.state == State.TERMINATED) return
        c.state = State.TERMINATED
        c.timers.forEach { it.cancel() }
        c.timers.clear()
        // Compared by identity so an older call ending late cannot clear a newer one.
        if (call === c) call = null
        if (reOffer?.callId == c.callId) reOffer = null
        listener.onEnded(c, reason)
    }

    private fun setReg(state: RegState, detail: String = "") {
        // A repeat of the same state is reported only when it carries a detail, such as each
        // reconnect reason.
        if (state == regState && detail.isEmpty()) return
        regState = state
        listener.onRegistration(state, detail)
    }

    private fun contactUri() = "sip:$contactUser@$viaHost;transport=ws"

    // endregion

    companion object {
        private const val TAG = "TorreRioSip"
        private const val EXPIRES = 600
        private const val ALLOW = "INVITE,ACK,CANCEL,BYE,OPTIONS,INFO,NOTIFY,UPDATE"

        /**
         * The value [EndReason.detail] takes when another device took the call and the server
         * cancelled it here.
         */
        const val ELSEWHERE = "elsewhere"

        /** SIP 480 Temporarily Unavailable. */
        const val UNAVAILABLE = 480

        /**
         * Did another device answer the call this CANCEL ends? True for the literal
         * "completed elsewhere" and for `SIP;cause=200`.
         */
        fun answeredElsewhere(reason: String): Boolean =
            reason.contains("completed elsewhere", ignoreCase = true) ||
                Regex("""\bSIP\s*;\s*cause\s*=\s*200\b""", RegexOption.IGNORE_CASE).containsMatchIn(reason)

        /** The User-Agent we present. */
        val USER_AGENT = "TorreRio Desktop (${System.getProperty("os.name", "?")})"
    }
}
