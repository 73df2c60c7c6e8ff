/*
 * Contract for reading a V from a JsonReader, given a scale.
 */
package parsers

import com.squareup.moshi.JsonReader

public interface ValueParser<V> {
    public fun parse(reader: JsonReader, scale: Float): V
}
