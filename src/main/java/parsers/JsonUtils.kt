package parsers

import com.squareup.moshi.JsonReader

/**
 * The number is read as a double and then narrowed, so precision beyond float is lost.
 */
public object JsonUtils {
    /**
     * Reads the next number. Any other kind of value throws a JsonDataException.
     */
    @JvmStatic
    public fun valueFromObject(reader: JsonReader): Float = reader.nextDouble().toFloat()
}
