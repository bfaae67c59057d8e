/*
 * Tests the SIP user agent against an in-memory transport: message parsing and writing, the digest
 * answer, registration refresh and keepalive timing, reconnect backoff, and how a call's end is
 * mapped to a message key. SipUserAgent runs on a StandardTestDispatcher over a
 * TestCoroutineScheduler, so nothing it schedules runs until runCurrent or advanceTimeBy is
 * called. Net records every message the agent sends and keeps the latest event sink, so the test
 * can answer as the server through answer(). after() moves virtual time forward in steps of at
 * most one second and can pong each keepalive as it appears.
 */
package net.torrerio.desktop.calling

import com.russhwolf.settings.PropertiesSettings
import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.SettingsTokenStore
import com.torrerio.shared.repository.SipRepository
import java.util.Properties
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the live calls rest on: reading SIP, the digest answer, registration timing, and how a call's end is told. */
class SipRulesTest {

    /** A socket that keeps what the agent sends; [events] is how the "server" talks back. */
    private class Net : SipTransport {
        /**
         * Each sent text is parsed back, and a send that does not parse fails the test through the
         * `!!`.
         */
        val sent = mutableListOf<SipMessage>()
        /**
         * This is replaced on every open, so it always talks to the newest connection.
         */
        lateinit var events: SipTransport.Events
        /**
         * This counts connection attempts, which is how the reconnect tests see whether and when
         * the agent reopened.
         */
        var opens = 0
        override fun open(url: String, events: SipTransport.Events): SipSocket {
            opens++
            this.events = events
            return object : SipSocket {
                override fun send(text: String): Boolean { sent += SipMessage.parse(text)!!; return true }
                override fun close() {}
                override fun cancel() {}
            }
        }
    }

    private class Heard : SipUserAgent.Listener {
        /**
         * Only registration states and incoming calls are recorded. The other callbacks are left
         * empty because these tests do not look at them.
         */
        val reg = mutableListOf<Pair<RegState, String>>()
        val incoming = mutableListOf<SipCall>()
        override fun onRegistration(state: RegState, detail: String) { reg += state to detail }
        override fun onIncoming(call: SipCall, offer: String) { incoming += call }
        override fun onProgress(call: SipCall, sdp: String?) {}
        override fun onConfirmed(call: SipCall, sdp: String?) {}
        override fun onEnded(call: SipCall, reason: EndReason) {}
        override fun onReOffer(call: SipCall, offer: String) {}
        override fun onAccountChanged() {}
    }

    /**
     * Virtual time: refresh, keepalive and reconnect timers fire only when the test advances this
     * scheduler, so their timing can be checked to the tenth of a second.
     */
    private val time = TestCoroutineScheduler()
    private val net = Net()
    private val heard = Heard()
    private val ua = SipUserAgent(net, heard, StandardTestDispatcher(time))
    /**
     * The digest test depends on these values: account "alice", password "s3cret" and domain
     * "torrerio.test" make up HA1.
     */
    private val cfg = SipConfig("alice", "s3cret", "ws://127.0.0.1:1/sip", "torrerio.test")

    /**
     * Only requests are kept, not any REGISTER responses the agent might write.
     */
    private fun registers() = net.sent.filter { it.method == "REGISTER" && !it.isResponse }

    private fun online() {
        // start() opens the socket on the next runCurrent. onOpen then stands for the connection
        // coming up, and the second runCurrent lets the agent send its first REGISTER.
        ua.start(cfg)
        time.runCurrent()
        net.events.onOpen()
        time.runCurrent()
    }

    /** The server's answer to [req]. */
    private fun answer(req: SipMessage, code: Int, reason: String, vararg extra: Pair<String, String>) {
        // The transaction headers are copied from the request so the agent can match the response
        // to it; each of them must be present, or `!!` throws. Any extra headers are appended
        // after them, and the same name may appear more than once.
        val headers = listOf("Via", "To", "From", "Call-ID", "CSeq").map { it to req.header(it)!! } + extra
        net.events.onMessage(SipMessage("SIP/2.0 $code $reason", headers).serialize())
        time.runCurrent()
    }

    /**
     * This remembers which OPTIONS pings were already answered, so each ping gets exactly one 200.
     */
    private val ponged = mutableSetOf<SipMessage>()

    /** Lets [seconds] pass; with [pong] the server answers each keepalive as it comes. */
    private fun after(seconds: Double, pong: Boolean = true) {
        // Time moves in steps of at most one second, and new pings are answered after each step.
        // For example, 2.5 s runs as steps of 1000, 1000 and 500 ms, so a ping is answered within
        // a second of being sent.
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 1000L)
            time.advanceTimeBy(step)
            time.runCurrent()
            left -= step
            if (pong) net.sent.filter { it.method == "OPTIONS" && !it.isResponse && ponged.add(it) }.forEach { answer(it, 200, "OK") }
        }
    }

    @Test fun readsAndWritesSipMessages() {
        // The compact header forms v, f, t and i stand for Via, From, To and Call-ID. A line that
        // starts with whitespace continues the header above it. The Content-Length of 999 does not
        // match the body.
        val raw = "INVITE sip:+14155550102@torrerio.test SIP/2.0\r\n" +
            "v: SIP/2.0/WSS a.invalid;branch=z9hG4bK1\r\n" +
            "f: \"Front desk\" <sip:alice@torrerio.test>;tag=abc\r\n" +
            "t: <sip:+14155550102@torrerio.test>\r\n" +
            "i: call-1\r\n" +
            "CSeq: 7 INVITE\r\n" +
            "Subject: a long\r\n  folded line\r\n" +
            "Content-Length: 999\r\n\r\n" +
            "v=0\r\né\r\n"
        val m = SipMessage.parse(raw)!!
        assertEquals(listOf("INVITE", "call-1", "7", "INVITE"), listOf(m.method, m.callId, m.cseq.toString(), m.cseqMethod))
        assertEquals("abc" to null, m.fromTag to m.toTag)
        // A folded header is joined with a single space, and header lookup ignores case.
        assertEquals("a long folded line", m.header("subject"))
        assertEquals("Front desk", SipMessage.displayNameOf(m.header("From")))
        assertEquals("+14155550102", SipMessage.userOf(SipMessage.uriOf(m.header("To"))))
        // The received length is dropped; the written one counts the body's UTF-8 bytes.
        assertNull(m.header("Content-Length"))
        assertEquals("v=0\r\né\r\n", m.body)
        // The body is "v=0\r\n" (5 bytes), "é" (2 bytes in UTF-8) and "\r\n" (2 bytes), which
        // makes a Content-Length of 9.
        assertTrue(m.serialize().contains("Content-Length: 9\r\n\r\nv=0"))
        assertEquals(m.headers, SipMessage.parse(m.serialize())!!.headers.filterNot { it.first == "Content-Length" })

        val r = SipMessage.parse("SIP/2.0 486 Busy Here\r\nCSeq: 2 INVITE\r\n")!!
        // In a response, method is taken from the CSeq line, and a message without a body gets "".
        assertEquals(Triple(486, "Busy Here", "INVITE"), Triple(r.status, r.reason, r.method))
        assertEquals("", r.body)
        // With only blank lines before the body there is no start line, so parse returns null.
        assertNull(SipMessage.parse("\r\n\r\nv=0"))
        // The scheme word is not a key, values may be quoted or bare, and a comma inside quotes
        // stays part of the value.
        assertEquals(
            mapOf("realm" to "torrerio.test", "nonce" to "n1", "qop" to "auth,auth-int", "algorithm" to "MD5"),
            SipMessage.params("Digest realm=\"torrerio.test\", nonce=n1, qop=\"auth,auth-int\", algorithm=MD5"),
        )
    }

    @Test fun incomingInviteTakesTheNumberAndTheLine() {
        online()
        answer(registers().last(), 200, "OK")
        // From names the account itself. The caller comes from P-Asserted-Identity and the line
        // from X-TorreRio-Line.
        val invite = "INVITE sip:x@y.invalid SIP/2.0\r\nVia: SIP/2.0/WSS s.invalid;branch=z9hG4bK9\r\n" +
            "From: \"Shop\" <sip:alice@torrerio.test>;tag=t1\r\nTo: <sip:+14155550103@torrerio.test>\r\n" +
            "P-Asserted-Identity: <sip:+14155550101@torrerio.test>\r\nX-TorreRio-Line: +14155550103\r\n" +
            "Call-ID: c9\r\nCSeq: 1 INVITE\r\nContact: <sip:a@b.invalid>\r\n\r\nv=0\r\n"
        net.events.onMessage(invite)
        time.runCurrent()
        val call = heard.incoming.single()
        assertEquals(Triple("c9", "+14155550101", "+14155550103"), Triple(call.callId, call.peer, call.line))
        val ringing = net.sent.last()
        assertEquals(180, ringing.status)
        // The 180 carries a To tag and a Contact, so later requests in the dialog can reach this
        // agent.
        assertTrue(ringing.toTag != null && ringing.header("Contact") != null)
        // A second call while this one rings is turned away.
        net.events.onMessage(invite.replace("c9", "c10"))
        time.runCurrent()
        // Only one call may ring at a time: a second INVITE gets 480 on its own Call-ID.
        assertEquals(480 to "c10", net.sent.last().status to net.sent.last().callId)
    }

    @Test fun digestAnswerAndItsFailures() {
        online()
        val first = registers().single()
        assertNull(first.header("Authorization"))
        answer(first, 401, "Unauthorized", "WWW-Authenticate" to
            "Digest realm=\"torrerio.test\", nonce=\"n1\", qop=\"auth,auth-int\", algorithm=MD5, opaque=\"op\"")
        val second = registers().last()
        // The answer to the challenge reuses the Call-ID and moves CSeq up to 2.
        assertEquals(first.callId to 2, second.callId to second.cseq)
        val p = SipMessage.params(second.header("Authorization")!!)
        val ha1 = SipMessage.md5("alice:torrerio.test:s3cret")
        val ha2 = SipMessage.md5("REGISTER:sip:torrerio.test")
        // From the offered "auth,auth-int" the agent picks "auth". The digest uri is the registrar
        // domain, the nonce count starts at 00000001, and opaque is echoed back.
        assertEquals(listOf("alice", "sip:torrerio.test", "auth", "00000001", "op"), listOf(p["username"], p["uri"], p["qop"], p["nc"], p["opaque"]))
        // This is the qop form of the digest response: MD5 over HA1, nonce, nc, cnonce, qop and
        // HA2.
        assertEquals(SipMessage.md5("$ha1:n1:00000001:${p["cnonce"]}:auth:$ha2"), p["response"])

        // A second challenge means the password was refused: no loop, FAILED "auth".
        answer(second, 401, "Unauthorized", "WWW-Authenticate" to "Digest realm=\"torrerio.test\", nonce=\"n2\"")
        // The agent does not answer a second challenge, so a refused password cannot loop: there
        // are still exactly two REGISTERs.
        assertEquals(RegState.FAILED to "auth", heard.reg.last())
        assertEquals(2, registers().size)

        // A minute later it tries again from the start; a challenge without qop gets the plain form.
        after(60.0)
        // The retry after 60 s starts a new exchange, so it sends no credentials.
        val retry = registers().last()
        assertEquals(3 to null, registers().size to retry.header("Authorization"))
        answer(retry, 401, "Unauthorized", "WWW-Authenticate" to "Digest realm=\"other\", nonce=\"n3\"")
        val plain = SipMessage.params(registers().last().header("Authorization")!!)
        assertNull(plain["qop"])
        // Without qop, the response is just MD5 over HA1, nonce and HA2. HA1 here uses the new
        // realm "other".
        assertEquals(SipMessage.md5("${SipMessage.md5("alice:other:s3cret")}:n3:$ha2"), plain["response"])
        answer(registers().last(), 403, "Forbidden")
        // Any other failure code is reported as its code followed by its reason.
        assertEquals(RegState.FAILED to "403 Forbidden", heard.reg.last())
    }

    @Test fun registrationRefreshAndKeepalive() {
        online()
        val first = registers().single()
        val contact = SipMessage.uriOf(first.header("Contact"))
        // The expires on our own Contact wins over the Expires header; refresh at 80 %.
        answer(first, 200, "OK", "Contact" to "<sip:other@x.invalid>;expires=5", "Contact" to "<$contact>;expires=100", "Expires" to "3600")
        // Of the two Contacts, the one whose URI is this agent's own sets expires to 100 s. That
        // beats both the other Contact's 5 and the Expires header's 3600, so the refresh is due at
        // 80 s.
        assertEquals(RegState.REGISTERED, heard.reg.last().first)
        after(79.9)
        assertEquals(1, registers().size)
        after(0.1)
        val refresh = registers().last()
        // Refreshes start without credentials on the same Call-ID.
        assertEquals(Triple(first.callId, 2, null), Triple(refresh.callId, refresh.cseq, refresh.header("Authorization")))
        // Without a Contact expires, the Expires header applies: 30 s, so the next refresh comes
        // at 24 s.
        answer(refresh, 200, "OK", "Expires" to "30")
        after(24.0)
        assertEquals(3, registers().size)

        // The OPTIONS pings came every 20 s and were answered; one left unanswered a whole
        // interval drops the connection, which then reconnects.
        answer(registers().last(), 200, "OK")
        val pings = net.sent.count { it.method == "OPTIONS" }
        // 80 s plus 24 s of virtual time have passed, and pings go out every 20 s: at 20, 40, 60,
        // 80 and 100 s, which is five.
        assertEquals(5, pings)
        after(40.0, pong = false)
        // The ping at 120 s goes unanswered. By the time the next one is due, the link is dropped
        // instead of pinging again, so exactly one more OPTIONS is sent and a second open follows.
        assertEquals(pings + 1, net.sent.count { it.method == "OPTIONS" })
        assertEquals(RegState.CONNECTING to "It stopped answering.", heard.reg.last())
        assertEquals(2, net.opens)
    }

    @Test fun reconnectDecisions() {
        online()
        answer(registers().single(), 200, "OK")
        // A drop reconnects after 1, 2, 4 s while nothing opens; an open resets the wait.
        net.events.onClosed("gone")
        // A drop reports CONNECTING with the reason given by the transport.
        time.runCurrent()
        assertEquals(RegState.CONNECTING to "gone", heard.reg.last())
        // While no connection opens, the wait doubles each time: 1, 2 and 4 s. Just before each
        // wait ends the open count is unchanged, and right after, it has gone up by one.
        for ((wait, opens) in listOf(1.0 to 2, 2.0 to 3, 4.0 to 4)) {
            after(wait - 0.1)
            assertEquals(opens - 1, net.opens)
            after(0.1)
            assertEquals(opens, net.opens)
            net.events.onClosed("still gone")
            time.runCurrent()
        }
        // The fourth wait is 8 s and gives the fifth open. The onOpen that follows resets the
        // wait, so the next drop reopens after 1 s, for six opens in all.
        after(8.0)
        net.events.onOpen()
        time.runCurrent()
        net.events.onClosed("again")
        time.runCurrent()
        after(1.0)
        assertEquals(6, net.opens)

        // A fresh config reconnects only when the account or the address changed.
        net.events.onOpen()
        time.runCurrent()
        answer(registers().last(), 200, "OK")
        // A change to the group note and the lines alone keeps the connection.
        ua.start(cfg.copy(groupNote = "note", lines = emptyList()))
        time.runCurrent()
        assertEquals(6, net.opens)
        // A new password is a changed account, so it reconnects.
        ua.start(cfg.copy(password = "new"))
        time.runCurrent()
        assertEquals(7, net.opens)

        // Going offline un-registers (expires 0) before it closes.
        net.events.onOpen()
        time.runCurrent()
        answer(registers().last(), 200, "OK")
        // stop() sends a REGISTER with Expires 0 before closing. After that, the state settles on
        // OFF and no reconnect happens in the following 60 s.
        ua.stop()
        time.runCurrent()
        assertEquals("0", registers().last().header("Expires"))
        after(1.0)
        assertEquals(RegState.OFF, heard.reg.last().first)
        after(60.0)
        assertEquals(7, net.opens)
    }

    @Test fun howACallsEndIsTold() {
        // endKey needs a CallEngine, which is built over a repository with empty settings and a
        // caller that returns "".
        val engine = CallEngine(SipRepository(TorreRioApi(SettingsTokenStore(PropertiesSettings(Properties())))), caller = { "" })
        val out = SipCall("c1", outgoing = true, peer = "+14155550102")
        fun key(code: Int, detail: String = "", call: SipCall = out) = engine.endKey(call, EndReason(code, true, detail))
        // Code 0 with detail "network" gives the network key even for an incoming call. On an
        // outgoing call, code 0 with no detail and 487 give no key at all.
        assertEquals("call_end_network", key(0, "network", SipCall("c2", outgoing = false, peer = "x")))
        assertEquals(listOf(null, null), listOf(key(0), key(487)))
        // A 403 is told apart by its detail text: minutes exhausted, daily limit, or otherwise
        // refused.
        assertEquals("call_end_minutes", key(403, "Minutes exhausted"))
        assertEquals("call_end_daily", key(403, "daily limit"))
        // The code to key mapping: 486 and 600 are busy, 480 and 408 are no answer, 403 and 603
        // are refused, 404 is not found, 503 is unavailable, and 488 falls through to failed.
        assertEquals(
            listOf("call_end_refused", "call_end_busy", "call_end_busy", "call_end_noanswer", "call_end_noanswer",
                "call_end_notfound", "call_end_refused", "call_end_unavailable", "call_end_failed"),
            listOf(403, 486, 600, 480, 408, 404, 603, 503, 488).map { key(it) },
        )
        // A busy code on an incoming call gives no message.
        assertNull(key(486, call = SipCall("c3", outgoing = false, peer = "x")))

        // Missed: an incoming call the far side gave up on while it rang, unless it was taken elsewhere.
        assertTrue(missedCall(false, Phone.Phase.INCOMING, EndReason(487, true)))
        // Missed means incoming, still in INCOMING, and ended by the far side with 487 without the
        // elsewhere detail. The other cases fail one of these conditions.
        assertFalse(missedCall(false, Phone.Phase.INCOMING, EndReason(487, true, SipUserAgent.ELSEWHERE)))
        assertFalse(missedCall(false, Phone.Phase.INCOMING, EndReason(486, false)))
        assertFalse(missedCall(true, Phone.Phase.RINGING_OUT, EndReason(487, true)))
        // Spaces around ";" and "=" are accepted, and so is a SIP part that comes after Q.850 in
        // the same header. Cause 2000 is not taken as 200.
        assertTrue(SipUserAgent.answeredElsewhere("SIP ; cause = 200 ; text=\"x\""))
        assertTrue(SipUserAgent.answeredElsewhere("Q.850;cause=16, SIP;text=\"Call completed elsewhere\""))
        assertFalse(SipUserAgent.answeredElsewhere("SIP;cause=2000"))

        // Taken elsewhere clears the ringing call without a recap; otherwise it ends as missed.
        val ringing = Phone.Ui("c4", "+14155550101", outgoing = false, phase = Phone.Phase.INCOMING)
        // The ringing state is set directly on _ui, so onEnded can be checked without any
        // signalling.
        engine._ui.value = ringing
        engine.onEnded(SipCall("c4", false, "+14155550101"), EndReason(487, true, SipUserAgent.ELSEWHERE))
        assertNull(engine.ui.value)
        engine._ui.value = ringing
        engine.onEnded(SipCall("c4", false, "+14155550101"), EndReason(487, true))
        assertEquals(Triple(Phone.Phase.ENDED, true, "call_end_missed"), engine.ui.value!!.let { Triple(it.phase, it.missed, it.endKey) })
    }
}
