/*
 * Refines a base comparator: on its ties, popular entries come first, because the swapped
 * arguments put true before false.
 */
package net.torrerio.desktop.feature

class PopularDescending(private val base: Comparator<Pair<ZoneChoice, Int>>) : Comparator<Pair<ZoneChoice, Int>> {
    override fun compare(a: Pair<ZoneChoice, Int>, b: Pair<ZoneChoice, Int>): Int {
        val c = base.compare(a, b)
        return if (c != 0) c else compareValues(b.first.popular, a.first.popular)
    }
}
