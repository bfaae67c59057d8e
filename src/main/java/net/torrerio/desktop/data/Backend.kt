package net.torrerio.desktop.data

import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineChoices
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.Usage
import com.torrerio.shared.model.User
import com.torrerio.shared.network.ReleaseDto
import com.torrerio.shared.network.UserDto
import com.torrerio.shared.repository.TextsPeek

/**
 * Every remote action the UI performs, as one seam. The `kept*` functions
 * return the last cached value, if any; the suspending ones fetch.
 */
internal interface Backend {
    /** Whether a session is currently held. */
    fun signedIn(): Boolean

    /**
     * Signs in with an account name and password; the result is a SignIn value for the caller to
     * inspect rather than a Result.
     */
    suspend fun signIn(account: String, password: String): SignIn

    /**
     * Selects a single line for the session; failure comes back in the Result instead of being
     * thrown.
     */
    suspend fun useLine(line: Line): Result<Unit>
    /**
     * Selects a whole group of lines at once.
     */
    suspend fun useGroup(group: LineGroup): Result<Unit>

    /** Cancel a pending line choice without signing out. */
    fun cancelChoice()
    fun signOut()
    /**
     * Differs from signOut; callers choose which one ends the session.
     */
    fun dropSession()
    fun keptChoices(): LineChoices?
    suspend fun choices(): Result<LineChoices>

    /**
     * Null means nothing is cached yet, while an empty list is a cached answer of no numbers.
     */
    fun keptNumbers(): List<PhoneNumber>?
    suspend fun numbers(): Result<List<PhoneNumber>>

    fun keptCalls(): List<CallLogEntry>?
    suspend fun calls(): Result<List<CallLogEntry>>

    fun keptTexts(): List<Message>?
    suspend fun texts(): Result<List<Message>>

    /** Last-known delivery state per text id. */
    fun textStatuses(): Map<String, String>

    /** Cheap change check for the texts panel. */
    suspend fun peekTexts(): Result<TextsPeek>

    /** Marks the conversation with [peer] read; returns how many rows were cleared. */
    suspend fun markRead(peer: String, line: String?): Result<Int>
    /**
     * Sends a text from one of the user's numbers to the given number.
     */
    suspend fun sendText(from: String, to: String, body: String): Result<Unit>

    /** Deletes the given texts; returns how many were removed. */
    suspend fun deleteTexts(ids: List<String>): Result<Int>

    /**
     * Deletes the conversation with [peer], up to [upTo], together with the
     * [shown] ids; returns how many were removed.
     */
    suspend fun deleteConversation(peer: String, line: String?, upTo: String?, shown: List<String>): Result<Int>

    /**
     * Numbers that can send texts; null until first fetched.
     */
    fun keptTextLines(): List<String>?
    suspend fun textLines(): Result<List<String>>
    fun keptContacts(): List<Contact>?
    suspend fun contacts(): Result<List<Contact>>
    suspend fun addContact(name: String, number: String): Result<Unit>
    suspend fun updateContact(id: String, name: String, number: String, favorite: Boolean): Result<Unit>
    suspend fun deleteContact(id: String): Result<Unit>
    fun keptUsage(): Usage?
    suspend fun usage(): Result<Usage>
    /**
     * Makes the group member with this oid the default and returns the updated group.
     */
    suspend fun setGroupDefault(oid: Long): Result<LineGroup>
    /**
     * Id of the line last used with this peer.
     */
    suspend fun lastLine(peer: String): Long?
    /**
     * Unlike the other fetches this returns the value directly, so failures surface as exceptions.
     */
    suspend fun latestRelease(): ReleaseDto?
    suspend fun voicemailHeard(id: String)

    /** Raw audio bytes for a voicemail. */
    suspend fun voicemailAudio(id: String): ByteArray?
}

/** Falls back to "first last" when the display name is blank. */
internal fun UserDto.toUser() = User(
    id = id,
    email = email,
    firstName = firstName,
    lastName = lastName,
    displayName = displayName.ifBlank { "$firstName $lastName".trim() },
    plan = plan,
    emailVerified = emailVerified,
)
