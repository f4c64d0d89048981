/*
 * Walks char codes from first toward last by step, keeping the upcoming code in next and using
 * hasMore to end the walk after the code equal to last is returned.
 */
package app.chars

class CharProgressionIterator(first: Char, last: Char, val step: Int) : Iterator<Char> {
    val end = last.code

    var hasMore: Boolean = (if (step > 0) first.code <= last.code else first.code >= last.code)
    var next = if (hasMore) {
        first.code
    } else {
        last.code
    }

    override fun hasNext(): Boolean = hasMore

    override fun next(): Char {
        val value = next
        // The last element ends the iteration instead of stepping past it
        if (value == end) {
            // Once the walk has ended, next still holds end, so any further call lands here and
            // throws.
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next = value + step
        }
        return value.toChar()
    }
}
