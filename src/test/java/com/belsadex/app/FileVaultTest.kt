/*
 * Tests the file_vault channel on a 3000-byte random file in the activity's files directory. The
 * sealed file's layout is checked byte by byte. The tests cover the size threshold that decides
 * between inline bytes and a spilled cache file, and the clearing of that cache. They also cover
 * how the vault key file behaves when it cannot be read or no longer unwraps.
 */
package com.belsadex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FileVaultTest {
    private lateinit var dart: DartSide
    private lateinit var plain: File
    private lateinit var sealed: File

    @Before
    fun start() {
        DartSide.installKeystore()
        dart = DartSide()
        // 3000 bytes is exactly the maxBytes used at the inline boundary below.
        plain = File(dart.activity.filesDir, "plain.pdf").apply { writeBytes(Random.nextBytes(3000)) }
        sealed = File(dart.activity.filesDir, "sealed.pdf")
    }

    private fun encrypt(dst: File = sealed) =
        dart.call("file_vault", "encryptFile", mapOf("src" to plain.path, "dst" to dst.path)).value

    private fun open(file: File, maxBytes: Any? = null): Map<*, *> =
        dart.call("file_vault", "open", mapOf("path" to file.path, "maxBytes" to maxBytes)).value as Map<*, *>

    @Test
    fun encryptFileWritesHeaderIvAndCiphertext() {
        assertEquals(true, encrypt())
        val bytes = sealed.readBytes()
        assertEquals("EPDV1", String(bytes, 0, 5, Charsets.US_ASCII))
        // A sealed file is 5 header bytes, then a 16-byte IV, then ciphertext as long as the
        // plaintext: 5 + 16 + 3000 = 3021. No padding or tag is added.
        assertEquals(5 + 16 + plain.length(), bytes.size.toLong())
        assertFalse(bytes.copyOfRange(21, bytes.size).contentEquals(plain.readBytes()))

        val again = File(dart.activity.filesDir, "again.pdf")
        encrypt(again)
        // The same plaintext seals to different bytes each time, since each file gets its own IV.
        assertFalse(again.readBytes().contentEquals(bytes))
    }

    @Test
    fun isEncryptedChecksHeaderAndLength() {
        encrypt()
        // This file has a valid header but is only 20 bytes, one short of header plus IV, so it
        // must not count as encrypted.
        val short = File(dart.activity.filesDir, "short.pdf").apply { writeBytes("EPDV1".toByteArray() + ByteArray(15)) }
        for ((file, expected) in listOf(sealed to true, plain to false, short to false)) {
            assertEquals(file.name, expected, dart.call("file_vault", "isEncrypted", mapOf("path" to file.path)).value)
        }
    }

    @Test
    fun openAnswersBytesWithinMaxBytesElseReaderCacheFile() {
        encrypt()
        // A size equal to maxBytes (3000) is answered inline. 2999, or no limit at all, makes the
        // channel spill to a temp file under cacheDir/reader instead.
        assertArrayEquals(plain.readBytes(), open(sealed, 3000)["bytes"] as ByteArray)

        for (maxBytes in listOf(2999L, null)) {
            val spilled = open(sealed, maxBytes)
            assertEquals(true, spilled["temp"])
            val temp = File(spilled["path"] as String)
            assertEquals(File(dart.activity.cacheDir, "reader"), temp.parentFile)
            assertArrayEquals(plain.readBytes(), temp.readBytes())
        }

        // An unencrypted file is answered by its own path alone, with no bytes and no temp flag,
        // even when it fits.
        assertEquals(mapOf("path" to plain.path), open(plain, 1_000_000))
    }

    @Test
    fun clearReaderCacheDeletesSpilledFiles() {
        encrypt()
        open(sealed)
        val reader = File(dart.activity.cacheDir, "reader")
        assertTrue(reader.list()!!.isNotEmpty())
        assertEquals(true, dart.call("file_vault", "clearReaderCache").value)
        assertEquals(0, reader.list()!!.size)
    }

    @Test
    fun missingArgumentsAnswerBadArgs() {
        for ((method, arguments) in listOf(
            "isEncrypted" to emptyMap(),
            "open" to mapOf("maxBytes" to 10),
            "encryptFile" to mapOf("src" to plain.path),
            "encryptFile" to mapOf("dst" to sealed.path),
        )) {
            assertEquals(method, "bad_args", dart.call("file_vault", method, arguments).code)
        }
        // A call rejected for a missing argument must not leave a partial destination file.
        assertFalse(sealed.exists())
    }

    @Test
    fun vaultKeyOutlivesTheActivityAndAFailedRead() {
        encrypt()
        // For one call vault.key cannot be read: that call answers an error and the key is kept.
        val keyFile = File(dart.activity.filesDir, "vault.key")
        val aside = File(dart.activity.filesDir, "vault.key.aside")
        keyFile.renameTo(aside)
        // A directory in vault.key's place makes the read fail without deleting the real key set
        // aside.
        keyFile.mkdir()
        assertEquals("error", DartSide().call("file_vault", "open", mapOf("path" to sealed.path, "maxBytes" to 3000)).kind)
        keyFile.delete()
        aside.renameTo(keyFile)
        // A new activity shares the still-installed provider, so the restored key file opens the
        // earlier sealed file.
        val restarted = DartSide()
        val reply = restarted.call("file_vault", "open", mapOf("path" to sealed.path, "maxBytes" to 3000))
        assertArrayEquals(plain.readBytes(), (reply.value as Map<*, *>)["bytes"] as ByteArray)
    }

    @Test
    fun vaultKeyThatNoLongerUnwrapsIsReplaced() {
        val stale = Random.nextBytes(60)
        // Sixty random bytes cannot be unwrapped, yet encryptFile still succeeds and rewrites
        // vault.key.
        val keyFile = File(dart.activity.filesDir, "vault.key").apply { writeBytes(stale) }
        assertEquals(true, encrypt())
        assertFalse(keyFile.readBytes().contentEquals(stale))
    }
}
