/*
 * Splits the search input into the index ranges between successive delimiter matches, computing
 * one range ahead so hasNext and next share a single lookup.
 */
package strings

import sequences.SearchState

import java.util.NoSuchElementException

class DelimitedRangeIterator(
    private val sequence: SearchState
) : Iterator<IntRange> {

    // Iteration states:
    //   -1 -> not yet calculated nextItem/nextState
    //   as usual: 0 -> end of collection, 1 -> nextItem is ready
    private var nextState: Int = -1
    private var currentStartIndex: Int = 0
    private var nextSearchIndex: Int = 0
    private var nextItem: IntRange? = null

    init {
        currentStartIndex = 0.coerceIn(0, sequence.input.length)
        nextSearchIndex = currentStartIndex
    }

    private fun calcNext() {
        val input = sequence.input
        // A negative search index means the final range was already produced.
        if (nextSearchIndex < 0) {
            nextState = 0
            nextItem = null
        } else {
            // This is reached after a zero-length match at the very end, and the last range is
            // then empty (length..lastIndex).
            if (nextSearchIndex > input.length) {
                nextItem = currentStartIndex..input.lastIndex
                nextSearchIndex = -1
            } else {
                // For "a,b" with a one-character match at 1, this gives 0..0 and a new start of 2;
                // the next lookup finds nothing, which gives the final range 2..2.
                val match = sequence.getNextMatch(input, nextSearchIndex)
                if (match == null) {
                    nextItem = currentStartIndex..input.lastIndex
                    nextSearchIndex = -1
                } else {
                    val (index, length) = match
                    nextItem = currentStartIndex until index
                    currentStartIndex = index + length
                    // A zero-length match would be found again at the same index, so the search
                    // moves one past it.
                    nextSearchIndex = currentStartIndex + (if (length == 0) 1 else 0)
                }
            }

            nextState = 1
        }
    }

    override fun hasNext(): Boolean {
        if (nextState == -1)
            calcNext()
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1)
            calcNext()
        if (nextState == 0)
            throw NoSuchElementException()
        val result = nextItem as IntRange
        nextItem = null
        nextState = -1
        return result
    }
}
