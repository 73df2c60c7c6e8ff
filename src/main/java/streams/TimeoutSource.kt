package streams

import okio.AsyncTimeout
import okio.Source

/**
 * Runs every read and close of [source] under [timeout], and returns it from timeout().
 */
public class TimeoutSource(timeout: AsyncTimeout, source: Source) : Source by timeout.source(source)
