/*
 * Carries update metadata that AppUpdatePolicy range-checks and later matches against a downloaded
 * APK's length, hash and version.
 */
package com.ixtevo.fx.security

data class AppRelease(
    val schema: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val apk: String,
    val sha256: String,
    val bytes: Long,
    val minSdk: Int,
    val notes: String,
    val publishedAt: String
)
