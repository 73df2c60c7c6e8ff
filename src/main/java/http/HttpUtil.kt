package http

/**
 * Each hex digit maps to 0..15; anything else gives -1 and nothing throws.
 */
public object HttpUtil {
    /**
     * The value of a hexadecimal digit, or -1 when the character is none.
     */
    @JvmStatic
    public fun parseHexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
