// Stand-in for the gateway's SIP service (the `wssUrl` of sip-config): a registrar with MD5 digest
// over WebSocket (subprotocol `sip`, one message per frame), OPTIONS answered here, and a relay of
// INVITE/100/180/200/ACK/BYE/CANCEL/487 between registered clients by Call-ID with SDP untouched.
// Calls are written to both call logs through the Gateway. Development and tests only; see the
// README's section "Live mode against the local stand-in (stubs/)".
package net.torrerio.stubs

import kotlinx.coroutines.channels.Channel
import net.torrerio.desktop.calling.SipMessage
import java.time.Instant

class SipService(private val gw: Gateway) {

    /** One client WebSocket; [out] feeds its writer. [user] is the SIP user once registered. */
    class Conn(val name: String) {
        val out = Channel<String>(Channel.UNLIMITED)
        var user: String? = null
    }

    private class Binding(val conn: Conn, val instance: String, val contact: String)

    private class Leg(val conn: Conn) {
        var final = 0
    }

    private class Relay(
        val caller: Conn,
        val callerAccount: Gateway.Account,
        val callerNumber: String,
        val callee: Gateway.Account,
        val calleeNumber: String,
        val invite: SipMessage,
        val legs: List<Leg>,
    ) {
        val startedAt: Instant = Instant.now()
        var answered: Leg? = null
        var answeredAt: Instant? = null
        var cancelled = false
        var done = false
    }

    private val lock = Any()
    private val bindings = mutableMapOf<String, MutableList<Binding>>()
    private val nonces = mutableSetOf<String>()
    private val relays = mutableMapOf<String, Relay>()

    fun receive(conn: Conn, text: String) = synchronized(lock) {
        if (text.isBlank()) return@synchronized
        val m = SipMessage.parse(text) ?: return@synchronized
        if (m.isResponse) return@synchronized answered(conn, m, text)
        val relay = relays[m.callId]
        when {
            m.method == "REGISTER" -> register(conn, m)
            m.method == "INVITE" && relay == null -> invite(conn, m)
            // A retransmitted first INVITE: say again that it is being tried.
            m.method == "INVITE" && m.toTag == null -> if (conn === relay!!.caller) reply(conn, m, 100, "Trying")
            m.method == "CANCEL" -> cancel(conn, m, relay)
            // Only the ACK of a 2xx goes on; the ACK of a failure ends here with its answer.
            m.method == "ACK" -> if (relay != null && conn === relay.caller) relay.answered?.conn?.out?.trySend(text)
            relay != null -> inDialog(conn, m, text, relay)
            m.method == "OPTIONS" -> reply(conn, m, 200, "OK", listOf("Allow" to ALLOW, "Accept" to "application/sdp"))
            else -> reply(conn, m, 481, "Call/Transaction Does Not Exist")
        }
    }

    /** The socket went away: its bindings go, and its calls end for the other side. */
    fun closed(conn: Conn) = synchronized(lock) {
        bindings.values.forEach { list -> list.removeAll { it.conn === conn } }
        conn.out.close()
        for ((callId, r) in relays.filterValues { !it.done }) {
            val leg = r.legs.firstOrNull { it.conn === conn }
            when {
                conn === r.caller && r.answered == null -> { cancelLegs(callId, r, null); end(r) }
                conn === r.caller -> { bye(r.answered!!.conn, callId); end(r) }
                leg != null && leg === r.answered -> { bye(r.caller, callId); end(r) }
                leg != null && leg.final == 0 -> {
                    leg.final = 480
                    if (r.legs.all { it.final != 0 }) { send(r.caller, response(r.invite, 480, "Temporarily Unavailable")); end(r) }
                }
            }
        }
        Gateway.log("sip: ${conn.name} closed")
    }

    // ---- registration ----

    private fun register(conn: Conn, m: SipMessage) {
        val auth = m.header("Authorization")
        if (auth == null) return challenge(conn, m)
        val p = SipMessage.params(auth.substringAfter("Digest", auth))
        val account = gw.accountBySip(p["username"])
        // A nonce answers one challenge only.
        if (!nonces.remove(p["nonce"])) return challenge(conn, m)
        val ha1 = SipMessage.md5("${p["username"]}:${p["realm"]}:${account?.seed?.sipPassword}")
        val ha2 = SipMessage.md5("REGISTER:${p["uri"]}")
        val want = if (p["qop"] != null) SipMessage.md5("$ha1:${p["nonce"]}:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2")
            else SipMessage.md5("$ha1:${p["nonce"]}:$ha2")
        if (account == null || p["response"] != want) {
            Gateway.log("sip: REGISTER ${p["username"]} refused (wrong credentials)")
            return reply(conn, m, 403, "Forbidden")
        }
        val user = account.seed.sipUser
        val contact = m.header("Contact").orEmpty()
        val uri = SipMessage.uriOf(contact).orEmpty()
        val instance = Regex("\\+sip\\.instance=\"<([^>]+)>\"").find(contact)?.groupValues?.get(1) ?: uri
        val asked = Regex(";\\s*expires=(\\d+)").find(contact.substringAfter('>'))?.groupValues?.get(1)?.toIntOrNull()
            ?: m.header("Expires")?.trim()?.toIntOrNull() ?: EXPIRES
        val list = bindings.getOrPut(user) { mutableListOf() }
        list.removeAll { it.instance == instance }
        if (asked == 0) {
            Gateway.log("sip: $user un-registered (${conn.name})")
            return reply(conn, m, 200, "OK", listOf("Expires" to "0"))
        }
        // Bindings have no timer. One stays until its socket closes or the same instance registers
        // again, whatever was granted, whereas a SIP registrar drops a binding once its expiry
        // passes.
        val granted = asked.coerceAtMost(EXPIRES)
        list += Binding(conn, instance, uri)
        conn.user = user
        Gateway.log("sip: $user registered for $granted s (${conn.name})")
        reply(conn, m, 200, "OK", listOf("Contact" to "<$uri>;expires=$granted", "Expires" to "$granted"))
    }

    private fun challenge(conn: Conn, m: SipMessage) {
        val nonce = SipMessage.newId(24)
        nonces += nonce
        reply(conn, m, 401, "Unauthorized", listOf(
            "WWW-Authenticate" to "Digest realm=\"${gw.domain}\", nonce=\"$nonce\", qop=\"auth\", algorithm=MD5",
        ))
    }

    // ---- calls ----

    private fun invite(conn: Conn, m: SipMessage) {
        val caller = gw.accountBySip(conn.user) ?: return reply(conn, m, 403, "Not Registered")
        reply(conn, m, 100, "Trying")
        val dialled = SipMessage.userOf(m.startLine.split(' ').getOrNull(1)).orEmpty()
        val (callee, line) = gw.numberOwner(dialled) ?: run {
            Gateway.log("sip: ${caller.seed.sipUser} called $dialled: not found")
            return reply(conn, m, 404, "Not Found")
        }
        val from = gw.callerNumber(caller, m.header("X-TorreRio-CallerID"))
        val targets = bindings[callee.seed.sipUser].orEmpty().filter { it.conn !== conn }
        val legs = targets.map { Leg(it.conn) }
        val r = Relay(conn, caller, from, callee, line.e164, m, legs)
        relays[m.callId] = r
        Gateway.log("sip: INVITE ${caller.seed.sipUser} $from → ${callee.seed.sipUser} ${line.e164} (${legs.size} device(s))")
        if (legs.isEmpty()) {
            send(conn, response(m, 480, "Temporarily Unavailable"))
            return end(r)
        }
        val domain = gw.domain
        targets.forEach { b ->
            // The callee sees the caller's number and the line that rang; everything else, the
            // SDP included, goes through as the caller sent it.
            val headers = m.headers.filterNot { (n, _) ->
                n.equals("X-TorreRio-CallerID", true) || n.equals("P-Asserted-Identity", true)
            }.map { (n, v) ->
                when {
                    n.equals("From", true) -> n to "<sip:$from@$domain>;tag=${m.fromTag}"
                    n.equals("To", true) -> n to "<sip:${line.e164}@$domain>"
                    else -> n to v
                }
            } + listOf("P-Asserted-Identity" to "<sip:$from@$domain>", "X-TorreRio-Line" to line.e164)
            send(b.conn, SipMessage("INVITE ${b.contact} SIP/2.0", headers, m.body))
        }
    }

    private fun cancel(conn: Conn, m: SipMessage, r: Relay?) {
        if (r == null || conn !== r.caller) return reply(conn, m, 481, "Call/Transaction Does Not Exist")
        reply(conn, m, 200, "OK")
        if (r.answered != null || r.cancelled) return
        r.cancelled = true
        cancelLegs(m.callId, r, null)
    }

    /** CANCELs the legs still ringing; with [reason] the other devices learn the call was taken. */
    private fun cancelLegs(callId: String, r: Relay, reason: String?) {
        r.legs.filter { it.final == 0 && it !== r.answered }.forEach { leg ->
            val inv = r.invite
            val headers = listOfNotNull(
                "Via" to (inv.header("Via") ?: ""),
                "To" to "<sip:${r.calleeNumber}@${gw.domain}>",
                "From" to "<sip:${r.callerNumber}@${gw.domain}>;tag=${inv.fromTag}",
                "Call-ID" to callId,
                "CSeq" to "${inv.cseq} CANCEL",
                reason?.let { "Reason" to it },
            )
            send(leg.conn, SipMessage("CANCEL sip:${r.calleeNumber}@${gw.domain} SIP/2.0", headers))
        }
    }

    /** Requests inside a call go to the other side; a BYE ends the call. */
    private fun inDialog(conn: Conn, m: SipMessage, text: String, r: Relay) {
        val other = when {
            conn === r.caller -> r.answered?.conn
            conn === r.answered?.conn -> r.caller
            else -> null
        } ?: return reply(conn, m, 481, "Call/Transaction Does Not Exist")
        other.out.trySend(text)
        if (m.method == "BYE") end(r)
    }

    /** A client's answer to something relayed to it. */
    private fun answered(conn: Conn, m: SipMessage, text: String) {
        val r = relays[m.callId] ?: return
        if (conn === r.caller) {
            // The caller answering something the callee sent (its BYE, say).
            r.answered?.conn?.out?.trySend(text)
            return
        }
        val leg = r.legs.firstOrNull { it.conn === conn } ?: return
        if (m.cseqMethod != "INVITE") {
            // Answers to CANCELs we sent stay here; the rest goes back to the caller.
            if (m.cseqMethod != "CANCEL" && leg === r.answered) r.caller.out.trySend(text)
            return
        }
        val code = m.status
        when {
            code < 200 -> if (r.answered == null && !r.cancelled) r.caller.out.trySend(text)
            code < 300 -> {
                if (r.answered == null) {
                    r.answered = leg
                    r.answeredAt = Instant.now()
                    cancelLegs(m.callId, r, "SIP;cause=200;text=\"Call completed elsewhere\"")
                }
                // Retransmitted 200s too, so the caller ACKs each one.
                if (r.answered === leg) r.caller.out.trySend(text)
            }
            else -> {
                leg.final = code
                if (r.answered == null && r.legs.all { it.final != 0 }) {
                    r.caller.out.trySend(text)
                    end(r)
                }
            }
        }
    }

    /** Records the call once, answered or not. */
    private fun end(r: Relay) {
        if (r.done) return
        r.done = true
        val talked = r.answeredAt?.let { ((Instant.now().toEpochMilli() - it.toEpochMilli()) / 1000).toInt() }
        gw.recordCall(r.callerAccount, r.callerNumber, r.callee, r.calleeNumber, r.startedAt, talked)
    }

    private fun bye(to: Conn, callId: String) {
        send(to, SipMessage("BYE sip:${gw.domain} SIP/2.0", listOf(
            "Via" to "SIP/2.0/WSS stand-in.invalid;branch=${SipMessage.newBranch()}",
            "From" to "<sip:${gw.domain}>;tag=${SipMessage.newId(10)}",
            "To" to "<sip:${gw.domain}>",
            "Call-ID" to callId,
            "CSeq" to "1 BYE",
        )))
    }

    // ---- messages ----

    private fun response(req: SipMessage, code: Int, reason: String, extra: List<Pair<String, String>> = emptyList()): SipMessage {
        val to = req.header("To").orEmpty()
        val headers = req.all("Via").map { "Via" to it } + listOf(
            // A final answer to an INVITE opens (and closes) a dialog of its own, so it gets a tag.
            "To" to if (code > 100 && SipMessage.tagOf(to) == null) "$to;tag=${SipMessage.newId(10)}" else to,
            "From" to req.header("From").orEmpty(),
            "Call-ID" to req.callId,
            "CSeq" to req.header("CSeq").orEmpty(),
            "Server" to "TorreRio stand-in",
        ) + extra
        return SipMessage("SIP/2.0 $code $reason", headers)
    }

    private fun reply(conn: Conn, req: SipMessage, code: Int, reason: String, extra: List<Pair<String, String>> = emptyList()) =
        send(conn, response(req, code, reason, extra))

    private fun send(conn: Conn, m: SipMessage) {
        conn.out.trySend(m.serialize())
    }

    private companion object {
        const val EXPIRES = 600
        const val ALLOW = "INVITE,ACK,CANCEL,BYE,OPTIONS"
    }
}
