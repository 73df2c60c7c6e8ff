package streams

import okio.AsyncTimeout
import okio.Sink

/**
 * Runs every write, flush and close of [sink] under [timeout], and returns it from timeout().
 */
public class TimeoutSink(timeout: AsyncTimeout, sink: Sink) : Sink by timeout.sink(sink)
