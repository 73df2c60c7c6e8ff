/*
 * Collects unrelated static helpers in one companion: IPv6 parsing and canonical host formatting,
 * okio-style sources and sinks over sockets and streams, overlay-permission checks and the
 * settings request, coroutine result unwrapping, range helpers and unit conversions.
 * toCanonicalHost is the main internal chain: any host containing a colon goes through decodeIpv6
 * and its 16 bytes are reprinted in compressed form, while other hosts go through IDN conversion
 * and a character filter. hasOverlayPermission picks a check by SDK level and system properties
 * and may hand off to checkMeizuOverlayPermission. stateToResult and throwOnFailure work as a pair
 * around Result.Failure, a Kotlin-internal type that the suppressions above make reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE")

package app.net.utils

import android.app.AppOpsManager
import android.app.AppOpsManager.MODE_ALLOWED
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import com.google.gson.internal.ObjectConstructor

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader

import http.HttpUtil

import java.io.IOException
import java.io.InputStream
import java.net.IDN
import java.net.InetAddress
import java.net.Socket
import java.util.Arrays
import java.util.Locale

import kotlin.jvm.internal.RomUtils

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.Symbol

import media.MediaUtil

import okio.Buffer
import okio.Timeout

import parsers.JsonUtils
import parsers.ValueParser

import streams.InputStreamSource
import streams.OutputStreamSink
import streams.SocketAsyncTimeout
import streams.TimeoutSink
import streams.TimeoutSource

import upstream.DataSpec

/**
 * Holds no fields, so a single instance can serve as both an ObjectConstructor and a ValueParser;
 * every other helper lives in the companion and uses only its arguments.
 */
public class NetworkUtils : ObjectConstructor<Any>, ValueParser<Any> {

    /**
     * Returns a new, empty LinkedHashMap on each call, so constructed objects keep their keys in
     * insertion order.
     */
    override fun construct(): Any = LinkedHashMap<Any, Any>()

    /**
     * Reads one value through JsonUtils.valueFromObject and multiplies it by scale, e.g. 2.0 read
     * with scale 1.5 gives 3.0.
     */
    @Throws(JsonDataException::class)
    override fun parse(reader: JsonReader, scale: Float): Any = JsonUtils.valueFromObject(reader) * scale

    public companion object {
        /**
         * Shared instance; the class has no state, so one instance serves every caller.
         */
        @JvmField
        public val INSTANCE: NetworkUtils = NetworkUtils()

        /**
         * Named marker objects; each is a single shared instance, so checks against them can use
         * reference equality.
         */
        @JvmField
        public val REMOVED_TASK: Symbol = Symbol("REMOVED_TASK")

        @JvmField
        public val CLOSED_EMPTY: Symbol = Symbol("CLOSED_EMPTY")

        @JvmStatic
        public infix fun Int.until(to: Int): IntRange {
            // Builds the half-open range [this, to). For Int.MIN_VALUE, to - 1 would wrap to
            // Int.MAX_VALUE and give a huge range, so an empty range is returned instead; 3 until
            // 3 gives 3..2, which is also empty.
            if (to <= Int.MIN_VALUE) {
                return IntRange.EMPTY
            }
            return IntRange(this, to - 1)
        }

        /**
         * Returns a lowercase ASCII host name or a compressed IPv6 literal, or null when the input
         * cannot be a host. Any colon marks the input as IPv6, with or without surrounding
         * brackets.
         */
        @JvmStatic
        public fun String.toCanonicalHost(): String? {
            val host = this
            if (host.contains(":")) {
                // Brackets are dropped by passing decodeIpv6 the index range between them rather
                // than by making a substring.
                val address = (if (host.startsWith("[") && host.endsWith("]")) {
                    decodeIpv6(1, host.length - 1, host)
                } else {
                    decodeIpv6(0, host.length, host)
                }) ?: return null
                val bytes = address.address
                // A 16-byte result is printed here so the output is in compressed form whatever
                // spelling the input used.
                if (bytes.size == 16) {
                    // Find the longest run of zero groups, which is written as "::"
                    var longestRunOffset = -1
                    var longestRunLength = 0
                    var i = 0
                    while (i < bytes.size) {
                        var j = i
                        // Checks one 16-bit group per step; j stays even, so j + 1 is at most 15.
                        while (j < 16 && bytes[j].toInt() == 0 && bytes[j + 1].toInt() == 0) {
                            j += 2
                        }
                        val runLength = j - i
                        // Only runs of at least two groups (4 bytes) qualify, and the strict
                        // comparison keeps the first of equally long runs; for 1:0:0:2:0:0:0:3 the
                        // three-group run at byte 8 wins over the two-group run at byte 2.
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = i
                            longestRunLength = runLength
                        }
                        // Skips the group that ended the run, or the non-zero group when no run
                        // started there, since it cannot begin a run.
                        i = j + 2
                    }
                    val result = Buffer()
                    i = 0
                    while (i < bytes.size) {
                        // The whole run becomes one colon; the separator written before the next
                        // group supplies the second, so 1:0:0:0:0:0:0:2 becomes 1::2 and
                        // 1:0:0:2:0:0:0:3 becomes 1:0:0:2::3.
                        if (i == longestRunOffset) {
                            result.writeByte(':'.code)
                            i += longestRunLength
                            // A run reaching the end has no following group to supply the second
                            // colon, so it is written here; all zeros print as ::.
                            if (i == 16) {
                                result.writeByte(':'.code)
                            }
                            continue
                        }
                        if (i > 0) {
                            result.writeByte(':'.code)
                        }
                        // Joins two bytes into one unsigned group; the hex output has no leading
                        // zeros, so 0x00ab prints as ab.
                        val group = ((bytes[i].toInt() and 0xff) shl 8) or (bytes[i + 1].toInt() and 0xff)
                        result.writeHexadecimalUnsignedLong(group.toLong())
                        i += 2
                    }
                    return result.readUtf8()
                }
                // A 4-byte address arises when InetAddress turns the 16 bytes into an IPv4
                // address, as it does for IPv4-mapped input; its dotted form is returned.
                if (bytes.size != 4) {
                    throw AssertionError("Invalid IPv6 address: '$host'")
                }
                return address.hostAddress
            }
            try {
                // IDN.toASCII converts internationalized labels to ASCII and throws
                // IllegalArgumentException for input it rejects, which the catch turns into null.
                val result = IDN.toASCII(host).lowercase(Locale.US)
                if (result.isEmpty()) {
                    return null
                }
                var invalid = false
                for (c in result) {
                    // Rejects control characters, DEL and anything above ASCII, plus space, #, %,
                    // /, :, ?, @, brackets and backslash, which delimit other parts of a URL.
                    if (c <= '\u001f' || c >= '\u007f' || " #%/:?@[\\]".indexOf(c) != -1) {
                        invalid = true
                        break
                    }
                }
                if (invalid) {
                    return null
                }
                return result
            } catch (e: IllegalArgumentException) {
            }
            return null
        }

        /**
         * Looks up AppOpsManager.checkOp by reflection and reports true only for MODE_ALLOWED. Any
         * failure, including a missing method or a null manager making invoke throw, is logged and
         * leaves the result false.
         */
        @JvmStatic
        public fun checkMeizuOverlayPermission(context: Context): Boolean {
            val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
            var granted = false
            try {
                val method = AppOpsManager::class.java.getDeclaredMethod(
                    "checkOp",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                // Op 24 is OP_SYSTEM_ALERT_WINDOW
                if ((method.invoke(manager, 24, Binder.getCallingUid(), context.packageName) as Int) == MODE_ALLOWED) {
                    granted = true
                }
            } catch (e: Exception) {
                Log.e("MeizuUtils", Log.getStackTraceString(e))
            }
            return granted
        }

        @JvmStatic
        public fun createRtpDataSpec(port: Int): DataSpec =
            DataSpec(Uri.parse(MediaUtil.formatInvariant("%s:%d", "rtp://0.0.0.0", port)), 0L, -1L)

        /**
         * One SocketAsyncTimeout is given to both the inner OutputStreamSink and the TimeoutSink
         * wrapper, so both act on a single timeout for this socket. Getting the output stream
         * throws IOException, e.g. for a closed socket.
         */
        @JvmStatic
        @Throws(IOException::class)
        public fun sink(socket: Socket): TimeoutSink {
            val timeout = SocketAsyncTimeout(socket)
            val sink = OutputStreamSink(socket.outputStream, timeout)
            return TimeoutSink(timeout, sink)
        }

        /**
         * Parses input[pos, limit) as an IPv6 literal into 16 bytes and returns null on any syntax
         * error instead of throwing. b is the next byte to fill, compress the byte offset just
         * after a :: and groupOffset the start of the current group's digits.
         */
        @JvmStatic
        public fun decodeIpv6(pos: Int, limit: Int, input: String): InetAddress? {
            val address = ByteArray(16)
            var b = 0
            var compress = -1
            var groupOffset = -1
            var i = pos
            while (i < limit) {
                // Eight groups are already filled, so any further text is invalid.
                if (b == 16) {
                    return null
                }
                val next = i + 2
                // Only one :: is accepted, since a second would make the gap length ambiguous.
                if (next <= limit && input.startsWith("::", i)) {
                    if (compress != -1) {
                        return null
                    }
                    // Reserves one zero group, so :: always stands for at least one group;
                    // compress marks the end of that reserved group.
                    b += 2
                    compress = b
                    // A trailing :: ends the input; the gap fill after the loop supplies the
                    // zeros.
                    if (next == limit) {
                        break
                    }
                    groupOffset = next
                } else {
                    // Every group after the first must be preceded by a single colon, which is
                    // skipped here.
                    if (b != 0) {
                        if (!input.startsWith(":", i)) {
                            if (input.startsWith(".", i)) {
                                // Dotted IPv4 tail, written over the last group and the next one
                                val addressOffset = b - 2
                                // The group just parsed as hex is really the first IPv4 octet, so
                                // its two bytes from addressOffset are overwritten and the text
                                // from groupOffset is reread as decimal.
                                var suffixOffset = addressOffset
                                var ipv4Valid = false
                                ipv4@ while (true) {
                                    if (groupOffset >= limit) {
                                        // Valid only when exactly four octets were written.
                                        ipv4Valid = suffixOffset == addressOffset + 4
                                        break
                                    }
                                    // Stops if the octets would run past byte 16.
                                    if (suffixOffset == 16) {
                                        break
                                    }
                                    if (suffixOffset != addressOffset) {
                                        if (input[groupOffset] != '.') {
                                            break
                                        }
                                        groupOffset++
                                    }
                                    var digitEnd = groupOffset
                                    var octet = 0
                                    while (digitEnd < limit) {
                                        val c = input[digitEnd]
                                        if (c < '0' || c > '9') {
                                            break
                                        }
                                        // A digit after a leading zero ends the loop as invalid,
                                        // so 01 is not accepted as an octet.
                                        if (octet == 0 && groupOffset != digitEnd) {
                                            break@ipv4
                                        }
                                        octet = octet * 10 + (c - '0')
                                        // Each octet must fit in a byte, so 256 fails.
                                        if (octet > 255) {
                                            break@ipv4
                                        }
                                        digitEnd++
                                    }
                                    // A missing octet, e.g. in 1..2 or after a trailing dot,
                                    // leaves the tail invalid.
                                    if (digitEnd - groupOffset == 0) {
                                        break
                                    }
                                    address[suffixOffset] = octet.toByte()
                                    suffixOffset++
                                    groupOffset = digitEnd
                                }
                                if (!ipv4Valid) {
                                    return null
                                }
                                // The four octets fill two groups, so b moves past the second one;
                                // an IPv4 tail must end the address, hence the break.
                                b += 2
                                break
                            }
                            // Any other character between groups makes the address invalid.
                            return null
                        }
                        i++
                    }
                    groupOffset = i
                }
                // Reads the group's hex digits; none or more than four are rejected, so 12345
                // fails.
                i = groupOffset
                var value = 0
                while (i < limit) {
                    val hexDigit = HttpUtil.parseHexDigit(input[i])
                    if (hexDigit == -1) {
                        break
                    }
                    value = (value shl 4) + hexDigit
                    i++
                }
                val groupLength = i - groupOffset
                if (groupLength == 0 || groupLength > 4) {
                    return null
                }
                // Stores the group big-endian, high byte first.
                address[b++] = ((value ushr 8) and 0xff).toByte()
                address[b++] = (value and 0xff).toByte()
            }
            // Fewer than 16 bytes is valid only with a ::; the groups after the gap move to the
            // end and the gap is zeroed. For 1::2, b is 6 and compress is 4: bytes 4..5 move to
            // 14..15 and bytes 4..13 are cleared.
            if (b != 16) {
                if (compress == -1) {
                    return null
                }
                val moved = b - compress
                System.arraycopy(address, compress, address, 16 - moved, moved)
                Arrays.fill(address, compress, 16 - b + compress, 0.toByte())
            }
            // Built from raw bytes, so no name lookup takes place.
            return InetAddress.getByAddress(address)
        }

        /**
         * Mirrors sink: the same SocketAsyncTimeout is handed to the inner InputStreamSource and
         * to the TimeoutSource wrapper.
         */
        @JvmStatic
        @Throws(IOException::class)
        public fun source(socket: Socket): TimeoutSource {
            val timeout = SocketAsyncTimeout(socket)
            val source = InputStreamSource(socket.inputStream, timeout)
            return TimeoutSource(timeout, source)
        }

        /**
         * Keeps the progression's direction and replaces only the step size; (10 downTo 1).step(3)
         * gives 10, 7, 4, 1.
         */
        @JvmStatic
        public fun IntProgression.step(step: Int): IntProgression {
            if (step <= 0) {
                throw IllegalArgumentException("Step must be positive, was: $step.")
            }
            val newStep = if (this.step <= 0) -step else step
            return IntProgression(first, last, newStep)
        }

        /**
         * Result starts true, so any path that does not overwrite it reports the permission as
         * granted. Below M, a reflected checkOp for op 24 runs only for the manufacturer or ROM
         * matched below; from M on, builds whose display id matches use
         * checkMeizuOverlayPermission and others call Settings.canDrawOverlays.
         */
        @JvmStatic
        public fun hasOverlayPermission(context: Context): Boolean {
            val sdkInt = Build.VERSION.SDK_INT
            var granted = false
            var result = true
            if (sdkInt < Build.VERSION_CODES.M) {
                // Each branch repeats the same reflected checkOp call and differs only in its
                // detection test and log tag; granted stays false when the call fails.
                if (Build.MANUFACTURER.contains("HUAWEI")) {
                    val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                    try {
                        val method = AppOpsManager::class.java.getDeclaredMethod(
                            "checkOp",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            String::class.java
                        )
                        if ((method.invoke(manager, 24, Binder.getCallingUid(), context.packageName) as Int) == MODE_ALLOWED) {
                            granted = true
                        }
                    } catch (e: Exception) {
                        Log.e("HuaweiUtils", Log.getStackTraceString(e))
                    }
                } else if (!TextUtils.isEmpty(RomUtils.getSystemProperty("ro.miui.ui.version.name"))) {
                    val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                    try {
                        val method = AppOpsManager::class.java.getDeclaredMethod(
                            "checkOp",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            String::class.java
                        )
                        if ((method.invoke(manager, 24, Binder.getCallingUid(), context.packageName) as Int) == MODE_ALLOWED) {
                            granted = true
                        }
                    } catch (e: Exception) {
                        Log.e("MiuiUtils", Log.getStackTraceString(e))
                    }
                } else if (RomUtils.isOppoRom()) {
                    val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                    try {
                        val method = AppOpsManager::class.java.getDeclaredMethod(
                            "checkOp",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            String::class.java
                        )
                        if ((method.invoke(manager, 24, Binder.getCallingUid(), context.packageName) as Int) == MODE_ALLOWED) {
                            granted = true
                        }
                    } catch (e: Exception) {
                        Log.e("OppoUtils", Log.getStackTraceString(e))
                    }
                } else {
                    if (RomUtils.isMeizuRom()) {
                        return checkMeizuOverlayPermission(context)
                    }
                    // A device matching none of the tests returns true without checking.
                    if (!RomUtils.isQikuRom()) {
                        return result
                    }
                    val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                    try {
                        val method = AppOpsManager::class.java.getDeclaredMethod(
                            "checkOp",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            String::class.java
                        )
                        if ((method.invoke(manager, 24, Binder.getCallingUid(), context.packageName) as Int) == MODE_ALLOWED) {
                            granted = true
                        }
                    } catch (e: Exception) {
                        Log.e("QikuUtils", Log.getStackTraceString(e))
                    }
                }
                result = granted
            } else {
                val displayId = RomUtils.getSystemProperty("ro.build.display.id")
                val isFlyme = if (!TextUtils.isEmpty(displayId)) {
                    // The second test lowercases the id, so mixed-case spellings match too.
                    displayId!!.contains("flyme") || displayId.lowercase().contains("flyme")
                } else {
                    false
                }
                if (isFlyme) {
                    result = checkMeizuOverlayPermission(context)
                } else if (sdkInt >= Build.VERSION_CODES.M) {
                    try {
                        val method = Settings::class.java.getDeclaredMethod("canDrawOverlays", Context::class.java)
                        // canDrawOverlays is static, hence the null receiver; if the call fails,
                        // result keeps its initial true.
                        result = method.invoke(null, context) as Boolean
                    } catch (e: Exception) {
                        Log.e("PermissionUtils--->", Log.getStackTraceString(e))
                    }
                }
            }
            return result
        }

        /**
         * Wraps the stream with a fresh okio Timeout that has neither deadline nor timeout set.
         */
        @JvmStatic
        public fun InputStream.source(): InputStreamSource = InputStreamSource(this, Timeout())

        /**
         * Matches only AssertionErrors that have a cause and whose message contains getsockname
         * failed; a null message gives false.
         */
        @JvmStatic
        public fun isAndroidGetsocknameError(e: AssertionError): Boolean =
            e.cause != null && (e.message?.contains("getsockname failed") ?: false)

        /**
         * Wraps the throwable in Kotlin's internal Result.Failure type.
         */
        @JvmStatic
        public fun createFailure(exception: Throwable): Result.Failure = Result.Failure(exception)

        /**
         * Turns a completed-exceptionally coroutine state into a Result.Failure holding its cause;
         * any other state, including null, is returned unchanged for throwOnFailure to check
         * later.
         */
        @JvmStatic
        public fun stateToResult(state: Any?): Any? =
            if (state is CompletedExceptionally) createFailure(state.cause) else state

        /**
         * Opens the overlay-permission settings screen for this app's package:<packageName> URI
         * with request code 199, so the outcome comes back through the fragment's
         * onActivityResult. The action name is read by reflection, and any exception, such as a
         * null activity, is swallowed and nothing is shown.
         */
        @JvmStatic
        public fun requestOverlayPermission(fragment: Fragment) {
            try {
                val field = Settings::class.java.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION")
                val intent = Intent(field.get(null).toString())
                intent.data = Uri.parse("package:" + fragment.activity.packageName)
                fragment.startActivityForResult(intent, 199)
            } catch (e: Exception) {
            }
        }

        /**
         * Scale Coordinate to sp / pixel
         */
        @JvmStatic
        public fun spToPx(context: Context, sp: Float): Int =
            (sp * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()

        /**
         * Maps any Int into 0..65535, where % alone keeps the sign; -1 gives 65535 and 70000 gives
         * 4464.
         */
        @JvmStatic
        public fun floorMod65536(value: Int): Int {
            val remainder = value % 65536
            return if (remainder < 0) remainder + 65536 else remainder
        }

        /**
         * Rethrows the exception stored in a Result.Failure, such as one made by stateToResult;
         * any other value returns normally.
         */
        @JvmStatic
        public fun throwOnFailure(value: Any?) {
            if (value is Result.Failure) {
                throw value.exception
            }
        }

        /**
         * Scale Coordinate to dp / pixel
         */
        @JvmStatic
        public fun dpToPx(context: Context, dp: Float): Int {
            // A density of exactly 2.625 is treated as 3.0, so 10 dp gives 30 there instead of 26;
            // adding 0.5 before truncating rounds non-negative results to the nearest pixel.
            val density = context.resources.displayMetrics.density
            return (dp * (if (density == 2.625f) 3.0f else density) + 0.5f).toInt()
        }
    }
}
