/*
 * Serves a fixed preview account from memory through the Backend interface, shaped as one group of
 * three members or as three separate lines depending on the constructor flag. Each list is built
 * at construction, and each write replaces a whole list with a new one rather than changing it in
 * place. Most reads come in pairs: a kept value returned at once, and a suspending call that wraps
 * the same value in a success result. Timestamps are ISO instant strings counted back from one
 * fixed moment, so their order never depends on the clock. The public flags let a caller switch
 * off texting, make deletes fail or offer a release.
 */
package net.torrerio.desktop.data

import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.LeaseStatus
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineChoices
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.LineState
import com.torrerio.shared.model.LineUsage
import com.torrerio.shared.model.MemberState
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.NumberOrigin
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.Usage
import com.torrerio.shared.network.ReleaseDto
import com.torrerio.shared.repository.TextsPeek
import kotlinx.coroutines.delay
import net.torrerio.desktop.ui.numberKey
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** A preview account: fixed data, no network. Deletes drop rows from the
 *  in-memory state, so the rest stay put. */
class DemoBackend(private val group: Boolean) : Backend {

    /**
     * Set true by signIn, useLine, useGroup and reset, and false by signOut and dropSession.
     */
    private var signed = true
    /**
     * Shared counter for new text ids and new contact ids, so the two never reuse a number; it
     * starts at 1000, so the first sent text is "m1000".
     */
    private var nextId = 1000
    /**
     * When false, keptTextLines and textLines return no lines at all.
     */
    var textingOpen = true
    /**
     * When true, both delete calls fail before touching any texts.
     */
    var failDeletes = false
    /**
     * Handed back unchanged by latestRelease.
     */
    var release: ReleaseDto? = null

    /**
     * Reached only through the group built below and through demoMembers, so it has no effect on a
     * single-line account.
     */
    private val members = listOf(
        GroupMember(50, MINE, "(213) 555-0182", "前台", MemberState.STANDBY, isDefault = true),
        GroupMember(51, FRONT, "(213) 555-0107", "售后", MemberState.STANDBY, isDefault = false),
        GroupMember(52, SALES, "(626) 555-0139", "销售", MemberState.MINUTES_OUT, false, at(-12, 0, 0)),
    )

    /**
     * Group mode has exactly one group; the single-line account has none, which makes
     * setGroupDefault fail there.
     */
    private var groups: List<LineGroup> =
        if (group) listOf(LineGroup(7, "晨光贸易", members, true, false, true))
        else emptyList()

    /**
     * Empty in group mode, so useLine then changes nothing and signIn has to fall back to a line
     * of its own.
     */
    private var lines: List<Line> =
        if (group) emptyList()
        else listOf(
            Line(50, MINE, "(213) 555-0182", LineState.ACTIVE, true, false, true, null),
            Line(51, FRONT, "(213) 555-0107", LineState.ACTIVE, false, true, true, "办公室"),
            Line(52, SALES, "(626) 555-0139", LineState.STORED, false, false, false, null),
        )

    private var contacts = listOf(
        Contact("c1", "陈雨桐", "+14155550126", favorite = true),
        Contact("c2", "David Lin", "+13105550164"),
        Contact("c3", "王师傅 搬家", "+16265550190"),
        Contact("c4", "Anna Li", "+12125550173"),
        Contact("c5", "赵磊", "+14085550118"),
        Contact("c6", "Michael Chen", "+17185550152"),
        Contact("c7", "周会计", "+16265550121"),
        Contact("c8", "Sarah Johnson", "+13235550144"),
        Contact("c9", "刘医生 诊所", "+16265550175"),
    )

    /**
     * Relative times come from at(), so k4 is the day before the anchor at 17:46. In group mode k6
     * belongs to the second number instead of the first.
     */
    private var calls = listOf(
        CallLogEntry("k1", Direction.INBOUND, "+16265550147", "missed", 0, at(0, 14, 32), null, 0, false, MINE),
        CallLogEntry("k2", Direction.OUTBOUND, "+14155550126", "completed", 134, at(0, 13, 20), null, 0, false, MINE),
        CallLogEntry("k3", Direction.INBOUND, "+13105550164", "completed", 48, at(0, 9, 5), null, 0, false, MINE),
        CallLogEntry("k4", Direction.INBOUND, "+16265550190", "missed", 0, at(1, 17, 46), "v1", 32, false, MINE),
        CallLogEntry("k5", Direction.OUTBOUND, "+13035550111", "completed", 6, at(1, 10, 12), null, 0, false, MINE),
        CallLogEntry("k6", Direction.OUTBOUND, "+14155550126", "no_answer", 0, at(2, 18, 3), null, 0, false, if (group) FRONT else MINE),
        CallLogEntry("k7", Direction.INBOUND, "+12125550173", "completed", 372, at(2, 11, 40), null, 0, false, MINE),
        CallLogEntry("k8", Direction.INBOUND, "+16265550121", "missed", 0, at(4, 16, 15), "v2", 18, true, MINE),
        CallLogEntry("k9", Direction.OUTBOUND, "+16265550190", "completed", 95, at(6, 9, 30), null, 0, false, MINE),
    )

    /**
     * Inbound texts are read unless told otherwise and go to the first number by default.
     */
    private fun inbound(id: String, from: String, body: String, at: String, read: Boolean = true, to: String = MINE) =
        Message(id, "50", Direction.INBOUND, from, to, body, at, read)
    /**
     * Outbound texts are always marked read.
     */
    private fun outbound(id: String, to: String, body: String, at: String, from: String = MINE) =
        Message(id, "50", Direction.OUTBOUND, from, to, body, at, true)

    /**
     * Only the group account gets m12, an unread text to its second number, so it has two texting
     * lines with unread mail.
     */
    private var texts = listOf(
        inbound("m1", "+14155550126", "你好，上周说的那份租约，房东那边已经签好了。", at(0, 13, 41)),
        outbound("m2", "+14155550126", "太好了，能发一份扫描件给我吗？我这边要交给会计。", at(0, 13, 44)),
        inbound("m3", "+14155550126", "可以，我现在在外面。", at(0, 13, 49), read = false),
        inbound("m4", "+14155550126", "好的，合同我下午发你邮箱", at(0, 13, 49, 30), read = false),
        inbound("m5", "72001", "Your verification code is 482913", at(0, 11, 20)),
        outbound("m6", "+13105550164", "Works for me. Friday at 10?", at(1, 16, 2)),
        inbound("m7", "+13105550164", "See you Friday at 10, thanks!", at(1, 16, 10)),
        outbound("m8", "+16265550147", "上次那批货还有吗？", at(2, 9, 12)),
        inbound("m9", "+16265550147", "你还要啊", at(2, 9, 30)),
        outbound("m10", "+16265550190", "师傅，周六能来吗？东西不多。", at(9, 19, 20)),
        inbound("m11", "+16265550190", "周六上午 9 点到，两个人一台车", at(9, 19, 31)),
    ) + if (!group) emptyList() else listOf(
        inbound("m12", "72001", "Your verification code is 115820", at(0, 11, 24), read = false, to = FRONT),
    )

    /**
     * Holds entries only for outbound ids. sendText adds to this map in place and neither delete
     * removes from it, so ids of deleted texts keep their status.
     */
    private val statuses = mutableMapOf(
        "m2" to "sent", "m6" to "sent", "m8" to "sent", "m10" to "sent",
    )

    /** Restores the initial texts, calls and contacts and signs back in. */
    fun reset() {
        // Lines, groups, statuses and nextId are left as they are.
        texts = firstTexts
        calls = firstCalls
        contacts = firstContacts
        signed = true
    }

    /**
     * Properties initialise in declaration order, so these snapshots run after the lists above
     * exist. Every later write reassigns rather than mutates, so the snapshots keep the starting
     * data.
     */
    private val firstTexts = texts
    private val firstCalls = calls
    private val firstContacts = contacts

    /**
     * A missing total also sets the matching flag, so one(5, null, 0, 10) has its minutes flag
     * true and its texts flag false.
     */
    private fun one(used: Int, total: Int?, texts: Int, textsTotal: Int?) =
        Usage(used, total, texts, textsTotal, "2026-12-01", total == null, textsTotal == null)

    override fun signedIn() = signed

    override suspend fun signIn(account: String, password: String): SignIn {
        // The pause mimics a network round trip before the answer.
        delay(400)
        // A blank password or the literal "wrong" is the only way to get a failure.
        if (password.isBlank() || password == "wrong") {
            return SignIn.Failed(Strings.t("login_err_denied"))
        }
        // Accounts starting with "pick" go to the line chooser; anything else signs straight in.
        if (account.startsWith("pick")) {
            // In group mode lines is empty, so the chooser gets one made-up line for the first
            // number next to the group.
            return SignIn.Choose(
                lines.ifEmpty { listOf(Line(50, MINE, "(213) 555-0182", LineState.ACTIVE, false, false, true)) },
                groups,
            )
        }
        signed = true
        return SignIn.Done
    }

    /**
     * The line is matched by oid, so any Line with the same oid selects it.
     */
    override suspend fun useLine(line: Line): Result<Unit> {
        delay(300)
        signed = true
        // The chosen line becomes the current one, as the gateway reports it after a switch.
        lines = lines.map { it.copy(current = it.oid == line.oid) }
        return Result.success(Unit)
    }
    /**
     * Only signs in; which group was picked is not recorded.
     */
    override suspend fun useGroup(group: LineGroup): Result<Unit> {
        delay(300)
        signed = true
        return Result.success(Unit)
    }
    override fun cancelChoice() {}

    override fun signOut() { signed = false }

    override fun dropSession() { signed = false }

    override fun keptChoices() = LineChoices(lines, groups)
    override suspend fun choices(): Result<LineChoices> = Result.success(LineChoices(lines, groups))

    /**
     * Group mode has no leased numbers of its own.
     */
    override fun keptNumbers(): List<PhoneNumber> =
        if (group) emptyList()
        else listOf(PhoneNumber("50", MINE, "(213) 555-0182", "213", LeaseStatus.ACTIVE,
            NumberOrigin.SELECTED, "plus"))
    override suspend fun numbers(): Result<List<PhoneNumber>> = Result.success(keptNumbers())

    override fun keptCalls(): List<CallLogEntry> = calls
    override suspend fun calls(): Result<List<CallLogEntry>> = Result.success(calls)

    override fun keptTexts(): List<Message> = texts
    override suspend fun texts(): Result<List<Message>> = Result.success(texts)
    override fun textStatuses(): Map<String, String> = statuses

    /**
     * The latest text is picked by comparing sentAt strings; an empty list gives a null id.
     */
    override suspend fun peekTexts(): Result<TextsPeek> {
        val unread = texts.count { it.direction == Direction.INBOUND && !it.read }
        return Result.success(TextsPeek(unread, texts.maxByOrNull { it.sentAt }?.id))
    }

    /**
     * Numbers are compared through numberKey, so the peer may be written in any form it accepts. A
     * null line clears unread texts from that peer to every number.
     */
    override suspend fun markRead(peer: String, line: String?): Result<Int> {
        val key = numberKey(peer)
        // The count is taken before and after the update, and the difference is what gets
        // returned.
        val unread = texts.count { it.direction == Direction.INBOUND && !it.read }
        texts = texts.map { m ->
            if (m.direction == Direction.INBOUND && numberKey(m.fromNumber) == key &&
                (line == null || numberKey(m.toNumber) == numberKey(line))
            ) m.copy(read = true) else m
        }
        // Returns how many unread texts this cleared.
        return Result.success(unread - texts.count { it.direction == Direction.INBOUND && !it.read })
    }

    /**
     * The id is taken before the increment, so the time below uses the new value. The first send
     * gives nextId 1001, and 1001 * 20 - 20000 = 20, so the text lands 20 seconds after the
     * anchor. The next one lands at 40 seconds unless a contact took an id in between. Either way,
     * each new text sorts after all earlier ones.
     */
    override suspend fun sendText(from: String, to: String, body: String): Result<Unit> {
        val id = "m${nextId++}"
        texts = texts + Message(id, "50", Direction.OUTBOUND, from, to, body,
            NOW.plusSeconds(nextId.toLong() * 20 - 20000).toString(), true)
        statuses[id] = "sent"
        return Result.success(Unit)
    }

    /**
     * Ids that are not present are ignored, and the result counts only the rows actually removed.
     */
    override suspend fun deleteTexts(ids: List<String>): Result<Int> {
        if (failDeletes) return Result.failure(IllegalStateException("demo: no network"))
        val before = texts.size
        texts = texts.filterNot { it.id in ids }
        return Result.success(before - texts.size)
    }

    /**
     * The peer is the sender for inbound texts and the recipient for outbound ones. A null line
     * matches every number of ours.
     */
    override suspend fun deleteConversation(peer: String, line: String?, upTo: String?, shown: List<String>): Result<Int> {
        if (failDeletes) return Result.failure(IllegalStateException("demo: no network"))
        val key = numberKey(peer)
        // When upTo is null or unknown the cutoff is null and the whole conversation goes. For
        // example, peer +14155550126 with upTo "m3" has a cutoff of 13:49 and removes m1 to m3,
        // while m4 at 13:49:30 stays.
        val cutoff = texts.find { it.id == upTo }?.sentAt
        val before = texts.size
        texts = texts.filterNot { m ->
            val theirs = if (m.direction == Direction.INBOUND) m.fromNumber else m.toNumber
            val ours = if (m.direction == Direction.INBOUND) m.toNumber else m.fromNumber
            numberKey(theirs) == key &&
                (line == null || numberKey(ours) == numberKey(line)) &&
                (cutoff == null || m.sentAt <= cutoff)
        }
        return Result.success(before - texts.size)
    }

    /**
     * Group mode can text from both of its first two numbers.
     */
    override fun keptTextLines(): List<String> =
        if (!textingOpen) emptyList() else if (group) listOf(MINE, FRONT) else listOf(MINE)
    override suspend fun textLines(): Result<List<String>> = Result.success(keptTextLines())

    override fun keptContacts(): List<Contact> = contacts
    override suspend fun contacts(): Result<List<Contact>> = Result.success(contacts)

    override suspend fun addContact(name: String, number: String): Result<Unit> {
        contacts = contacts + Contact("c${nextId++}", name, number)
        return Result.success(Unit)
    }

    /**
     * An unknown id changes nothing and still reports success, as deleteContact below does.
     */
    override suspend fun updateContact(id: String, name: String, number: String, favorite: Boolean): Result<Unit> {
        contacts = contacts.map { if (it.id == id) it.copy(name = name, number = number, favorite = favorite) else it }
        return Result.success(Unit)
    }

    override suspend fun deleteContact(id: String): Result<Unit> {
        contacts = contacts.filterNot { it.id == id }
        return Result.success(Unit)
    }

    /**
     * The group total carries zeros and no limits; the real figures sit in the per-line list,
     * where the third line has used all 100 of its minutes.
     */
    override fun keptUsage(): Usage =
        if (!group) one(132, 1_000, 45, 1_000)
        else Usage(0, null, 0, null, "2026-12-01",
            perLine = listOf(
                LineUsage(50, MINE, "(213) 555-0182", "前台", one(132, 1_000, 45, 1_000)),
                LineUsage(51, FRONT, "(213) 555-0107", "售后", one(861, 1_000, 212, 1_000)),
                LineUsage(52, SALES, "(626) 555-0139", "销售", one(100, 100, 37, 100)),
            ))
    override suspend fun usage(): Result<Usage> = Result.success(keptUsage())

    /**
     * Every member is rewritten, so an oid that matches no member clears the default everywhere.
     */
    override suspend fun setGroupDefault(oid: Long): Result<LineGroup> {
        groups = groups.map { g -> g.copy(members = g.members.map { it.copy(isDefault = it.oid == oid) }) }
        // Returns the first group only, which in group mode is the only one.
        return groups.firstOrNull()?.let { Result.success(it) } ?: Result.failure(IllegalStateException("no group"))
    }

    override suspend fun lastLine(peer: String): Long? = null
    override suspend fun latestRelease(): ReleaseDto? = release
    /**
     * Marks every call carrying that voicemail id, and does nothing when none matches.
     */
    override suspend fun voicemailHeard(id: String) {
        calls = calls.map { if (it.voicemailId == id) it.copy(voicemailRead = true) else it }
    }
    override suspend fun voicemailAudio(id: String): ByteArray? = null

    companion object {
        // The fixed moment all relative times hang from: a Thursday, 3:05 PM in Los Angeles.
        val ZONE: ZoneId = ZoneId.of("America/Los_Angeles")
        /**
         * at() builds from the same calendar day and zone, so at(0, 15, 5) is exactly this
         * instant.
         */
        val NOW: Instant = ZonedDateTime.of(LocalDate.of(2026, 11, 19), LocalTime.of(15, 5), ZONE).toInstant()

        /**
         * Public, unlike the other two numbers.
         */
        const val MINE = "+12135550182"
        private const val FRONT = "+12135550107"
        private const val SALES = "+16265550139"

        /** `daysAgo` 0 is the anchor day. */
        private fun at(daysAgo: Long, h: Int, m: Int, s: Int = 0): String =
            ZonedDateTime.of(LocalDate.of(2026, 11, 19).minusDays(daysAgo),
                LocalTime.of(h, m, s), ZONE).toInstant().toString()
    }

    /** Group members of the preview account; empty for a single line. */
    val demoMembers: List<GroupMember> get() = if (group) members else emptyList()
}
