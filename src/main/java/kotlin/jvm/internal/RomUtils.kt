package kotlin.jvm.internal

/**
 * Tells which maker's system the device runs, from its system properties. Classes under kotlin.
 * may be loaded outside an Android sandbox, so android.* is reached through the thread's class
 * loader rather than linked.
 */
public object RomUtils {
    /**
     * The device's system property [name], or null where it can't be read.
     */
    @JvmStatic
    public fun getSystemProperty(name: String): String? = try {
        // Looked up by name through the context class loader, so any failure, off Android too,
        // yields null.
        Class.forName("android.os.SystemProperties", true, Thread.currentThread().contextClassLoader)
            .getMethod("get", String::class.java)
            .invoke(null, name) as String?
    } catch (e: Exception) {
        null
    }

    /**
     * An empty value counts as absent, the same as null.
     */
    @JvmStatic
    public fun isOppoRom(): Boolean = !getSystemProperty("ro.build.version.opporom").isNullOrEmpty()

    @JvmStatic
    public fun isMeizuRom(): Boolean = propertyContains("ro.build.display.id", "flyme")

    /**
     * Either word may appear anywhere in the value, so any manufacturer containing "360" matches.
     */
    @JvmStatic
    public fun isQikuRom(): Boolean =
        propertyContains("ro.product.manufacturer", "qiku") || propertyContains("ro.product.manufacturer", "360")

    /**
     * Case is ignored; an unreadable property counts as no match.
     */
    private fun propertyContains(name: String, word: String): Boolean =
        getSystemProperty(name)?.contains(word, ignoreCase = true) == true
}
