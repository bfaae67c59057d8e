// Stand-in for the TorreRio gateway's JSON API (Env.PRODUCTION_API, the paths under /api/app/ that
// TorreRioApi and LiveBackend call): sign-in with a password check and session tokens, lines and
// groups, numbers, texts between the seeded accounts, contacts, calls with voicemail audio, usage,
// the latest release and sip-config. State lives in memory, seeded from stubs/seed.json.
// Development and tests only; never shipped with the app.
package net.torrerio.stubs

import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.LeaseStatus
import com.torrerio.shared.model.LineState
import com.torrerio.shared.model.LineUsage
import com.torrerio.shared.model.MemberState
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.NumberOrigin
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.model.Usage
import com.torrerio.shared.network.ApiJson
import com.torrerio.shared.network.ContactRequest
import com.torrerio.shared.network.CountResponse
import com.torrerio.shared.network.DeleteConversationRequest
import com.torrerio.shared.network.DeleteMessagesRequest
import com.torrerio.shared.network.GroupDefaultRequest
import com.torrerio.shared.network.GroupDto
import com.torrerio.shared.network.LastLineResponse
import com.torrerio.shared.network.LatestReleaseResponse
import com.torrerio.shared.network.LineDto
import com.torrerio.shared.network.LinesResponse
import com.torrerio.shared.network.LoginRequest
import com.torrerio.shared.network.LoginResponse
import com.torrerio.shared.network.MarkReadRequest
import com.torrerio.shared.network.MessagesResponse
import com.torrerio.shared.network.ReleaseDto
import com.torrerio.shared.network.SendSmsRequest
import com.torrerio.shared.network.UserDto
import com.torrerio.shared.repository.TextsPeek
import kotlinx.serialization.serializer
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.sin
import net.torrerio.desktop.ui.numberKey

class Gateway(seed: Seed) {
    val domain = seed.domain
    private val release = seed.release
    private val json = ApiJson
    private val random = SecureRandom()
    private var nextId = 1
    private val sessions = mutableMapOf<String, Session>()
    /** Tokens the gateway ended, with the code their next call is refused with. */
    private val ended = mutableMapOf<String, String>()

    /** An HTTP answer: JSON [text], or [bytes] of [type]. */
    class Reply(val status: Int, val text: String = "{}", val bytes: ByteArray? = null, val type: String = "application/json")

    class Account(val userId: String, val seed: SeedAccount) {
        val contacts = mutableListOf<Contact>()
        val texts = mutableListOf<Message>()
        val statuses = mutableMapOf<String, String>()
        val calls = mutableListOf<CallLogEntry>()
        /** Default member per group id. */
        val defaults = mutableMapOf<Long, Long>()
        /** This period's minutes and texts per number. */
        val minutes = mutableMapOf<String, Int>()
        val textCount = mutableMapOf<String, Int>()
        val numbers get() = seed.lines + seed.groups.flatMap { it.members }
    }

    /** A signed-in device; [line] or [group] is what it chose (none yet while the line menu is open). */
    class Session(val token: String, val account: Account, val device: String) {
        var line: Long? = null
        var group: Long? = null
    }

    val accounts: List<Account> = seed.accounts.mapIndexed { i, a -> Account("u${i + 1}", a) }

    init {
        val start = Instant.now()
        fun ago(min: Long) = stamp(start.minusSeconds(min * 60))
        for (a in accounts) {
            val s = a.seed
            s.groups.forEach { g -> a.defaults[g.gid] = (g.members.firstOrNull { it.isDefault } ?: g.members.first()).oid }
            a.numbers.forEach { a.minutes[it.e164] = it.minutesUsed; a.textCount[it.e164] = it.textsUsed }
            s.contacts.forEach { a.contacts += Contact(id("c"), it.name, it.number, it.favorite) }
            s.texts.sortedByDescending { it.minutesAgo }.forEach { t ->
                val out = t.direction == Direction.OUTBOUND
                val m = Message(
                    id("m"), oidOf(a, t.line)?.toString(), t.direction,
                    if (out) t.line else t.peer, if (out) t.peer else t.line, t.body, ago(t.minutesAgo), out || t.read,
                )
                a.texts += m
                if (out) a.statuses[m.id] = "delivered"
            }
            s.calls.sortedBy { it.minutesAgo }.forEach { c ->
                a.calls += CallLogEntry(
                    id("k"), c.direction, c.peer, c.status, c.durationSec, ago(c.minutesAgo),
                    if (c.voicemailSec > 0) id("v") else null, c.voicemailSec, c.voicemailRead, c.line,
                )
            }
        }
    }

    // ---- requests ----

    /**
     * One request to `/api/app/<path>`. [bearer] is the Authorization token; [base] is this
     * server's own `http://host:port`, used for the WebSocket address and download links.
     */
    @Synchronized
    fun handle(method: String, path: List<String>, query: (String) -> String?, bearer: String?, body: String, base: String): Reply = try {
        route(method, path, query, bearer, body, base)
    } catch (e: IllegalArgumentException) {
        // A body that does not read as the request (SerializationException is one of these).
        fail(400, "bad_request", e.message)
    }

    private fun route(method: String, path: List<String>, query: (String) -> String?, bearer: String?, body: String, base: String): Reply {
        val route = "$method ${path.joinToString("/")}"
        if (route == "POST auth/login") return login(read(body))
        if (route == "GET releases/latest") return ok(LatestReleaseResponse(release?.let {
            ReleaseDto(it.versionCode, it.versionName, base + it.path, it.notes, it.notesEn, it.minCode, it.size)
        }))
        val s = bearer?.let { sessions[it] } ?: return refused(bearer)
        val a = s.account
        val id = path.getOrNull(1)
        return when {
            route == "POST auth/logout" -> {
                sessions.remove(s.token)
                log("sign-out ${a.seed.account} (${s.device}): session ended")
                ok("{}")
            }
            method == "POST" && path.size == 3 && path[0] == "lines" && path[2] == "select" -> select(s, line = id?.toLongOrNull(), group = null)
            method == "POST" && path.size == 3 && path[0] == "groups" && path[2] == "select" -> select(s, line = null, group = id?.toLongOrNull())
            route == "GET lines" -> ok(LinesResponse(lineDtos(s), a.seed.groups.map { groupDto(s, it) }))
            route == "POST groups/default" -> setDefault(s, read<GroupDefaultRequest>(body).oid)
            route == "GET lines/last" -> ok(LastLineResponse(lastLine(a, query("peer").orEmpty())))
            route == "GET numbers" -> ok(numbersOf(s).map { phoneNumber(s, it) })
            route == "GET usage" -> ok(usage(s))
            route == "GET messages" -> ok(MessagesResponse(
                a.texts.sortedByDescending { it.sentAt }.take(query("limit")?.toIntOrNull() ?: 200),
                a.statuses.toMap(),
            ))
            route == "GET messages/peek" -> ok(TextsPeek(
                a.texts.count { it.direction == Direction.INBOUND && !it.read },
                a.texts.maxByOrNull { it.sentAt }?.id,
            ))
            route == "POST messages/read" -> ok(CountResponse(markRead(a, read(body))))
            route == "POST messages/delete" -> {
                val ids = read<DeleteMessagesRequest>(body).ids.toSet()
                val before = a.texts.size
                a.texts.removeAll { it.id in ids }
                ok(CountResponse(before - a.texts.size))
            }
            route == "POST messages/delete-conversation" -> ok(CountResponse(deleteConversation(a, read(body))))
            route == "POST sms/send" -> sendText(s, read(body))
            route == "GET sms/lines" -> ok(numbersOf(s).filter { it.canText }.map { it.e164 })
            route == "GET contacts" -> ok(a.contacts.toList())
            route == "POST contacts" -> {
                val r = read<ContactRequest>(body)
                if (r.name.isBlank() && r.number.isBlank()) return fail(400, "empty", "A contact needs a name or a number.")
                a.contacts += Contact(id("c"), r.name, r.number, r.favorite)
                ok("{}")
            }
            method == "PUT" && path.size == 2 && path[0] == "contacts" -> {
                val r = read<ContactRequest>(body)
                val i = a.contacts.indexOfFirst { it.id == id }
                if (i < 0) return fail(404, "not_found", "No such contact.")
                a.contacts[i] = Contact(a.contacts[i].id, r.name, r.number, r.favorite)
                ok("{}")
            }
            method == "DELETE" && path.size == 2 && path[0] == "contacts" ->
                if (a.contacts.removeAll { it.id == id }) ok("{}") else fail(404, "not_found", "No such contact.")
            route == "GET calls" -> ok(a.calls.sortedByDescending { it.at })
            method == "POST" && path.size == 3 && path[0] == "voicemails" && path[2] == "read" -> {
                val i = a.calls.indexOfFirst { it.voicemailId == id }
                if (i < 0) return fail(404, "not_found", "No such voicemail.")
                a.calls[i] = a.calls[i].copy(voicemailRead = true)
                ok("{}")
            }
            method == "GET" && path.size == 3 && path[0] == "voicemails" && path[2] == "audio" -> {
                val c = a.calls.firstOrNull { it.voicemailId == id } ?: return fail(404, "not_found", "No such voicemail.")
                Reply(200, bytes = voicemailWav(c.voicemailSec), type = "audio/wav")
            }
            route == "GET sip-config" -> sipConfig(s, base)
            else -> fail(404, "not_found", "No such path: $route")
        }
    }

    private fun login(r: LoginRequest): Reply {
        val a = accounts.firstOrNull { it.seed.account == r.account || it.seed.email == r.account }
        if (a == null || a.seed.password != r.password) {
            log("sign-in refused for '${r.account}'")
            return fail(401, "wrong_password", "Wrong account or password.")
        }
        val s = Session(token(), a, r.deviceName)
        sessions[s.token] = s
        val user = a.seed.let { UserDto(a.userId, it.email, it.firstName, it.lastName, "${it.firstName} ${it.lastName}", it.plan, true) }
        // One line and no group: the gateway chooses it; otherwise the app shows the line menu.
        val only = a.seed.lines.singleOrNull()?.takeIf { a.seed.groups.isEmpty() }
        log("sign-in ${a.seed.account} from ${r.deviceName} (${r.platform})")
        if (only != null) {
            select(s, only.oid, null)
            return ok(LoginResponse(true, s.token, user, currentLine = only.oid))
        }
        return ok(LoginResponse(true, s.token, user, lines = lineDtos(s), groups = a.seed.groups.map { groupDto(s, it) }))
    }

    /** A token that is not (or no longer) a session: refused with the code the app explains. */
    private fun refused(bearer: String?): Reply {
        val code = bearer?.let { ended[it] } ?: "expired"
        return fail(401, code, if (code == "elsewhere") "Signed in on another computer." else "Your session has ended.")
    }

    /** Taking a line or group ends any other session of the account that held it. */
    private fun select(s: Session, line: Long?, group: Long?): Reply {
        val a = s.account
        if (line != null && a.seed.lines.none { it.oid == line }) return fail(404, "not_found", "No such line.")
        if (group != null && a.seed.groups.none { it.gid == group }) return fail(404, "not_found", "No such group.")
        if (line == null && group == null) return fail(404, "not_found", "No such line.")
        sessions.values.filter { it !== s && it.account === a && ((line != null && it.line == line) || (group != null && it.group == group)) }
            .forEach {
                sessions.remove(it.token)
                ended[it.token] = "elsewhere"
                log("session of ${a.seed.account} on ${it.device} ended: taken elsewhere")
            }
        s.line = line
        s.group = group
        log("${a.seed.account} uses ${line?.let { "line $it" } ?: "group $group"}")
        return ok("{}")
    }

    private fun lineDtos(s: Session) = s.account.seed.lines.map { l ->
        LineDto(
            l.oid, l.e164, display(l.e164), LineState.ACTIVE, current = s.line == l.oid,
            elsewhere = sessions.values.any { it !== s && it.account === s.account && it.line == l.oid },
            canText = l.canText, note = l.note,
        )
    }

    private fun members(a: Account, g: SeedGroup) = g.members.map {
        GroupMember(it.oid, it.e164, display(it.e164), it.note, MemberState.STANDBY, isDefault = it.oid == a.defaults[g.gid])
    }

    private fun groupDto(s: Session, g: SeedGroup) = GroupDto(
        g.gid, g.display, members(s.account, g), g.note, g.plan, LineState.ACTIVE, current = s.group == g.gid,
        elsewhere = sessions.values.any { it !== s && it.account === s.account && it.group == g.gid },
        canText = g.members.any { it.canText },
    )

    private fun setDefault(s: Session, oid: Long): Reply {
        val g = s.account.seed.groups.firstOrNull { g -> g.members.any { it.oid == oid } }
            ?: return fail(404, "not_found", "No such group line.")
        s.account.defaults[g.gid] = oid
        return ok(groupDto(s, g))
    }

    /** The numbers of the session's line or group, the group's default first. */
    private fun numbersOf(s: Session): List<SeedLine> {
        val a = s.account
        s.line?.let { oid -> return a.seed.lines.filter { it.oid == oid } }
        val g = a.seed.groups.firstOrNull { it.gid == s.group } ?: return emptyList()
        return g.members.sortedByDescending { it.oid == a.defaults[g.gid] }
    }

    private fun phoneNumber(s: Session, l: SeedLine) = PhoneNumber(
        l.oid.toString(), l.e164, display(l.e164), numberKey(l.e164).take(3), LeaseStatus.ACTIVE, NumberOrigin.SELECTED,
        if (s.group != null) "group" else s.account.seed.plan,
    )

    private fun usage(s: Session): Usage {
        val a = s.account
        val mine = numbersOf(s)
        val resets = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).toString()
        fun of(ls: List<SeedLine>) = Usage(
            ls.sumOf { a.minutes[it.e164] ?: 0 }, a.seed.minutesIncluded,
            ls.sumOf { a.textCount[it.e164] ?: 0 }, a.seed.textsIncluded, resets,
            minutesUnlimited = a.seed.minutesIncluded == null, textsUnlimited = a.seed.textsIncluded == null,
        )
        val perLine = if (s.group == null) emptyList() else mine.map { LineUsage(it.oid, it.e164, display(it.e164), it.note, of(listOf(it))) }
        return of(mine).copy(perLine = perLine)
    }

    private fun lastLine(a: Account, peer: String): Long? {
        val k = numberKey(peer)
        val call = a.calls.filter { numberKey(it.peerNumber) == k }.maxByOrNull { it.at }
        val text = a.texts.filter { numberKey(if (it.direction == Direction.OUTBOUND) it.toNumber else it.fromNumber) == k }.maxByOrNull { it.sentAt }
        val line = when {
            call == null -> text?.let { if (it.direction == Direction.OUTBOUND) it.fromNumber else it.toNumber }
            text == null || call.at > text.sentAt -> call.lineNumber
            else -> if (text.direction == Direction.OUTBOUND) text.fromNumber else text.toNumber
        }
        return line?.let { oidOf(a, it) }
    }

    private fun markRead(a: Account, r: MarkReadRequest): Int {
        var n = 0
        a.texts.replaceAll {
            if (it.direction == Direction.INBOUND && !it.read && numberKey(it.fromNumber) == numberKey(r.peer) &&
                (r.line == null || numberKey(it.toNumber) == numberKey(r.line!!))
            ) { n++; it.copy(read = true) } else it
        }
        return n
    }

    private fun deleteConversation(a: Account, r: DeleteConversationRequest): Int {
        fun inThread(m: Message): Boolean {
            val peer = if (m.direction == Direction.OUTBOUND) m.toNumber else m.fromNumber
            val ours = if (m.direction == Direction.OUTBOUND) m.fromNumber else m.toNumber
            return numberKey(peer) == numberKey(r.peer) && (r.line == null || numberKey(ours) == numberKey(r.line!!))
        }
        val upTo = r.upTo?.let { id -> a.texts.firstOrNull { it.id == id }?.sentAt }
        val before = a.texts.size
        a.texts.removeAll { it.id in r.shown || (inThread(it) && (upTo == null || it.sentAt <= upTo)) }
        return before - a.texts.size
    }

    /** A text to a number of another seeded account arrives in that account's texts. */
    private fun sendText(s: Session, r: SendSmsRequest): Reply {
        val a = s.account
        val from = numbersOf(s).firstOrNull { numberKey(it.e164) == numberKey(r.from) && it.canText }
            ?: return fail(403, "line", "This number can't send texts.")
        if (r.body.isBlank()) return fail(400, "empty", "The text is empty.")
        if (numberKey(r.to).length < 10) return fail(400, "number", "That number can't get texts.")
        val to = e164(r.to)
        val now = stamp(Instant.now())
        val out = Message(id("m"), from.oid.toString(), Direction.OUTBOUND, from.e164, to, r.body, now, true)
        a.texts += out
        a.textCount.merge(from.e164, 1, Int::plus)
        val peer = numberOwner(to)
        a.statuses[out.id] = if (peer != null) "delivered" else "sent"
        if (peer != null) {
            val (b, line) = peer
            b.texts += Message(id("m"), line.oid.toString(), Direction.INBOUND, from.e164, line.e164, r.body, now, false)
            b.textCount.merge(line.e164, 1, Int::plus)
        }
        log("text ${a.seed.account} ${from.e164} → $to${peer?.let { " (${it.first.seed.account})" } ?: ""}")
        return ok("{}")
    }

    private fun sipConfig(s: Session, base: String): Reply {
        val a = s.account
        if (s.line == null && s.group == null) return fail(409, "no_line", "Choose a line first.")
        val g = a.seed.groups.firstOrNull { it.gid == s.group }
        return ok(SipConfig(
            a.seed.sipUser, a.seed.sipPassword, base.replaceFirst("http", "ws") + "/sip", domain,
            lines = g?.let { members(a, it) } ?: emptyList(), groupNote = g?.note,
        ))
    }

    // ---- for the SIP service ----

    @Synchronized
    fun accountBySip(user: String?): Account? = accounts.firstOrNull { it.seed.sipUser == user }

    /** The account and line a dialled number (or SIP user) reaches; null when nobody has it. */
    @Synchronized
    fun numberOwner(dialled: String): Pair<Account, SeedLine>? {
        accounts.firstOrNull { it.seed.sipUser == dialled }?.let { a -> return a to defaultLine(a) }
        val k = numberKey(dialled)
        if (k.length < 10) return null
        return accounts.firstNotNullOfOrNull { a -> a.numbers.firstOrNull { numberKey(it.e164) == k }?.let { a to it } }
    }

    /** The caller's own number named in X-TorreRio-CallerID, else its default number. */
    @Synchronized
    fun callerNumber(a: Account, named: String?): String =
        named?.let { n -> a.numbers.firstOrNull { numberKey(it.e164) == numberKey(n) }?.e164 } ?: defaultLine(a).e164

    private fun defaultLine(a: Account): SeedLine =
        a.seed.groups.firstOrNull()?.let { g -> g.members.first { it.oid == a.defaults[g.gid] } } ?: a.numbers.first()

    /** Writes a finished call into both accounts' call logs; [talkedSec] null means nobody answered. */
    @Synchronized
    fun recordCall(caller: Account, callerNumber: String, callee: Account, calleeNumber: String, startedAt: Instant, talkedSec: Int?) {
        val at = stamp(startedAt)
        val answered = talkedSec != null
        caller.calls += CallLogEntry(id("k"), Direction.OUTBOUND, calleeNumber, if (answered) "completed" else "no_answer",
            talkedSec ?: 0, at, null, 0, false, callerNumber)
        callee.calls += CallLogEntry(id("k"), Direction.INBOUND, callerNumber, if (answered) "completed" else "missed",
            talkedSec ?: 0, at, null, 0, false, calleeNumber)
        if (talkedSec != null) {
            val min = (talkedSec + 59) / 60
            caller.minutes.merge(callerNumber, min, Int::plus)
            callee.minutes.merge(calleeNumber, min, Int::plus)
        }
        log("call ${caller.seed.account} $callerNumber → ${callee.seed.account} $calleeNumber: " +
            (talkedSec?.let { "answered, $it s" } ?: "not answered"))
    }

    // ---- helpers ----

    private fun oidOf(a: Account, number: String) = a.numbers.firstOrNull { numberKey(it.e164) == numberKey(number) }?.oid

    private fun id(prefix: String) = prefix + nextId++

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private inline fun <reified T> read(body: String): T = json.decodeFromString(serializer<T>(), body)

    private inline fun <reified T> ok(value: T): Reply = Reply(200, json.encodeToString(serializer<T>(), value))

    private fun ok(text: String) = Reply(200, text)

    private fun fail(status: Int, code: String, message: String?) =
        Reply(status, json.encodeToString(serializer<Map<String, String>>(), mapOf("code" to code, "message" to (message ?: code))))

    companion object {
        fun e164(n: String): String {
            val d = n.filter(Char::isDigit)
            return if (n.trim().startsWith("+")) "+$d" else if (d.length == 10) "+1$d" else "+$d"
        }

        fun display(e164: String): String {
            val k = numberKey(e164)
            return if (k.length == 10) "(${k.take(3)}) ${k.substring(3, 6)}-${k.substring(6)}" else e164
        }

        fun log(line: String) = println("[stand-in] $line")

        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** ISO instants of one width, so they sort as text the way they sort in time. */
        fun stamp(t: Instant): String = STAMP.format(t)

        /** A voicemail of [seconds]: two soft chimes a second, 16 kHz 16-bit mono PCM in a WAV file. */
        fun voicemailWav(seconds: Int): ByteArray {
            val rate = 16_000
            val n = rate * seconds.coerceIn(1, 60)
            val pcm = ByteArrayOutputStream(n * 2)
            for (i in 0 until n) {
                val t = (i % rate).toDouble() / rate
                val hz = if (t < 0.3) 523.25 else 659.25
                val env = if (t < 0.6) sin(PI * (t % 0.3) / 0.3) else 0.0
                val v = (sin(2 * PI * hz * i / rate) * env * 9000).toInt()
                pcm.write(v and 0xff); pcm.write((v shr 8) and 0xff)
            }
            val data = pcm.toByteArray()
            val out = ByteArrayOutputStream(44 + data.size)
            fun int(v: Int) = repeat(4) { out.write((v shr (8 * it)) and 0xff) }
            fun short(v: Int) = repeat(2) { out.write((v shr (8 * it)) and 0xff) }
            out.write("RIFF".toByteArray()); int(36 + data.size); out.write("WAVE".toByteArray())
            out.write("fmt ".toByteArray()); int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
            out.write("data".toByteArray()); int(data.size); out.write(data)
            return out.toByteArray()
        }
    }
}
