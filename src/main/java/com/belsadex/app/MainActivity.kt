/*
 * Hooks native channels into the Flutter engine when it is set up. It builds DeviceKeyChannel and
 * FileVault on the engine's messenger and adds two handlers of its own. The uptime handler answers
 * only "read", returning the global boot counter (-1 when that setting is missing) and
 * milliseconds since boot. The screen-security handler turns FLAG_SECURE on or off for this
 * activity's window through runOnUiThread.
 */
package com.belsadex.app

import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Screen-security channel: callers can turn on FLAG_SECURE so documents are
 * hidden from the recent-apps thumbnail, screenshots and screen capture.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        DeviceKeyChannel(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
        // FileVault sets its channel handler in its constructor, so the instance needs no field
        // here to keep working.
        FileVault(applicationContext, flutterEngine.dartExecutor.binaryMessenger)

        // Boot counter + uptime; boot is -1 when boot_count is not available.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, UPTIME_CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method != "read") {
                    result.notImplemented()
                    // Without this early return, a call that is not "read" would get a second
                    // reply after notImplemented.
                    return@setMethodCallHandler
                }
                result.success(
                    mapOf(
                        "boot" to try { Settings.Global.getInt(contentResolver, "boot_count") } catch (e: Settings.SettingNotFoundException) { -1 },
                        "uptimeMs" to SystemClock.elapsedRealtime(),
                    )
                )
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "enable" -> { setSecure(true); result.success(true) }
                    "disable" -> { setSecure(false); result.success(true) }
                    else -> result.notImplemented()
                }
            }
    }

    private fun setSecure(on: Boolean) {
        runOnUiThread {
            if (on) {
                // Passing FLAG_SECURE as both value and mask sets only that bit and leaves the
                // window's other flags as they were.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE,
                )
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    private companion object {
        const val CHANNEL = "com.belsadex.app/screen_security"
        // boot_count + elapsed-realtime
        const val UPTIME_CHANNEL = "com.belsadex.app/uptime"
    }
}
