/*
 * Robolectric tests of NetworkUtils covering several areas: the overlay-permission check across
 * SDK levels and device makers, the overlay-permission request, dp and sp conversion, and the RTP
 * DataSpec. Maker detection is driven by overriding shadowed system properties and Build fields.
 * The app-ops path is told apart from other paths by comparing the real context with noAppOps.
 * Tests that change SDK_INT depend on restoreSdk to undo the change afterwards.
 */
package app.net.utils

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.provider.Settings
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {

    /**
     * The Robolectric application context, whose app-ops service is present.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A context whose app-ops service is missing, so every checkOp call fails. */
    private val noAppOps = object : ContextWrapper(context) {
        // Only the app-ops service is hidden, and every other service is looked up normally.
        override fun getSystemService(name: String): Any? = if (name == Context.APP_OPS_SERVICE) null else super.getSystemService(name)
    }

    @After
    fun restoreSdk() {
        // SDK_INT is a static field, so the level 22 set by oldDevicesAskAppOpsOnlyForKnownMakers
        // would otherwise carry over into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    @Test
    fun overlayPermissionFollowsCanDrawOverlaysOnNewDevices() {
        // With no maker property set, the result follows canDrawOverlays alone.
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(NetworkUtils.hasOverlayPermission(context))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(NetworkUtils.hasOverlayPermission(context))
    }

    @Test
    fun flymeUsesAppOpsOnNewDevices() {
        ShadowSettings.setCanDrawOverlays(false)
        // A display id containing "flyme" marks a Meizu system. The result is then true even
        // though canDrawOverlays is false, and false once app-ops is missing, so app-ops decides
        // the answer here.
        ShadowSystemProperties.override("ro.build.display.id", "Flyme 9")
        assertTrue(NetworkUtils.hasOverlayPermission(context))
        assertFalse(NetworkUtils.hasOverlayPermission(noAppOps))
    }

    @Test
    fun oldDevicesAskAppOpsOnlyForKnownMakers() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        // At level 22 with no known maker, the check passes even without app-ops, so no app-ops
        // call is made.
        assertTrue(NetworkUtils.hasOverlayPermission(noAppOps))
        val makers = listOf<() -> Unit>(
            { ShadowBuild.setManufacturer("HUAWEI") },
            { ShadowSystemProperties.override("ro.miui.ui.version.name", "V12") },
            { ShadowSystemProperties.override("ro.build.version.opporom", "V7.1") },
            { ShadowSystemProperties.override("ro.build.display.id", "Flyme 6") },
            { ShadowSystemProperties.override("ro.product.manufacturer", "360") }
        )
        for ((index, maker) in makers.withIndex()) {
            // The resets clear the previous maker's override, so that each case sets up exactly
            // one maker.
            ShadowBuild.reset()
            ShadowSystemProperties.reset()
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
            // The five cases cover a Huawei manufacturer, a MIUI version, an Oppo ROM version, a
            // Flyme display id and a "360" manufacturer.
            maker()
            assertTrue("maker $index", NetworkUtils.hasOverlayPermission(context))
            // The index in the message names the maker that failed.
            assertFalse("maker $index", NetworkUtils.hasOverlayPermission(noAppOps))
        }
    }

    @Test
    fun meizuCheckAllowsUnlessAppOpsFails() {
        // This check is true when app-ops answers and false when the service is missing.
        assertTrue(NetworkUtils.checkMeizuOverlayPermission(context))
        assertFalse(NetworkUtils.checkMeizuOverlayPermission(noAppOps))
    }

    @Test
    fun requestOpensOverlaySettingsForThisPackage() {
        // setup() drives the activity to resumed, and commitNow attaches the fragment at once, so
        // the request made through the fragment is recorded on the activity's shadow.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fragment = Fragment()
        activity.fragmentManager.beginTransaction().add(fragment, "overlay").commitNow()
        NetworkUtils.requestOverlayPermission(fragment)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.action)
        assertEquals("package:" + activity.packageName, started.intent.dataString)
        // 199 is the request code the test expects for the overlay request.
        assertEquals(199, started.requestCode)
    }

    @Test
    fun unitsFollowTheDisplayDensity() {
        // At xhdpi the density is 2.0, so 10dp and 10sp both give 20px.
        RuntimeEnvironment.setQualifiers("+xhdpi")
        assertEquals(20, NetworkUtils.dpToPx(context, 10f))
        assertEquals(20, NetworkUtils.spToPx(context, 10f))
        // At 420dpi the density is 2.625, so 10sp is 26.25 and is expected as 26, while 10dp is
        // expected as 30.
        RuntimeEnvironment.setQualifiers("+420dpi")
        assertEquals(30, NetworkUtils.dpToPx(context, 10f))
        assertEquals(26, NetworkUtils.spToPx(context, 10f))
    }

    @Test
    fun rtpDataSpecStartsAtZeroWithUnsetLength() {
        val locale = Locale.getDefault()
        // Under an Arabic (Egypt) default locale, default-locale number formatting may not produce
        // ASCII digits, so the URI check below would catch locale-dependent formatting of the
        // port.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        val spec = try {
            NetworkUtils.createRtpDataSpec(5004)
        } finally {
            // The finally block restores the locale even when creation throws, so other tests keep
            // their default.
            Locale.setDefault(locale)
        }
        assertEquals("rtp://0.0.0.0:5004", spec.uri.toString())
        assertEquals(0L, spec.position)
        // A length of -1 means the length is unset.
        assertEquals(-1L, spec.length)
    }
}
