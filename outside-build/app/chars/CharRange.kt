/*
 * Gives char ranges value equality: any two empty ranges (start above end) are equal and hash to
 * -1, while non-empty ones compare by both ends.
 */
package app.chars

class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive) {

    override fun equals(other: Any?): Boolean {
        if (other is CharRange) {
            if (start > end && other.start > other.end)
                return true
            return start == other.start && end == other.end
        }
        return false
    }


    override fun hashCode(): Int {
        if (start > end)
            return -1
        // For example, 'a'..'c' hashes to 31 * 97 + 99 = 3106.
        return 31 * start.code + end.code
    }

    override fun toString(): String = "$start..$end"

    companion object {
        init {
            // An empty range is built once when the class is loaded
            CharRange(1.toChar(), 0.toChar())
        }
    }
}
