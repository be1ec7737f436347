package com.belsadex.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: installs the Keystore stand-in as a device has it, starts MainActivity under Robolectric
 * and, in the Dart side's place, sends calls on each channel and prints the replies. Run it with
 * the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        DartSide.installKeystore()
        val dart = DartSide()
        fun show(channel: String, method: String, arguments: Map<String, Any?>? = null) =
            dart.call(channel, method, arguments).also { println("$channel.$method ${DartSide.describe(arguments ?: emptyMap<String, Any>())} -> $it") }

        show("screen_security", "enable")
        show("screen_security", "disable")
        show("uptime", "read")

        show("device_key", "hasKey")
        show("device_key", "createKey", mapOf("challenge" to "server nonce".toByteArray()))
        show("device_key", "hasKey")
        show("device_key", "sign", mapOf("data" to "document".toByteArray()))
        show("device_key", "deleteKey")
        show("device_key", "sign", mapOf("data" to "document".toByteArray()))
        show("device_key", "model")
        show("device_key", "hasSoftKey")
        show("device_key", "softPublicKey")
        show("device_key", "softSign", mapOf("data" to "document".toByteArray()))
        show("device_key", "createKey")

        val plain = File(dart.activity.filesDir, "imported.pdf").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val sealed = File(dart.activity.filesDir, "imported.epdv")
        show("file_vault", "encryptFile", mapOf("src" to plain.path, "dst" to sealed.path))
        show("file_vault", "isEncrypted", mapOf("path" to sealed.path))
        show("file_vault", "isEncrypted", mapOf("path" to plain.path))
        show("file_vault", "open", mapOf("path" to sealed.path, "maxBytes" to 1_048_576))
        show("file_vault", "open", mapOf("path" to sealed.path, "maxBytes" to 1024))
        show("file_vault", "open", mapOf("path" to plain.path))
        show("file_vault", "clearReaderCache")
        show("file_vault", "encryptFile", mapOf("src" to plain.path))
    }
}
