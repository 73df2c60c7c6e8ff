package media

import java.util.Locale

/**
 * Locale.US keeps output alike everywhere, e.g. "%.2f" with 1.5 gives "1.50", never "1,50".
 */
public object MediaUtil {
    /**
     * Formats in [Locale.US], so that numbers look the same whatever the device's locale.
     */
    @JvmStatic
    public fun formatInvariant(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
