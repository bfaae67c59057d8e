package net.torrerio.desktop.feature

import net.torrerio.desktop.ui.latinKey

// Ties are broken by the Latin sort key of the name.
class LatinNameAscending(private val base: Comparator<Pair<ZoneChoice, Int>>) : Comparator<Pair<ZoneChoice, Int>> {
    /**
     * Name order only decides when base returns 0, so any earlier score or offset ordering is
     * kept.
     */
    override fun compare(a: Pair<ZoneChoice, Int>, b: Pair<ZoneChoice, Int>): Int {
        val c = base.compare(a, b)
        // Comparing sort keys instead of raw names makes the order follow latinKey rather than the
        // raw characters.
        return if (c != 0) c else compareValues(latinKey(a.first.name), latinKey(b.first.name))
    }
}
