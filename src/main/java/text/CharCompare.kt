package text

/**
 * Character equality used by regionMatches.
 */
object CharCompare {
    @JvmStatic
    fun equal(a: Char, b: Char, ignoreCase: Boolean): Boolean = a.equals(b, ignoreCase)
}
