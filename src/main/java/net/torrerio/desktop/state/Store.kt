package net.torrerio.desktop.state

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineChoices
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.Usage
import com.torrerio.shared.repository.TextsPeek
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import net.torrerio.desktop.Env
import net.torrerio.desktop.SentAtDescending
import net.torrerio.desktop.calling.Phone
import net.torrerio.desktop.calling.VoicemailPlayer
import net.torrerio.desktop.data.Backend
import net.torrerio.desktop.data.SignIn
import net.torrerio.desktop.data.Update
import net.torrerio.desktop.data.updateFor
import net.torrerio.desktop.ui.EMERGENCY
import net.torrerio.desktop.ui.Notice
import net.torrerio.desktop.ui.Toast
import net.torrerio.desktop.ui.blockedText
import net.torrerio.desktop.ui.dialString
import net.torrerio.desktop.ui.numberKey
import net.torrerio.desktop.ui.prettyNumber

/**
 * The app state every screen reads: session, account lines, calls, texts, contacts and usage, all
 * as Compose state written on the Swing thread. Remote work goes through [backend]; calls through
 * [phone].
 */
class Store internal constructor(
    internal val backend: Backend,
    val phone: Phone,
    private val notifier: Notifier,
    sessionEnds: Flow<String?>,
) {
    val nav = Nav()

    // Main is the Swing thread, so every state write below happens where Compose reads it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // The polling loops of the current session; cancelled when it ends.
    private var session: Job? = null

    /**
     * Starts true when the backend still holds a session, and in that case init calls entered() at
     * once.
     */
    var signedIn by mutableStateOf(backend.signedIn())
        private set
    /**
     * Non-null while sign-in waits for a line or group to be picked. cancelChoice and leave clear
     * it.
     */
    var choosing by mutableStateOf<LineChoices?>(null)
    var switching by mutableStateOf(false)
    var endedCode by mutableStateOf<String?>(null)
    var windowActive by mutableStateOf(true)
    /**
     * Set when a call needs its outgoing line picked. It holds the dialled number and the guessed
     * line.
     */
    var dialAsk by mutableStateOf<DialAsk?>(null)

    var lines by mutableStateOf<List<Line>>(emptyList())
        private set
    var groups by mutableStateOf<List<LineGroup>>(emptyList())
        private set
    var numbers by mutableStateOf<List<PhoneNumber>>(emptyList())
        private set
    var contacts by mutableStateOf<List<Contact>>(emptyList())
        private set
    var contactsLoaded by mutableStateOf(false)
        private set
    var calls by mutableStateOf<List<CallLogEntry>>(emptyList())
        private set
    var callsLoaded by mutableStateOf(false)
        private set
    var texts by mutableStateOf<List<Message>>(emptyList())
        private set
    var statuses by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    var textLines by mutableStateOf<List<String>>(emptyList())
        private set
    var usage by mutableStateOf<Usage?>(null)
        private set
    /** Calls missed on this computer since the Calls tab was last looked at. */
    var missedHere by mutableIntStateOf(0)
    var update by mutableStateOf<Update?>(null)
        private set
    // Mirror of Prefs.updateLater, so the banner hides as soon as "later" is pressed.
    private var later by mutableStateOf(0 to 0L)

    // Texts known before a load; only texts beyond them are new enough to notify about.
    private var textsKnown = false
    /**
     * The last peek that led to a load. poll skips the full load while the server returns an equal
     * peek.
     */
    private var lastPeek: TextsPeek? = null

    val smsOpen: Boolean get() = textLines.isNotEmpty()
    val unread: Int by derivedStateOf { texts.count { it.direction == Direction.INBOUND && !it.read } }
    val threads: List<TextThread> by derivedStateOf { threadsOf(texts) }

    /** This account's own number: a leased number, else the current line, else the group's default. */
    val myNumber: String?
        get() = numbers.firstOrNull()?.e164
            ?: lines.firstOrNull { it.current }?.e164
            ?: groups.firstOrNull { it.current }?.members?.firstOrNull { it.isDefault }?.e164

    /** The update to show in the banner: a required one always, an optional one unless put off. */
    val updateBanner: Update?
        get() = update?.takeIf { it.required || later.first != it.code || System.currentTimeMillis() - later.second > LATER_MS }

    init {
        // These collectors start before any sign-in and are not children of session, so leave()
        // does not stop them.
        scope.launch { phone.ui.collect(CallStateCollector(this@Store, scope)) }
        scope.launch { sessionEnds.collect(SessionEndCollector(this@Store)) }
        // This must stay after the property declarations: entered() writes them, and Kotlin runs
        // initializers in order.
        if (signedIn) entered()
    }

    // ---- session ----

    /** Null when signed in or waiting for a line choice; otherwise the message to show. */
    suspend fun signIn(account: String, password: String): String? =
        when (val r = backend.signIn(account, password)) {
            is SignIn.Done -> { entered(); null }
            is SignIn.Choose -> { choosing = LineChoices(r.lines, r.groups); null }
            is SignIn.Failed -> r.message
        }

    fun choose(line: Line? = null, group: LineGroup? = null) {
        switching = true
        scope.launch { chooseLine(group, line) }
    }

    fun cancelChoice() {
        backend.cancelChoice()
        choosing = null
        switching = false
    }

    /** Swaps the active line or group from inside the app; [done] gets the failure message or null. */
    fun switchLine(group: LineGroup?, line: Line?, done: (String?) -> Unit) {
        switching = true
        scope.launch { switchTo(group, line, done) }
    }

    /** Session start: show what is cached at once, go online, then fetch and keep polling. */
    internal fun entered() {
        signedIn = true
        endedCode = null
        // Cached values go on screen before any network call, and each is skipped when nothing was
        // kept.
        backend.keptChoices()?.let { lines = it.lines; groups = it.groups }
        backend.keptNumbers()?.let { numbers = it }
        backend.keptCalls()?.let { calls = it; callsLoaded = true }
        // Setting textsKnown here means the first load notifies only about texts beyond the cached
        // ones.
        backend.keptTexts()?.let { texts = it.sortedWith(TEXT_ORDER); statuses = backend.textStatuses(); textsKnown = true }
        backend.keptTextLines()?.let { textLines = it }
        backend.keptContacts()?.let { contacts = it.sortedWith(ContactLatinNameComparator()); contactsLoaded = true }
        backend.keptUsage()?.let { usage = it }
        phone.goOnline()
        // Cancels an earlier session's loops so that re-entering never leaves two sets running.
        session?.cancel()
        session = scope.launch {
            // Each job runs as its own child so one slow fetch does not hold up the others. All of
            // them are children of session, so cancelling it stops them all.
            launch { refreshAll() }
            launch { pollLoop(this@Store) }
            launch { refreshCallsAndFeatures(this@Store) }
            launch { refreshLinesUsageAndContacts(this@Store) }
        }
    }

    internal suspend fun refreshAll() = coroutineScope {
        launch { refreshLines() }
        launch { refreshFeatures() }
        launch { refreshCalls() }
        launch { loadTexts() }
        launch { refreshContacts() }
        launch { refreshUsage() }
    }

    fun signOut() {
        backend.signOut()
        leave()
    }

    /** The server ended the session: forget it locally only and say why. */
    fun sessionEnded(code: String) {
        backend.dropSession()
        leave()
        // endedCode is left alone by leave() and is cleared by entered() on the next sign-in.
        endedCode = code
    }

    private fun leave() {
        session?.cancel()
        session = null
        phone.goOffline()
        VoicemailPlayer.stop()
        lines = emptyList(); groups = emptyList(); numbers = emptyList()
        contacts = emptyList(); contactsLoaded = false
        calls = emptyList(); callsLoaded = false; missedHere = 0
        // With textsKnown false, the next session's first load is silent. With lastPeek null, its
        // next poll loads in full.
        texts = emptyList(); statuses = emptyMap(); textLines = emptyList(); textsKnown = false; lastPeek = null
        usage = null
        dialAsk = null; choosing = null; switching = false
        signedIn = false
        nav.reset()
    }

    /** Back in the foreground: catch up on what changed while away. */
    fun cameBack() {
        if (!signedIn) return
        phone.refreshState()
        scope.launch {
            launch { refreshCalls() }
            launch { loadTexts() }
            launch { refreshUsage() }
        }
    }

    // ---- fetching ----

    suspend fun poll() {
        val peek = backend.peekTexts().getOrNull() ?: return
        // An equal peek skips the full text load. A failed peek has already returned above with
        // nothing changed.
        if (peek == lastPeek) return
        // Recorded before the load, so poll does not load again for this same peek even if the
        // load fails.
        lastPeek = peek
        loadTexts()
    }

    internal suspend fun loadTexts() {
        val got = backend.texts().getOrNull() ?: return
        // Ids are taken from the list before it is replaced, and only ids missing from it count as
        // fresh.
        val known = texts.mapTo(HashSet()) { it.id }
        // The first load of a session with no cached texts notifies nothing.
        val fresh = if (!textsKnown) emptyList()
            else got.filter { it.direction == Direction.INBOUND && !it.read && it.id !in known }
        texts = got.sortedWith(TEXT_ORDER)
        statuses = backend.textStatuses()
        textsKnown = true
        // Notifications go out only while the window is inactive, for at most the first three
        // fresh texts in SentAtDescending order.
        if (!windowActive) fresh.sortedWith(SentAtDescending()).take(3).forEach {
            notifier.post(titleOf(it.fromNumber), it.body)
        }
    }

    suspend fun refreshCalls() {
        // On failure the previous list and callsLoaded stay as they were.
        backend.calls().onSuccess { calls = it; callsLoaded = true }
    }

    suspend fun refreshUsage() {
        backend.usage().onSuccess { usage = it }
    }

    suspend fun refreshLines() {
        backend.choices().onSuccess { lines = it.lines; groups = it.groups }
        backend.numbers().onSuccess { numbers = it }
    }

    suspend fun refreshContacts() {
        backend.contacts().onSuccess {
            contacts = it.sortedWith(ContactLatinNameComparator())
            contactsLoaded = true
        }
    }

    /** Which numbers may text; leaving an open conversation when texting closes. */
    suspend fun refreshFeatures() {
        backend.textLines().onSuccess {
            // Read before textLines changes, because smsOpen derives from it.
            val wasOpen = smsOpen
            textLines = it
            if (wasOpen && !smsOpen) nav.closeTexting()
        }
        phone.refreshState()
    }

    suspend fun checkUpdate(build: Int = Env.build) {
        // Reloaded from Prefs so a "later" pressed before this check still counts.
        later = Prefs.updateLater
        // A failed release lookup passes null on to updateFor.
        update = updateFor(build, runCatching { backend.latestRelease() }.getOrNull(), localTest = Env.localOnly)
    }

    /** Puts off an optional update's banner for a while. */
    fun updateLater() {
        val u = update ?: return
        // Hides only this code's banner. updateBanner shows it again after LATER_MS (3 × 24 × 60 ×
        // 60 × 1000 = 259,200,000 ms) or for any other code, and always shows a required update.
        later = u.code to System.currentTimeMillis()
        Prefs.updateLater = later
    }

    // ---- calls ----

    fun missed(call: Phone.Ui) {
        // Counted whether or not the window is active; only the notification depends on that.
        missedHere++
        if (!windowActive) notifier.post(Strings.t("call_end_missed"), titleOf(call.peer))
    }

    fun call(dest: String, from: String? = null) {
        val to = dialString(dest)
        // Nothing happens when the number dials to blank or while a call is up.
        if (to.isBlank() || phone.inCall) return
        // An emergency call goes out at once, with no line question and no block, but with the
        // warning that 911 from a computer has limits.
        if (to in EMERGENCY) { Notice.show(Strings.t("desk_e911_p1")); phone.startCall(to, from); return }
        // A blocked line shows its message and stops before any line question.
        blockedText(phone.lineState.value, phone.minutesBackAt.value, call = true)?.let { Toast.show(it); return }
        // With an explicit from, or at most one callable line, the call starts without asking.
        if (from == null && phone.callableLines().size > 1) {
            // Launched because guessLine suspends, so dialAsk appears only once the guess is
            // known.
            scope.launch { dialAsk = DialAsk(to, guessLine(to)?.oid) }
            return
        }
        phone.startCall(to, from)
    }

    /** The line a call to [dest] most likely goes out on: the last one used with it, the default, any. */
    suspend fun guessLine(dest: String): GroupMember? {
        val callable = phone.callableLines()
        // A failed lookup counts as no history and falls through to the default line.
        val last = runCatching { backend.lastLine(dest) }.getOrNull()
        return callable.firstOrNull { it.oid == last }
            ?: callable.firstOrNull { it.isDefault }
            ?: callable.firstOrNull()
    }

    fun setDefault(m: GroupMember, done: (String?) -> Unit) {
        switching = true
        scope.launch {
            val r = backend.setGroupDefault(m.oid)
            // Cleared before done runs, on success and on failure alike.
            switching = false
            r.onSuccess { g ->
                phone.markDefault(m.oid)
                groups = groups.map { if (it.gid == g.gid) g else it }
                done(null)
            }.onFailure { done(it.message ?: Strings.t("login_err_unavailable")) }
        }
    }

    fun voicemailHeard(id: String) {
        // Marked heard locally at once. A failed server call is swallowed and does not undo the
        // local mark.
        calls = calls.map { if (it.voicemailId == id) it.copy(voicemailRead = true) else it }
        scope.launch { runCatching { backend.voicemailHeard(id) } }
    }

    // ---- contacts ----

    fun nameOf(number: String): String? {
        val key = numberKey(number)
        // An empty key never matches, not even a contact whose number also reduces to an empty
        // key.
        if (key.isEmpty()) return null
        return contacts.firstOrNull { numberKey(it.number) == key }?.name?.takeIf { it.isNotBlank() }
    }

    fun titleOf(number: String): String = nameOf(number) ?: prettyNumber(number)

    fun addContact(name: String, number: String, done: (Boolean) -> Unit = {}): Job = scope.launch {
        val r = backend.addContact(name.trim(), dialString(number))
        // On success the list is fetched again from the server rather than the contact being
        // inserted locally.
        if (r.isSuccess) refreshContacts() else failed(r)
        done(r.isSuccess)
    }

    /** With [sync] the change shows at once and is undone if the server refuses it. */
    fun updateContact(
        c: Contact, name: String, number: String, favorite: Boolean = c.favorite,
        sync: Boolean = false, done: (Boolean) -> Unit = {},
    ): Job {
        val changed = c.copy(name = name.trim(), number = dialString(number), favorite = favorite)
        // Only with sync does the change show at once; otherwise the list changes after the server
        // answers.
        if (sync) contacts = contacts.map { if (it.id == c.id) changed else it }
        return scope.launch {
            val r = backend.updateContact(c.id, changed.name, changed.number, favorite)
            if (r.isSuccess) refreshContacts()
            else {
                // Puts back the contact exactly as it was before the edit.
                if (sync) contacts = contacts.map { if (it.id == c.id) c else it }
                failed(r)
            }
            done(r.isSuccess)
        }
    }

    fun deleteContact(c: Contact, done: (Boolean) -> Unit = {}): Job = scope.launch {
        val r = backend.deleteContact(c.id)
        if (r.isSuccess) refreshContacts() else failed(r)
        done(r.isSuccess)
    }

    // ---- texts ----

    /** The text line matching this account's number, else the first one, else "". */
    fun defaultTextLine(): String =
        myNumber?.let { n -> textLines.firstOrNull { numberKey(it) == numberKey(n) } }
            ?: textLines.firstOrNull() ?: ""

    fun textLineOf(line: String?): String =
        line?.let { l -> textLines.firstOrNull { numberKey(it) == numberKey(l) } } ?: defaultTextLine()

    fun send(from: String, to: String, body: String, done: (Boolean) -> Unit): Job = scope.launch {
        val r = backend.sendText(from, dialString(to), body)
        if (r.isSuccess) {
            loadTexts()
            // Runs as a child, so done fires after the first reload without waiting for this one.
            launch { reloadTextsAfterSend() }
        } else failed(r)
        done(r.isSuccess)
    }

    fun markRead(peer: String, line: String?) {
        val key = numberKey(peer)
        // A null line matches texts sent to any of this account's numbers.
        val mine = line?.let { numberKey(it) }
        fun hit(m: Message) = m.direction == Direction.INBOUND && !m.read &&
            numberKey(m.fromNumber) == key && (mine == null || numberKey(m.toNumber) == mine)
        // With nothing unread from this peer, there is no local change and no server call.
        if (texts.none(::hit)) return
        texts = texts.map { if (hit(it)) it.copy(read = true) else it }
        scope.launch { backend.markRead(peer, line) }
    }

    /** Opens the conversation with [peer] on the line it already uses; [body] becomes its draft. */
    fun openThread(peer: String, body: String? = null) {
        val t = threads.firstOrNull { numberKey(it.peer) == numberKey(peer) }
        // An existing thread keeps its own line and peer form. A new one uses the default text
        // line, which may be "".
        val line = t?.line ?: defaultTextLine()
        nav.openThread(t?.peer ?: peer, line)
        // The draft is keyed by the line and the peer exactly as passed in.
        if (body != null) nav.drafts[ThreadKey.of(line, peer).toString()] = body
    }

    fun deleteTexts(ids: List<String>, done: (Boolean) -> Unit = {}): Job = scope.launch {
        val r = backend.deleteTexts(ids)
        // On success the texts are dropped locally without a reload.
        if (r.isSuccess) texts = texts.filterNot { it.id in ids } else failed(r)
        done(r.isSuccess)
    }

    /** Deletes the conversation as far as it is shown here. */
    fun deleteThread(t: TextThread, done: (Boolean) -> Unit = {}): Job = scope.launch {
        // Ids are captured before the request, so texts that arrive meanwhile are not removed
        // locally.
        val shown = textsOf(texts, t.key).map { it.id }
        val r = backend.deleteConversation(t.peer, t.line, t.last.id, shown)
        if (r.isSuccess) texts = texts.filterNot { it.id in shown } else failed(r)
        done(r.isSuccess)
    }

    private fun failed(r: Result<*>) {
        Toast.show(r.exceptionOrNull()?.message ?: Strings.t("login_err_unavailable"))
    }

    private companion object {
        // Chronological; equal times put "m9" before "m10".
        val TEXT_ORDER = MessageIdComparator(MessageIdLengthComparator(MessageSentAtComparator()))
        // How long "later" hides an optional update.
        const val LATER_MS = 3L * 24 * 60 * 60 * 1000
    }
}
