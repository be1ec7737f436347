package com.belsadex.app

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.Security

/** Plays the app's Dart side: starts MainActivity as the host does and sends calls on its channels. */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null
        var code: String? = null
        var details: Any? = null

        override fun success(result: Any?) { kind = "success"; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"; code = errorCode; value = errorMessage; details = errorDetails
        }
        override fun notImplemented() { kind = "notImplemented" }

        override fun toString(): String = when (kind) {
            "success" -> "success(${describe(value)})"
            "error" -> "error($code, $value, $details)"
            else -> kind ?: "no reply"
        }
    }

    /** Sends a call and runs the main looper until the reply has come, as the engine would. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send("com.belsadex.app/$channel", MethodCall(method, arguments), reply)
        val deadline = System.currentTimeMillis() + 10_000
        while (reply.kind == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        return reply
    }

    companion object {
        /** Shows a value as the start prints it: byte arrays by their size. */
        fun describe(value: Any?): String = when (value) {
            is ByteArray -> "${value.size} bytes"
            is List<*> -> value.joinToString(", ", "[", "]", transform = ::describe)
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${describe(it.value)}" }
            else -> value.toString()
        }

        /** A device has its Keystore before the app runs; each sandbox needs its own provider. */
        fun installKeystore() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}
