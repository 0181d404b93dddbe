package com.drarerel.store

/**
 * Metadata of the currently released APK.
 */
data class RcRelease(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val apkUrl: String,
)
