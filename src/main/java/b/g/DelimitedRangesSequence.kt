/*
 * Lazily cuts a character sequence into the index ranges between delimiter matches. getNextMatch
 * returns a match's start and length, or null when there are no more. Each iterator works out one
 * range ahead in calcNext and caches it, and nextState tells hasNext and next whether a search is
 * still due, so each range is found exactly once. When limit is positive, the limit-th range is
 * the last one and spans the rest of the input.
 */
package b.g

/**
 * A Sequence that returns the ranges of the given input sequence that are split by the specified delimiter.
 */
private class DelimitedRangesSequence(
    private val input: CharSequence,
    private val startIndex: Int,
    private val limit: Int,
    private val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {

    /**
     * Each call returns a fresh iterator with its own state, so the sequence can be iterated more
     * than once.
     */
    override fun iterator(): Iterator<IntRange> = object : Iterator<IntRange> {
        /** -1 for need to search, 0 for nextItem not found, 1 for nextItem found. */
        var nextState: Int = -1
        var nextItem: IntRange? = null

        /** The start index of the next range relative to the [input], -1 if the end is reached. */
        var nextStartIndex: Int = startIndex.coerceIn(0, input.length)

        /** The search position of the next match relative to the [input]. */
        var nextSearchIndex: Int = nextStartIndex

        /** The number of ranges yielded so far. */
        var counter: Int = 0

        // Sets nextState to 0 once the end has been passed, otherwise to 1 with nextItem holding
        // the range.
        private fun calcNext() {
            if (nextSearchIndex < 0) {
                nextState = 0
                nextItem = null
            } else {
                // counter only increments when limit > 0. The limit-th range takes the rest of the
                // input. The search index passes input.length only after a zero-length match at
                // the end.
                if (limit > 0 && ++counter >= limit || nextSearchIndex > input.length) {
                    // For example, splitting "a,b,c" on "," with limit 2: the first call yields
                    // 0..0 and searches on from 2. The second call brings counter to 2 and yields
                    // 2..4, so the second comma stays inside the last range.
                    nextItem = nextStartIndex..input.lastIndex
                    nextSearchIndex = -1
                } else {
                    val match = getNextMatch(input, nextSearchIndex)
                    if (match == null) {
                        // With no more matches, the tail from nextStartIndex becomes the last
                        // range, for example 2..2 for "a,b" after the comma at 1. The -1 then ends
                        // the iteration on the following call.
                        nextItem = nextStartIndex..input.lastIndex
                        nextSearchIndex = -1
                    } else {
                        // A match at nextStartIndex gives an empty range, such as 2..1.
                        nextItem = nextStartIndex..match.first - 1
                        nextStartIndex = match.first + match.second
                        // A zero-length match would be found again at the same spot, so the search
                        // moves one place ahead while the next range still starts at the match.
                        nextSearchIndex = nextStartIndex + (if (match.second == 0) 1 else 0)
                    }
                }
                nextState = 1
            }
        }

        override fun next(): IntRange {
            if (nextState == -1)
                calcNext()
            if (nextState == 0)
                throw NoSuchElementException()
            // nextState is only 1 right after calcNext has set nextItem.
            val result = nextItem as IntRange
            nextItem = null
            nextState = -1
            return result
        }

        override fun hasNext(): Boolean {
            // Calling hasNext again before next finds state 1 and does not search again, so no
            // range is skipped or computed twice.
            if (nextState == -1)
                calcNext()
            return nextState == 1
        }
    }
}
