package parsers

import json.JsonReader

public interface ValueParser<V> {
    public fun parse(reader: JsonReader, scale: Float): V
}
