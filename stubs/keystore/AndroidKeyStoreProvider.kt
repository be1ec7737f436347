// Stand-in for the phone's Android Keystore (its key hardware), which Robolectric does not have: a JCA
// provider named "AndroidKeyStore" with a KeyStore, KeyPairGenerator "EC" and KeyGenerator "AES" that
// take a KeyGenParameterSpec. Keys are ordinary software keys, kept in memory for as long as the
// provider is installed (on a device: the process). An EC key gets a certificate chain built with
// BouncyCastle: a leaf certifying its public key, carrying the spec's attestation challenge in the
// key-attestation extension (security level: software), then a stand-in root. A device has the
// provider before the app runs: install it with Security.addProvider(AndroidKeyStoreProvider()).
package keystore

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
    private class Entry(val key: Key, val chain: Array<Certificate>?, val created: Date = Date())

    private val stored = ConcurrentHashMap<String, Entry>()
    private val random = SecureRandom()
    private val root: Pair<KeyPair, Certificate> by lazy {
        val pair = ecPair(ECGenParameterSpec("secp256r1"))
        pair to certificate(ROOT_NAME, pair.public, pair.private, null)
    }

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyPairGenerator", "EC") { EcGenerator() }
        service("KeyGenerator", "AES") { AesGenerator() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) {
        putService(object : Service(this, type, algorithm, "$type.$algorithm", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        })
    }

    private fun ecPair(params: AlgorithmParameterSpec): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(params, random) }.generateKeyPair()

    /** Signed by the root key; a leaf carries [challenge] as Android's KeyDescription does. */
    private fun certificate(subject: String, key: PublicKey, signer: PrivateKey, challenge: ByteArray?): Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name(ROOT_NAME), BigInteger(64, random), Date(now - DAY_MS), Date(now + 3650 * DAY_MS),
            X500Name(subject), key,
        )
        if (challenge != null) {
            val keyDescription = arrayOf<ASN1Encodable>(
                ASN1Integer(3), ASN1Enumerated(SOFTWARE), ASN1Integer(4), ASN1Enumerated(SOFTWARE),
                DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
            )
            builder.addExtension(ATTESTATION, false, DERSequence(keyDescription))
        }
        return JcaX509CertificateConverter()
            .getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
    }

    private fun keyGenSpec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = stored.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        // Keys are plain software objects here, so an AES key is a SecretKeySpec whose getEncoded
        // gives its raw bytes. Android Keystore keys return null from getEncoded.
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = stored[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String): Date? = stored[alias]?.created
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(stored.keys)
        override fun engineSize(): Int = stored.size
        override fun engineIsKeyEntry(alias: String): Boolean = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            stored.entries.firstOrNull { it.value.chain?.first() == cert }?.key
        // Keys come only from the generators, as on a device, and never leave the Keystore.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the Keystore")
    }

    private inner class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keyGenSpec(params)
        }

        /**
         * Only the alias, curve and challenge are read from the spec. Purposes, digests and
         * user-authentication rules are ignored, whereas the Android Keystore refuses uses outside
         * them.
         */
        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val pair = ecPair(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
            val leaf = certificate(LEAF_NAME, pair.public, root.first.private, spec.attestationChallenge)
            stored[spec.keystoreAlias] = Entry(pair.private, arrayOf(leaf, root.second))
            return pair
        }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = keyGenSpec(params)
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val key = SecretKeySpec(ByteArray(spec.keySize / 8).also(random::nextBytes), "AES")
            // The key stays in this map only, so reinstalling the provider forgets it. Android
            // Keystore keys survive app restarts.
            stored[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }

    private companion object {
        const val ROOT_NAME = "CN=Android Keystore stand-in root"
        const val LEAF_NAME = "CN=Android Keystore Key"
        const val DAY_MS = 24L * 3600 * 1000
        const val SOFTWARE = 0
        val ATTESTATION = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")
    }
}
