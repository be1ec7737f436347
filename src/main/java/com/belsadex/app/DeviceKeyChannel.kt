package com.belsadex.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.Executors

/// Bridge between Dart and the Android Keystore.
///
/// Creates and uses a non-exportable EC signing key in AndroidKeyStore and
/// returns its attestation chain. Phones without a usable Keystore get an
/// ordinary software EC key instead — see `softKeyFile` below.
class DeviceKeyChannel(context: Context, messenger: BinaryMessenger) {

    // Where the software fallback key lives. Public and private halves are
    // stored in separate files.
    private val softKeyFile = File(context.filesDir, SOFT_KEY_FILE)
    private val softPubFile = File(context.filesDir, "$SOFT_KEY_FILE.pub")

    private val channel = MethodChannel(messenger, CHANNEL)
    /**
     * A single thread runs calls one at a time in arrival order, so a createKey sent before a sign
     * finishes before that sign starts.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    init {
        channel.setMethodCallHandler(::onCall)
    }

    private fun onCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "hasKey" -> background(result) { keyStore().containsAlias(ALIAS) }
            "createKey" -> {
                val challenge = call.argument<ByteArray>("challenge")
                if (challenge == null) {
                    // A missing argument is answered at once on the calling thread, and nothing is
                    // queued on the worker.
                    result.error("bad_args", "challenge missing", null)
                    return
                }
                background(result) { createKey(challenge) }
            }
            "sign" -> {
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("bad_args", "data missing", null)
                    return
                }
                background(result) { signData(data) }
            }
            "deleteKey" -> background(result) {
                keyStore().deleteEntry(ALIAS)
                true
            }
            "model" -> result.success(phoneName())
            // The software fallback. Same sign-and-check shape as the
            // hardware key above, without an attestation chain.
            "hasSoftKey" -> background(result) {
                softKeyFile.isFile && softPubFile.isFile
            }
            "softPublicKey" -> background(result) { softPublicKey() }
            "softSign" -> {
                val data = call.argument<ByteArray>("data")
                if (data == null) {
                    result.error("bad_args", "data missing", null)
                    return
                }
                background(result) { sign(loadSoftKey(), data) }
            }
            else -> result.notImplemented()
        }
    }

    /// Creates the key pair and returns the attestation chain, DER-encoded,
    /// leaf first. The challenge is embedded in the attestation.
    private fun createKey(challenge: ByteArray): List<ByteArray> {
        val store = keyStore()
        // Any existing key is removed first, so the new chain always carries this call's
        // challenge. The old key is gone even if generation below then throws.
        if (store.containsAlias(ALIAS)) {
            store.deleteEntry(ALIAS)
        }
        val spec =
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .build()
        val generator = KeyPairGenerator.getInstance("EC", PROVIDER)
        generator.initialize(spec)
        // The returned pair is not kept. The private half stays in the Keystore under ALIAS and is
        // reached later through getKey.
        generator.generateKeyPair()
        val chain =
            store.getCertificateChain(ALIAS) ?: throw IllegalStateException("no attestation chain")
        return chain.map { it.encoded }
    }

    private fun signData(data: ByteArray): ByteArray {
        val store = keyStore()
        // A missing alias makes getKey return null, and a non-private entry fails the safe cast.
        // Both become an error reply.
        val key = store.getKey(ALIAS, null) as? PrivateKey ?: throw IllegalStateException("no device key")
        return sign(key, data)
    }

    private fun sign(key: PrivateKey, data: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        signature.update(data)
        return signature.sign()
    }

    /// Returns the stored key pair's public half, creating the pair on
    /// first call. X.509 SubjectPublicKeyInfo encoding.
    private fun softPublicKey(): ByteArray {
        if (!softKeyFile.isFile || !softPubFile.isFile) {
            val pair =
                KeyPairGenerator.getInstance("EC").apply {
                    initialize(ECGenParameterSpec("secp256r1"))
                }.generateKeyPair()
            saveAtomically(softPubFile, pair.public.encoded)
            // The private half is written second: if we die between the
            // two writes the pair is half there, `hasSoftKey` stays false,
            // and the next call makes a complete new pair.
            saveAtomically(softKeyFile, pair.private.encoded)
        }
        return softPubFile.readBytes()
    }

    private fun saveAtomically(file: File, bytes: ByteArray) {
        // The temp file sits beside its target, so the rename stays within one directory. A stale
        // ".tmp" left by an earlier crash is simply overwritten.
        val tmp = File("${file.path}.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IllegalStateException("soft key not saved")
        }
    }

    private fun loadSoftKey(): PrivateKey {
        // Reads the PKCS#8 bytes written by softPublicKey. If the file is absent, readBytes throws
        // and the caller gets an error reply.
        val spec = PKCS8EncodedKeySpec(softKeyFile.readBytes())
        return KeyFactory.getInstance("EC").generatePrivate(spec)
    }

    /// Manufacturer + model, e.g. "HONOR ELP-NX9", capped at 100 characters.
    private fun phoneName(): String {
        val maker = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        // Some models already begin with the maker — don't echo the brand.
        val name = if (model.startsWith(maker, ignoreCase = true)) model
        else "${maker.replaceFirstChar { it.uppercase() }} $model"
        // The trim drops the trailing space left when the model is empty, so "Abc " becomes "Abc".
        return name.trim().take(100)
    }

    /**
     * load(null) must run before the AndroidKeyStore can be queried. A fresh instance is loaded on
     * every call.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    // Runs the blocking work on the single worker thread, in call order, and
    // sends every reply back on the main thread.
    private fun background(result: MethodChannel.Result, block: () -> Any?) {
        worker.execute {
            try {
                val value = block()
                // Replies are always posted to the main thread, because Flutter expects
                // MethodChannel.Result to be answered there.
                main.post { result.success(value) }
            } catch (e: Exception) {
                // The exception's class name is the error code; the model
                // is sent along as details.
                main.post { reportError(result, e) }
            }
        }
    }

    private fun reportError(result: MethodChannel.Result, e: Exception) {
        result.error(e.javaClass.simpleName, e.message, Build.MODEL)
    }

    private companion object {
        const val CHANNEL = "com.belsadex.app/device_key"
        const val ALIAS = "edupdf_device_v1"
        const val SOFT_KEY_FILE = "device_soft_key_v1"
        const val PROVIDER = "AndroidKeyStore"
    }
}
