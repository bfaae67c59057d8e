package net.torrerio.desktop.feature

import java.time.ZoneId

/** A catalog entry (timezone) the user can pick. */
class ZoneChoice internal constructor(
    val id: String,           // canonical zone id
    val zone: ZoneId,
    val name: String,         // display name
    val country: String?,     // country name, or null when there is none
    val offset: Int,          // offset seconds (for grouping & display)
    val popular: Boolean,     // quick-access pick
) {
    // Match index: lowercased name words, and searchable numeric strings
    // (offset text and phone area/calling codes).
    internal var words: List<String> = emptyList()
    /**
     * Holds exact strings only; score() tests membership, so an offset query must match a stored
     * form character for character.
     */
    internal var numbers: Set<String> = emptySet()

    /** search relevance: 3 exact, 2 prefix, 1 contains, 0 none. */
    fun score(term: String): Int {
        // Numeric queries (digits plus '+', '-', ':') only match the numeric strings exactly,
        // not through the word scoring.
        if (term.any { it.isDigit() } && term.all { it.isDigit() || it == '+' || it == '-' || it == ':' }) {
            // A numeric term never falls through to word scoring, so "12" cannot partially match a
            // name word.
            return if (term in numbers) 3 else 0
        }
        var best = 0
        for (w in words) {
            val s = when {
                w == term -> 3
                w.startsWith(term) -> 2
                w.contains(term) -> 1
                else -> 0
            }
            // Stops at 3 because no word can score higher; otherwise the highest score among all
            // words wins.
            if (s > best) { best = s; if (best == 3) break }
        }
        return best
    }
}
