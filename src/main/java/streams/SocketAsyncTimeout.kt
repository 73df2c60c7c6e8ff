package streams

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import okio.AsyncTimeout

/**
 * Closes the socket when the deadline passes, so that a blocked read or write returns.
 */
public class SocketAsyncTimeout(private val socket: Socket) : AsyncTimeout() {
    override fun newTimeoutException(cause: IOException?): IOException =
        SocketTimeoutException("timeout").apply { if (cause != null) initCause(cause) }

    /**
     * Closing from the watchdog makes blocked socket calls fail, and they surface as the timeout
     * exception.
     */
    override fun timedOut() {
        socket.close()
    }
}
