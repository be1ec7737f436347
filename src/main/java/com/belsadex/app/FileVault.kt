package com.belsadex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * At-rest encryption for user-imported PDFs.
 *
 * Format:
 *   magic "EPDV1" (5 bytes) · IV (16 bytes) · AES-256-CTR ciphertext.
 *
 * The file key is AES-256, stored AES-GCM-wrapped in app-private storage
 * under a master key (`edupdf_files_v1`) held in the Android Keystore.
 * CTR = no tag: a damaged file decrypts without error.
 */
class FileVault(private val context: Context, messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, CHANNEL)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    @Volatile private var fileKey: SecretKey? = null

    init {
        channel.setMethodCallHandler(::onCall)
    }

    private fun onCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isEncrypted" -> {
                val path = call.argument<String>("path") ?: return badArgs(result)
                background(result) { isEncrypted(File(path)) }
            }
            "encryptFile" -> {
                val src = call.argument<String>("src") ?: return badArgs(result)
                val dst = call.argument<String>("dst") ?: return badArgs(result)
                background(result) { encryptFile(File(src), File(dst)); true }
            }
            // Open a sealed file for reading. Files up to maxBytes come back
            // as their decrypted bytes; larger files are decrypted to the
            // reader cache and the temp path is returned. A file that is not
            // sealed at all is returned as its own path.
            "open" -> {
                val path = call.argument<String>("path") ?: return badArgs(result)
                val maxBytes = call.argument<Number>("maxBytes")?.toLong() ?: 0L
                background(result) { open(File(path), maxBytes) }
            }
            // Purges the reader's decrypted spill-files.
            "clearReaderCache" -> background(result) {
                readerDir().listFiles()?.forEach { it.delete() }; true
            }
            else -> result.notImplemented()
        }
    }

    private fun isEncrypted(file: File): Boolean {
        if (file.length() < HEADER.size + IV_LEN) return false
        file.inputStream().use { input ->
            val head = ByteArray(HEADER.size)
            return input.read(head) == HEADER.size && head.contentEquals(HEADER)
        }
    }

    private fun encryptFile(src: File, dst: File) {
        val iv = ByteArray(IV_LEN).also(random::nextBytes)
        val cipher = Cipher.getInstance(CTR).apply {
            init(Cipher.ENCRYPT_MODE, key(), IvParameterSpec(iv))
        }
        src.inputStream().use { input ->
            dst.outputStream().use { output ->
                output.write(HEADER)
                output.write(iv)
                pump(input, output, cipher)
                output.fd.sync()
            }
        }
    }

    private fun open(src: File, maxBytes: Long): Any? {
        if (!isEncrypted(src)) return mapOf("path" to src.path)
        src.inputStream().use { input ->
            input.skip(HEADER.size.toLong())
            val iv = ByteArray(IV_LEN)
            if (input.read(iv) != IV_LEN) error("truncated")
            val cipher = Cipher.getInstance(CTR).apply {
                init(Cipher.DECRYPT_MODE, key(), IvParameterSpec(iv))
            }
            val plainSize = src.length() - HEADER.size - IV_LEN
            if (plainSize <= maxBytes) {
                val out = ByteArrayOutputStream(plainSize.toInt())
                pump(input, out, cipher)
                return mapOf("bytes" to out.toByteArray())
            }
            val temp = File(readerDir(), UUID.randomUUID().toString() + ".pdf")
            temp.outputStream().use { output -> pump(input, output, cipher) }
            return mapOf("path" to temp.path, "temp" to true)
        }
    }

    private fun pump(input: InputStream, out: OutputStream, cipher: Cipher) {
        val buffer = ByteArray(256 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            cipher.update(buffer, 0, n)?.let(out::write)
        }
        cipher.doFinal()?.let(out::write)
    }

    private fun readerDir(): File =
        File(context.cacheDir, "reader").also(File::mkdirs)

    // --- Vault key ---------------------------------------------------------

    @Synchronized
    private fun key(): SecretKey {
        fileKey?.let { return it }
        val wrappedFile = File(context.filesDir, WRAPPED_KEY_FILE)
        val master = masterKey()
        val raw = unwrap(wrappedFile, master) ?: createWrapped(wrappedFile, master)
        val key = SecretKeySpec(raw, "AES")
        fileKey = key
        return key
    }

    private fun unwrap(wrappedFile: File, master: SecretKey): ByteArray? {
        if (!wrappedFile.exists()) return null
        return try {
            val blob = wrappedFile.readBytes()
            val iv = blob.copyOfRange(0, GCM_IV_LEN)
            Cipher.getInstance(GCM).apply {
                init(Cipher.DECRYPT_MODE, master, GCMParameterSpec(128, iv))
            }.doFinal(blob, GCM_IV_LEN, blob.size - GCM_IV_LEN)
        } catch (_: AEADBadTagException) {
            // A wrapped key that can no longer be opened under the master key
            // is not recoverable: drop it so a fresh vault key is created.
            // Any other failure (I/O, Keystore) is passed on and the key kept.
            wrappedFile.delete()
            null
        }
    }

    private fun createWrapped(wrappedFile: File, master: SecretKey): ByteArray {
        val raw = ByteArray(32).also(random::nextBytes)
        val cipher = Cipher.getInstance(GCM).apply {
            init(Cipher.ENCRYPT_MODE, master)
        }
        val sealed = cipher.doFinal(raw)
        // .tmp + rename so a crash mid-write can never leave a torn,
        // permanently-undecryptable key file behind.
        val tmp = File(context.filesDir, "$WRAPPED_KEY_FILE.tmp")
        tmp.writeBytes(cipher.iv + sealed)
        if (!tmp.renameTo(wrappedFile)) error("could not store vault key")
        return raw
    }

    private fun masterKey(): SecretKey {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getKey(MASTER_ALIAS, null) as? SecretKey)?.let { return it }
        // Default validity (never) + default auth (none): the key stays
        // usable while the screen is locked.
        val spec = KeyGenParameterSpec.Builder(
            MASTER_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
            .apply { init(spec) }
            .generateKey()
    }

    private fun badArgs(result: MethodChannel.Result) {
        result.error("bad_args", "missing argument", null)
    }

    /** Runs [block] off the platform thread; result posted back on main. */
    private fun background(result: MethodChannel.Result, block: () -> Any?) {
        worker.execute {
            try {
                val value = block()
                main.post { result.success(value) }
            } catch (e: Exception) {
                main.post { result.error(e.javaClass.simpleName, e.message, null) }
            }
        }
    }

    private companion object {
        const val CHANNEL = "com.belsadex.app/file_vault"
        const val PROVIDER = "AndroidKeyStore"
        const val MASTER_ALIAS = "edupdf_files_v1"
        const val WRAPPED_KEY_FILE = "vault.key"
        const val CTR = "AES/CTR/NoPadding"
        const val GCM = "AES/GCM/NoPadding"
        const val IV_LEN = 16
        const val GCM_IV_LEN = 12
        val HEADER = "EPDV1".toByteArray(Charsets.US_ASCII)
    }
}
