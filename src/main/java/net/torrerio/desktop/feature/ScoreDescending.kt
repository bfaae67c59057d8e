package net.torrerio.desktop.feature

/** Orders search hits by score, highest first. */
class ScoreDescending : Comparator<Pair<ZoneChoice, Int>> {
    /**
     * Arguments are swapped so that the higher score sorts first; equal scores give 0, which
     * leaves the tie to any wrapping comparator.
     */
    override fun compare(a: Pair<ZoneChoice, Int>, b: Pair<ZoneChoice, Int>) = compareValues(b.second, a.second)
}
