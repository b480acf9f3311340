/*
 * Gates app updates on release metadata, and every public method first runs validate. newer
 * decides whether to offer a release, copyVerified streams the download while counting and hashing
 * it, and validateArchive matches the archive's package, version code and certificate set against
 * the release and the pinned constants.
 */
package com.ixtevo.fx.security

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object AppUpdatePolicy {
    const val HOST = "https://updates.example/"
    const val PACKAGE = "com.ixtevo.fx"
    const val CERTIFICATE = "0974bfa4d6a8b030126fc5cec1263162b7c4b0087a54a1c1cb934abefc15c113"

    fun validate(release: AppRelease) {
        require(release.schema == "ixtevo-app-update-v1" && release.packageName == PACKAGE) { "Wrong update identity" }
        require(release.versionCode > 0 && release.versionName.matches(Regex("[A-Za-z0-9][A-Za-z0-9.-]{0,63}")))
        // The path is derived from versionName, so version 1.2.3 must point to
        // downloads/IXTEVO-FX-1.2.3.apk, and the versionName pattern above keeps slashes out of
        // it.
        require(release.apk == "downloads/IXTEVO-FX-${release.versionName}.apk") { "Untrusted download path" }
        require(release.sha256.matches(Regex("[a-f0-9]{64}"))) { "Invalid APK integrity metadata" }
        require(release.bytes in 1..100_000_000L) { "Invalid APK integrity metadata" }
        require(release.minSdk in 26..100)
        require(release.notes.length <= 4_000 && release.publishedAt.length <= 64)
    }

    fun newer(release: AppRelease, currentVersion: Long, sdk: Int): Boolean {
        validate(release)
        // Both conditions must hold, so a higher versionCode is still refused when the device SDK
        // is below minSdk.
        return release.versionCode > currentVersion && release.minSdk <= sdk
    }

    fun validateArchive(release: AppRelease, packageName: String, versionCode: Long, certificates: Set<String>) {
        validate(release)
        require(packageName == PACKAGE && versionCode == release.versionCode) { "Downloaded APK identity mismatch" }
        // Set equality demands exactly one certificate equal to the pinned one, so an extra signer
        // also fails.
        require(certificates == setOf(CERTIFICATE)) { "Downloaded APK signing identity mismatch" }
    }

    // Streams the download to output while enforcing the signed length and SHA-256.
    fun copyVerified(input: InputStream, output: OutputStream, release: AppRelease, progress: (Long) -> Unit = {}) {
        validate(release)
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            copied += read
            // Checked before hashing and writing, so a chunk that would pass the signed length
            // never reaches output.
            require(copied <= release.bytes) { "Download exceeds signed length" }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            progress(copied)
        }
        // Length is confirmed before the hash, and on any failure the bytes already written remain
        // in output.
        require(copied == release.bytes) { "Incomplete APK download" }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == release.sha256) { "APK checksum mismatch" }
    }
}
