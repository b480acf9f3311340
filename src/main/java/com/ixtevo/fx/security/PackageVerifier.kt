/*
 * Checks a package before use. It must be 1 to 1,000,000 bytes, and its hex SHA-256 must match the
 * expected value regardless of case. Its Base64 SHA256withRSA signature must also verify against
 * the DER public key given at construction. Each failed check throws IllegalArgumentException
 * through require.
 */
package com.ixtevo.fx.security

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class PackageVerifier(publicKeyDer: ByteArray) {
    private val trustedKey: PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer))

    fun verify(payload: ByteArray, signatureBase64: String, expectedSha256: String) {
        require(payload.isNotEmpty() && payload.size <= 1_000_000) { "Invalid package size" }
        val digest = MessageDigest.getInstance("SHA-256").digest(payload)
        val actual = digest.joinToString("") { "%02x".format(it) }
        require(actual.equals(expectedSha256, ignoreCase = true)) { "Package checksum mismatch" }
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initVerify(trustedKey)
            update(payload)
        }
        require(signature.verify(Base64.getDecoder().decode(signatureBase64))) { "Untrusted package signature" }
    }
}
