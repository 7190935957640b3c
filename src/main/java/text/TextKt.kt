package text

/**
 * Index of the last character in the character sequence, or -1 if it is empty.
 */
public val CharSequence.lastIndex: Int
    get() = this.length - 1

public fun CharSequence.regionMatches(
            thisOffset: Int,
            other: CharSequence,
            otherOffset: Int,
            length: Int,
            ignoreCase: Boolean): Boolean {
        // A negative offset or a region that would run past the end of either sequence returns
        // false instead of throwing. For example, length 3 on "abcd" at thisOffset 2 fails because
        // 2 > 4 - 3.
        if ((otherOffset < 0) or (thisOffset < 0) or (thisOffset > this.length - length) || (otherOffset > other.length - length)) return false
        // A length of 0 gives the empty range 0..-1, so an empty region always matches.
        for (index in 0..length-1) {
            if (!CharCompare.equal(this[thisOffset + index], other[otherOffset + index], ignoreCase)) return false
        }
        return true
    }

 /**
 * Finds the first index (or the last one when [last] is set) in the [CharSequence] at which
 * the specified [substring] occurs, searching from [startIndex] towards [endIndex], and
 * returns it. If [substring] does not occur in the [CharSequence], returns -1.
 */
private fun CharSequence.indexOfCharSequence(substring: CharSequence, startIndex: Int, endIndex: Int, ignoreCase: Boolean, last: Boolean = false): Int {

    // The forward range clamps to 0..length, and the end is inclusive. For example, "hello" with
    // start -2 and end 10 gives 0..5. At index 5 only an empty substring passes the bounds check.
    val indices = if (!last) startIndex.coerceAtLeast(0)..endIndex.coerceAtMost(length) else startIndex.coerceAtMost(this.lastIndex) downTo endIndex.coerceAtLeast(0)

    if (this is String && substring is String) {
        // both are Strings, so the String overload of regionMatches is used
        for (index in indices) {
            if (substring.regionMatches(0, this, index, substring.length, ignoreCase))
                return index
        }
    } else {
        for (index in indices) {
            if (substring.regionMatches(0, this, index, substring.length, ignoreCase))
                return index
        }
    }
    return -1
}

/**
 * Returns the index of the first occurrence of [string] at or after [startIndex], or -1 if there is none.
 */
public fun CharSequence.indexOf2(string: String, startIndex: Int = 0, ignoreCase: Boolean = false): Int =
        if (!ignoreCase && this is String)
            (this as java.lang.String).indexOf(string, startIndex)
        else
            indexOfCharSequence(string, startIndex, length, ignoreCase)

/**
 * Returns `true` if this char sequence contains the specified [other] sequence of characters as substring.
 *
 * @param ignoreCase `true` to ignore character case when comparing strings. By default `false`.
 */
public fun CharSequence.contains2(other: CharSequence, ignoreCase: Boolean = false): Boolean =
        if (other is String)
            /**
             * A String argument goes through indexOf2, which uses java.lang.String.indexOf when
             * the search is case-sensitive and the receiver is a String.
             */
            indexOf2(other, ignoreCase = ignoreCase) >= 0
        else
            indexOfCharSequence(other, 0, this.length, ignoreCase) >= 0
