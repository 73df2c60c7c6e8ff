/*
 * Adapts a blocking InputStream to an okio Source, copying at most 8192 bytes per call through a
 * fresh array.
 */
package streams

import java.io.InputStream
import okio.Buffer
import okio.Source
import okio.Timeout

/**
 * Reads from [input], checking [timeout] before each read. Returns -1 at the stream's end.
 */
public class InputStreamSource(private val input: InputStream, private val timeout: Timeout) : Source {
    override fun read(sink: Buffer, byteCount: Long): Long {
        // A zero-byte request returns at once, without checking the timeout.
        if (byteCount == 0L) {
            return 0L
        }
        timeout.throwIfReached()
        // For example, a request for 20000 bytes reads up to 8192 of them.
        val bytes = ByteArray(minOf(byteCount, 8192L).toInt())
        val read = input.read(bytes)
        if (read == -1) {
            return -1L
        }
        sink.write(bytes, 0, read)
        return read.toLong()
    }

    override fun close(): Unit = input.close()

    override fun timeout(): Timeout = timeout
}
