/*
 * Tests MainActivity's screen_security and uptime channels and the reply to unknown methods, each
 * through a fresh DartSide.
 */
package com.belsadex.app

import android.provider.Settings
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var dart: DartSide

    @Before
    fun start() {
        DartSide.installKeystore()
        dart = DartSide()
    }

    /**
     * Reads only the FLAG_SECURE bit of the window's current flags.
     */
    private fun secure() = dart.activity.window.attributes.flags and FLAG_SECURE != 0

    @Test
    fun screenSecurityEnableSetsAndDisableClearsFlagSecure() {
        assertEquals(true, dart.call("screen_security", "enable").value)
        assertTrue(secure())
        assertEquals(true, dart.call("screen_security", "disable").value)
        assertEquals(false, secure())
    }

    @Test
    fun uptimeReadsBootCountOrMinusOne() {
        val absent = dart.call("uptime", "read").value as Map<*, *>
        // Robolectric starts with no boot_count setting, which is answered as -1. uptimeMs must be
        // a Long.
        assertEquals(-1, absent["boot"])
        assertTrue((absent["uptimeMs"] as Long) >= 0)

        Settings.Global.putInt(dart.activity.contentResolver, "boot_count", 7)
        assertEquals(7, (dart.call("uptime", "read").value as Map<*, *>)["boot"])
    }

    @Test
    fun unknownMethodsAnswerNotImplemented() {
        for (channel in listOf("screen_security", "uptime", "device_key", "file_vault")) {
            // The loop covers all four channels; the channel name labels the failing case.
            assertEquals(channel, "notImplemented", dart.call(channel, "nope").kind)
        }
    }
}
