package net.torrerio.desktop.feature

import com.ibm.icu.util.TimeZone
import kotlin.math.abs

/** Canonical id for the given zone id, or the id itself when it can't be resolved. */
fun canonZone(id: String): String = runCatching { TimeZone.getCanonicalID(id) }.getOrNull() ?: id

/**
 * Minutes are shown only when nonzero; any leftover seconds are dropped. For example, 19800 gives
 * "UTC+5:30", -12600 gives "UTC−3:30", and 0 gives "UTC+0". The minus is U+2212, so this text
 * differs from a typed '-'.
 */
fun offsetText(seconds: Int): String {
    val h = abs(seconds) / 3600
    val m = (abs(seconds) % 3600) / 60
    val sign = if (seconds < 0) "\u2212" else "+" // unicode minus for display
    return "UTC$sign$h" + if (m != 0) ":" + m.toString().padStart(2, '0') else ""
}
