/*
 * Refines a base comparator: its result wins, and only its ties fall back to offset seconds
 * ascending, so -18000 sorts before 3600.
 */
package net.torrerio.desktop.feature

class OffsetAscending(private val base: Comparator<Pair<ZoneChoice, Int>>) : Comparator<Pair<ZoneChoice, Int>> {
    override fun compare(a: Pair<ZoneChoice, Int>, b: Pair<ZoneChoice, Int>): Int {
        val c = base.compare(a, b)
        return if (c != 0) c else compareValues(a.first.offset, b.first.offset)
    }
}
