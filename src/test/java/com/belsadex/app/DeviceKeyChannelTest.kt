package com.belsadex.app

import android.os.Build
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class DeviceKeyChannelTest {
    private lateinit var dart: DartSide

    @Before
    fun start() {
        // A new provider per test forgets the previous test's keys, which
        // hasKeyFollowsCreateAndDelete relies on when it expects false first.
        DartSide.installKeystore()
        dart = DartSide()
    }

    private fun chain(challenge: ByteArray): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        // The createKey reply is expected to be a list of DER-encoded certificates, leaf first. An
        // error reply carries a String, so this cast would fail the test.
        return (dart.call("device_key", "createKey", mapOf("challenge" to challenge)).value as List<*>)
            .map { factory.generateCertificate((it as ByteArray).inputStream()) as X509Certificate }
    }

    private fun attestedChallenge(leaf: X509Certificate): ByteArray {
        // getExtensionValue returns the extension still wrapped in an OCTET STRING, so it is
        // unwrapped once to reach the KeyDescription sequence. Element 4 of that sequence is the
        // attestation challenge.
        val extension = ASN1OctetString.getInstance(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).octets
        return ASN1OctetString.getInstance(ASN1Sequence.getInstance(extension).getObjectAt(4)).octets
    }

    private fun verifies(key: PublicKey, data: ByteArray, signature: Any?): Boolean =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(data)
            verify(signature as ByteArray)
        }

    @Test
    fun createKeyAnswersChainCarryingChallengeAndReplacesOldKey() {
        val first = chain(byteArrayOf(1, 2, 3))
        // The chain is expected to hold the leaf and then the root. verify throws, failing the
        // test, if the leaf was not signed by the root's key.
        assertEquals(2, first.size)
        first[0].verify(first[1].publicKey)
        assertArrayEquals(byteArrayOf(1, 2, 3), attestedChallenge(first[0]))

        val second = chain(byteArrayOf(4, 5))
        assertArrayEquals(byteArrayOf(4, 5), attestedChallenge(second[0]))
        // A second createKey must produce a fresh key pair rather than reuse the first.
        assertNotEquals(first[0].publicKey, second[0].publicKey)
    }

    @Test
    fun hasKeyFollowsCreateAndDelete() {
        assertEquals(false, dart.call("device_key", "hasKey").value)
        chain(byteArrayOf(9))
        assertEquals(true, dart.call("device_key", "hasKey").value)
        assertEquals(true, dart.call("device_key", "deleteKey").value)
        assertEquals(false, dart.call("device_key", "hasKey").value)
    }

    @Test
    fun signAnswersVerifiableSignature() {
        val leaf = chain(byteArrayOf(7))[0]
        val data = "document hash".toByteArray()
        assertTrue(verifies(leaf.publicKey, data, dart.call("device_key", "sign", mapOf("data" to data)).value))
    }

    @Test
    fun signWithoutKeyAnswersErrorWithModel() {
        val reply = dart.call("device_key", "sign", mapOf("data" to byteArrayOf(1)))
        assertEquals("error", reply.kind)
        // The error code is expected to be the exception's simple class name, and the details the
        // device model.
        assertEquals("IllegalStateException", reply.code)
        assertEquals(Build.MODEL, reply.details)
    }

    @Test
    fun missingArgumentsAnswerBadArgs() {
        for (method in listOf("createKey", "sign", "softSign")) {
            // An empty map, not null, is sent, so the check is on each required key being absent.
            // The method name labels the failing case.
            assertEquals(method, "bad_args", dart.call("device_key", method, emptyMap()).code)
        }
    }

    @Test
    fun modelJoinsMakerAndModelWithoutRepeatingBrand() {
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-G991B")
        // The maker is capitalised and joined to the model. When the model already begins with the
        // maker, ignoring case, the model is sent alone.
        assertEquals("Samsung SM-G991B", dart.call("device_key", "model").value)

        ShadowBuild.setManufacturer("HONOR")
        ShadowBuild.setModel("honor ELP-NX9")
        assertEquals("honor ELP-NX9", dart.call("device_key", "model").value)

        ShadowBuild.setModel("x".repeat(120))
        // The result is cut to 100 characters: "HONOR " is 6, plus 94 x's from the 120.
        assertEquals("HONOR " + "x".repeat(94), dart.call("device_key", "model").value)
    }

    @Test
    fun softKeyIsMadeOnFirstPublicKeyAndSignsVerifiably() {
        assertEquals(false, dart.call("device_key", "hasSoftKey").value)
        val bytes = dart.call("device_key", "softPublicKey").value as ByteArray
        assertEquals(true, dart.call("device_key", "hasSoftKey").value)
        // The first softPublicKey call creates the pair, and later calls return the same bytes.
        assertArrayEquals(bytes, dart.call("device_key", "softPublicKey").value as ByteArray)

        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))
        val data = "receipt".toByteArray()
        assertTrue(verifies(key, data, dart.call("device_key", "softSign", mapOf("data" to data)).value))
    }

    @Test
    fun halfWrittenSoftPairCountsAsAbsentAndIsMadeAnew() {
        val stale = byteArrayOf(1, 2, 3)
        // Only the public half exists, holding junk, so the pair counts as absent. softPublicKey
        // then makes a whole new pair over it.
        File(dart.activity.filesDir, "device_soft_key_v1.pub").writeBytes(stale)
        assertEquals(false, dart.call("device_key", "hasSoftKey").value)

        val bytes = dart.call("device_key", "softPublicKey").value as ByteArray
        assertFalse(bytes.contentEquals(stale))
        assertEquals(true, dart.call("device_key", "hasSoftKey").value)
    }
}
