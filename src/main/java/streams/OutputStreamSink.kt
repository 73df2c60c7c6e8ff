/*
 * Adapts an OutputStream to an okio Sink, moving buffered bytes out in chunks of at most 8192.
 */
package streams

import java.io.OutputStream
import okio.Buffer
import okio.Sink
import okio.Timeout

/**
 * Writes to [out], checking [timeout] before each chunk.
 */
public class OutputStreamSink(private val out: OutputStream, private val timeout: Timeout) : Sink {
    override fun write(source: Buffer, byteCount: Long) {
        var remaining = byteCount
        // For example, 20000 bytes go out as 8192, 8192 and 3616, with a timeout check before each
        // chunk.
        while (remaining > 0L) {
            timeout.throwIfReached()
            val chunk = minOf(remaining, 8192L)
            source.writeTo(out, chunk)
            remaining -= chunk
        }
    }

    override fun flush(): Unit = out.flush()

    override fun close(): Unit = out.close()

    override fun timeout(): Timeout = timeout
}
