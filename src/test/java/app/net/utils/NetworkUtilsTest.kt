/*
 * Plain JVM tests of NetworkUtils covering several areas: host canonicalisation for IPv6 literals
 * and host names, okio adapters over sockets and streams with timeouts, recognition of the
 * getsockname error, range helpers, Result failure helpers, scaled JSON parsing, map construction
 * and wrapping modulo 65536. The file-level suppression lets the tests name internal declarations
 * such as CompletedExceptionally and Result.Failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.net.utils

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletedExceptionally
import okio.Buffer
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkUtilsTest {

    /**
     * toCanonicalHost is a member extension, so it can only be called inside NetworkUtils' scope.
     */
    private fun canonical(host: String): String? = with(NetworkUtils) { host.toCanonicalHost() }

    @Test
    fun ipv6LiteralsTakeTheirCanonicalForm() {
        // Brackets are dropped and the longest run of zero groups becomes "::". Here two runs tie
        // at two groups each, and the first run is the one compressed.
        assertEquals("2001:db8::1:0:0:1", canonical("[2001:db8:0:0:1:0:0:1]"))
        assertEquals("2001:db8::1", canonical("2001:0DB8:0000:0000:0000:0000:0000:0001"))
        assertEquals("::1", canonical("::1"))
        assertEquals("1::", canonical("1::"))
        assertEquals("::", canonical("::"))
        // Single zero groups are never shortened.
        assertEquals("1:0:1:0:1:0:1:0", canonical("1:0:1:0:1:0:1:0"))
        // An IPv4-mapped address comes back in dotted IPv4 form. An IPv4-compatible address stays
        // IPv6, with 1.2 becoming 0x0102 and 3.4 becoming 0x0304.
        assertEquals("1.2.3.4", canonical("::ffff:1.2.3.4"))
        assertEquals("::102:304", canonical("::1.2.3.4"))
    }

    @Test
    fun malformedIpv6LiteralsAreRefused() {
        for (host in listOf(":::", "1::2::3", "1:2:3:4:5:6:7:8:9", "12345::", "1:2", ":1::", "::1.2.3",
            "::1.2.3.04", "::1.2.3.256", "::1.2.3.4.5", "1:2:3:4:5:6:7:1.2.3.4", "::g")) {
            assertNull(host, canonical(host))
        }
        // Only the characters from index 1 up to 5 are decoded, which is the "1::2" inside the
        // brackets.
        assertEquals(InetAddress.getByName("1::2"), NetworkUtils.decodeIpv6(1, 5, "[1::2]"))
    }

    @Test
    fun hostNamesBecomeLowerCaseAscii() {
        // Names are lower-cased and a non-ASCII label becomes its xn-- form. An empty name and
        // names containing a space or '#' give null.
        assertEquals("example.com", canonical("ExAmple.COM"))
        assertEquals("xn--bcher-kva.de", canonical("bücher.de"))
        assertNull(canonical(""))
        assertNull(canonical("a b.com"))
        assertNull(canonical("a#b.com"))
    }

    /**
     * The ten-second limit stops the test from hanging if the read timeout never fires.
     */
    @Test(timeout = 10_000)
    fun socketSinkAndSourceCarryBytesAndTimeOut() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(server.inetAddress, server.localPort).use { client ->
                server.accept().use { peer ->
                    NetworkUtils.sink(client).buffer().writeUtf8("ping").flush()
                    assertEquals("ping", NetworkUtils.source(peer).buffer().readUtf8(4))

                    // The peer never writes, so this read blocks. The test expects it to end with
                    // SocketTimeoutException after 200 ms, and expects the client socket to be
                    // closed, since closing is what unblocks the read.
                    val source = NetworkUtils.source(client)
                    source.timeout().timeout(200, TimeUnit.MILLISECONDS)
                    assertThrows(SocketTimeoutException::class.java) { source.buffer().readByte() }
                    assertTrue(client.isClosed)
                }
            }
        }
    }

    @Test
    fun inputStreamSourceReadsToTheEnd() {
        // 20000 bytes takes more than two 8192-byte reads, so both the chunking and the -1 at the
        // end are exercised.
        val bytes = ByteArray(20000) { it.toByte() }
        val source = with(NetworkUtils) { ByteArrayInputStream(bytes).source() }
        assertTrue(bytes.contentEquals(source.buffer().readByteArray()))
    }

    @Test
    fun getsocknameErrorNeedsItsMessageAndACause() {
        // A match needs both the "getsockname failed" message and a non-null cause.
        assertTrue(NetworkUtils.isAndroidGetsocknameError(AssertionError("getsockname failed", Exception())))
        assertFalse(NetworkUtils.isAndroidGetsocknameError(AssertionError("getsockname failed")))
        assertFalse(NetworkUtils.isAndroidGetsocknameError(AssertionError("other", Exception())))
    }

    @Test
    fun untilEndsBeforeItsBound() {
        with(NetworkUtils) {
            // The upper bound is excluded, equal bounds give an empty range, and 0 until
            // Int.MIN_VALUE is empty rather than wrapping around.
            assertEquals(listOf(3, 4, 5), (3 until 6).toList())
            assertTrue((5 until 5).isEmpty())
            assertTrue((0 until Int.MIN_VALUE).isEmpty())
        }
    }

    @Test
    fun stepKeepsDirectionAndRefusesNonPositive() {
        with(NetworkUtils) {
            // The last value never passes the end: 0..10 by 3 stops at 9, and a descending
            // progression stays descending (10, 6, 2).
            assertEquals(listOf(0, 3, 6, 9), (0..10).step(3).toList())
            assertEquals(listOf(10, 6, 2), (10 downTo 0).step(4).toList())
            assertThrows(IllegalArgumentException::class.java) { (0..10).step(0) }
        }
    }

    @Test
    fun failuresAreMadeRecognisedAndThrown() {
        val error = IllegalStateException("boom")
        // Each helper passes the same exception instance through rather than a copy.
        // throwOnFailure does nothing for null or a plain value.
        assertSame(error, NetworkUtils.createFailure(error).exception)
        assertSame(error, (NetworkUtils.stateToResult(CompletedExceptionally(error)) as Result.Failure).exception)
        assertEquals("done", NetworkUtils.stateToResult("done"))
        assertSame(error, assertThrows(IllegalStateException::class.java) {
            NetworkUtils.throwOnFailure(NetworkUtils.createFailure(error))
        })
        NetworkUtils.throwOnFailure(null)
        NetworkUtils.throwOnFailure("done")
    }

    @Test
    fun parseScalesNumbersAndRefusesOtherValues() {
        // 2.5 scaled by 2 gives 5. Objects, booleans and strings throw JsonDataException.
        assertEquals(5f, NetworkUtils.INSTANCE.parse(JsonReader.of(Buffer().writeUtf8("2.5")), 2f))
        for (json in listOf("{}", "true", "\"abc\"")) {
            assertThrows(JsonDataException::class.java) { NetworkUtils.INSTANCE.parse(JsonReader.of(Buffer().writeUtf8(json)), 2f) }
        }
    }

    @Test
    fun constructGivesANewOrderedMapEachCall() {
        @Suppress("UNCHECKED_CAST")
        val map = NetworkUtils.INSTANCE.construct() as MutableMap<Any, Any>
        map["b"] = 1
        map["a"] = 2
        // Keys keep insertion order, "b" before "a", instead of being sorted.
        assertEquals(listOf("b", "a"), map.keys.toList())
        assertNotSame(map, NetworkUtils.INSTANCE.construct())
    }

    @Test
    fun floorMod65536WrapsIntoRange() {
        // The result lies in 0 to 65535, for example -1 gives 65535 and 70000 - 65536 gives 4464.
        assertEquals(65535, NetworkUtils.floorMod65536(-1))
        assertEquals(0, NetworkUtils.floorMod65536(-65536))
        assertEquals(4464, NetworkUtils.floorMod65536(70000))
    }
}
