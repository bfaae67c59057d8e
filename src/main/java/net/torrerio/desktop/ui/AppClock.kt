package net.torrerio.desktop.ui

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * The app's clock. Normally the system clock; demo mode pins it so the built-in data reads as
 * recent, and the pinned clock keeps running from there.
 */
object AppClock {
    // Offset from the system clock; zero until pinned.
    @Volatile private var shift: Duration = Duration.ZERO

    /** Zone pinned in place of the picked one and the computer's (see appZone); null when not pinned. */
    @Volatile var zone: ZoneId? = null

    fun now(): Instant = Instant.now().plus(shift)

    /** Makes now() read [at] at this moment and run on from it, in [zone] when given. */
    fun pin(at: Instant, zone: ZoneId?) {
        // Kept as an offset rather than a fixed instant, so now() keeps advancing after pinning;
        // pinning to 09:00 when the system reads 13:00 stores minus four hours.
        shift = Duration.between(Instant.now(), at)
        this.zone = zone
    }
}
