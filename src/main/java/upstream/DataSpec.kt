package upstream

import android.net.Uri

/**
 * Describes the data to open: where it is, the offset to start from and how many bytes to read
 * (-1 when unset).
 */
public class DataSpec(
    @JvmField public val uri: Uri,
    @JvmField public val position: Long,
    @JvmField public val length: Long
)
