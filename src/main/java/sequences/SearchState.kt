package sequences

import strings.DelimitedRangeIterator

/** The ranges of input between the occurrences of delimiter. */
class SearchState(val input: CharSequence, private val delimiter: String) : Sequence<IntRange> {
    /** Index and length of the next delimiter at or after from, or null. */
    fun getNextMatch(input: CharSequence, from: Int): Pair<Int, Int>? {
        val index = input.indexOf(delimiter, from)
        return if (index < 0) null else index to delimiter.length
    }

    override fun iterator(): Iterator<IntRange> = DelimitedRangeIterator(this)
}
