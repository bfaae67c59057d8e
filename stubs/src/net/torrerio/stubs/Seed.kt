// Stand-in for the gateway's account database: the shape of stubs/seed.json, which the local
// stand-in (StandIn.kt) loads into memory at start. Development and tests only; never shipped.
package net.torrerio.stubs

import com.torrerio.shared.model.Direction
import kotlinx.serialization.Serializable

@Serializable
class Seed(
    /** The SIP domain the accounts register in. */
    val domain: String,
    val accounts: List<SeedAccount>,
    val release: SeedRelease? = null,
)

/** One account: sign-in name, e-mail and password, SIP credentials, lines or line groups, and what it holds. */
@Serializable
class SeedAccount(
    val account: String,
    val email: String,
    val password: String,
    val firstName: String,
    val lastName: String,
    val plan: String,
    val sipUser: String,
    val sipPassword: String,
    val minutesIncluded: Int? = null,
    val textsIncluded: Int? = null,
    val lines: List<SeedLine> = emptyList(),
    val groups: List<SeedGroup> = emptyList(),
    val contacts: List<SeedContact> = emptyList(),
    val texts: List<SeedText> = emptyList(),
    val calls: List<SeedCall> = emptyList(),
)

/** A number; [minutesUsed]/[textsUsed] are this period's use before the stand-in started. */
@Serializable
class SeedLine(
    val oid: Long,
    val e164: String,
    val note: String? = null,
    val canText: Boolean = true,
    val isDefault: Boolean = false,
    val minutesUsed: Int = 0,
    val textsUsed: Int = 0,
)

@Serializable
class SeedGroup(val gid: Long, val display: String, val note: String? = null, val plan: String = "group", val members: List<SeedLine>)

@Serializable
class SeedContact(val name: String, val number: String, val favorite: Boolean = false)

/** A text on [line] with [peer], [minutesAgo] before the stand-in started. */
@Serializable
class SeedText(
    val peer: String,
    val line: String,
    val direction: Direction,
    val body: String,
    val minutesAgo: Long,
    val read: Boolean = true,
)

/** A call on [line] with [peer]; [voicemailSec] > 0 left a voicemail of that length. */
@Serializable
class SeedCall(
    val peer: String,
    val line: String,
    val direction: Direction,
    val status: String,
    val minutesAgo: Long,
    val durationSec: Int = 0,
    val voicemailSec: Int = 0,
    val voicemailRead: Boolean = false,
)

/** The newest build, offered to every platform; [path] is served relative to the stand-in. */
@Serializable
class SeedRelease(
    val versionCode: Int,
    val versionName: String,
    val path: String,
    val notes: String,
    val notesEn: String,
    val minCode: Int,
    val size: Long? = null,
)
