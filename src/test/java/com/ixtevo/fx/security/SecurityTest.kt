/*
 * Checks the integrity gates for downloaded content, using a fresh 2048-bit RSA key pair per test
 * instance and SHA-256 hex digests computed here. PackageVerifier is given signed payloads.
 * AppUpdatePolicy is checked in three stages: release metadata, the identity of the downloaded
 * archive, and streaming the download through copyVerified. Failure messages are compared word for
 * word, so their wording is part of what is tested.
 */
package com.ixtevo.fx.security

import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SecurityTest {
    /**
     * Each call makes a new pair, so a key from a second call cannot verify signatures made with
     * key.
     */
    private fun keys() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val key = keys()
    private fun sign(b: ByteArray) = Base64.getEncoder().encodeToString(Signature.getInstance("SHA256withRSA").run { initSign(key.private); update(b); sign() })
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * Returns the exception message so the caller can compare it.
     */
    private fun fails(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message
    private val apk = "hello".toByteArray()
    /**
     * The defaults describe a valid release of the 5-byte "hello" payload. The default apkPath is
     * built from versionName, so a traversal in the version also reaches the path.
     */
    private fun release(versionName: String = "2.1.0", apkPath: String = "downloads/IXTEVO-FX-$versionName.apk", sha256: String = sha(apk),
                        bytes: Long = 5, minSdk: Int = 26, schema: String = "ixtevo-app-update-v1") =
        AppRelease(schema, "com.ixtevo.fx", 7, versionName, apkPath, sha256, bytes, minSdk, "", "")

    @Test fun packageVerifierChecksSizeDigestAndSignature() {
        val verifier = PackageVerifier(key.public.encoded)
        val payload = "model".toByteArray()
        // The digest is passed in uppercase here and still accepted.
        verifier.verify(payload, sign(payload), sha(payload).uppercase())
        // An empty array and one of 1,000,001 bytes are both refused for size, even with a
        // matching digest and signature.
        assertEquals("Invalid package size", fails { verifier.verify(ByteArray(0), sign(payload), sha(payload)) })
        val big = ByteArray(1_000_001)
        assertEquals("Invalid package size", fails { verifier.verify(big, sign(big), sha(big)) })
        assertEquals("Package checksum mismatch", fails { verifier.verify(payload, sign(payload), sha(apk)) })
        // A signature over other bytes fails the same way as one made with a different key.
        assertEquals("Untrusted package signature", fails { verifier.verify(payload, sign(apk), sha(payload)) })
        assertEquals("Untrusted package signature", fails { PackageVerifier(keys().public.encoded).verify(payload, sign(payload), sha(payload)) })
    }

    @Test fun updatePolicyValidatesIdentityPathAndIntegrity() {
        AppUpdatePolicy.validate(release())
        assertEquals("Wrong update identity", fails { AppUpdatePolicy.validate(release(schema = "v2")) })
        assertEquals("Untrusted download path", fails { AppUpdatePolicy.validate(release(apkPath = "downloads/../IXTEVO-FX-2.1.0.apk")) })
        fails { AppUpdatePolicy.validate(release(versionName = "../x")) }
        // Uppercase hex, which PackageVerifier accepted, is refused in release metadata. So are a
        // size of zero and a minSdk of 25.
        assertEquals("Invalid APK integrity metadata", fails { AppUpdatePolicy.validate(release(sha256 = sha(apk).uppercase())) })
        assertEquals("Invalid APK integrity metadata", fails { AppUpdatePolicy.validate(release(bytes = 0)) })
        fails { AppUpdatePolicy.validate(release(minSdk = 25)) }
        // newer holds only when version code 7 exceeds the installed code and the device API level
        // meets minSdk. Version 7 against an installed 7 fails, and minSdk 30 against API 29
        // fails.
        assertTrue(AppUpdatePolicy.newer(release(), 6, 26))
        assertFalse(AppUpdatePolicy.newer(release(), 7, 26))
        assertFalse(AppUpdatePolicy.newer(release(minSdk = 30), 6, 29))
        AppUpdatePolicy.validateArchive(release(), "com.ixtevo.fx", 7, setOf(AppUpdatePolicy.CERTIFICATE))
        assertEquals("Downloaded APK identity mismatch", fails { AppUpdatePolicy.validateArchive(release(), "com.ixtevo.fx", 8, setOf(AppUpdatePolicy.CERTIFICATE)) })
        // Adding a second signer next to the expected certificate fails, so the signer set must
        // match exactly, not just contain it.
        assertEquals("Downloaded APK signing identity mismatch", fails { AppUpdatePolicy.validateArchive(release(), "com.ixtevo.fx", 7, setOf(AppUpdatePolicy.CERTIFICATE, "00")) })
    }

    @Test fun copyVerifiedEnforcesSignedLengthAndChecksum() {
        fun copy(input: String, out: ByteArrayOutputStream = ByteArrayOutputStream(), progress: (Long) -> Unit = {}) =
            AppUpdatePolicy.copyVerified(input.byteInputStream(), out, release(), progress)
        val out = ByteArrayOutputStream(); var seen = 0L
        copy("hello", out) { seen = it }
        // The progress callback ends with the total byte count.
        assertEquals("hello" to 5L, out.toString() to seen)
        val longer = ByteArrayOutputStream()
        // Six bytes against a signed length of five fail, and the output stays empty, so nothing
        // is written once the input runs past the signed length.
        assertEquals("Download exceeds signed length", fails { copy("hello!", longer) })
        assertEquals(0, longer.size())
        // Four bytes are reported as incomplete, while five bytes with one changed letter fail the
        // checksum.
        assertEquals("Incomplete APK download", fails { copy("hell") })
        assertEquals("APK checksum mismatch", fails { copy("hellO") })
    }
}
