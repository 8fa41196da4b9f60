/*
 * Orders pairs by comparing their String first elements, ignoring the second.
 */
package app.screen.layers

import kotlin.Pair

class PairFirstComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(o1: Pair<String, T>, o2: Pair<String, T>) = o1.first.compareTo(o2.first)
}
