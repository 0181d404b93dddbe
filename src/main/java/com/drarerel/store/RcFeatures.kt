package com.drarerel.store

/**
 * Feature flags; every feature is enabled by default.
 */
data class RcFeatures(
    val search: Boolean        = true,
    val cart: Boolean          = true,
    val orderTracking: Boolean = true,
    val referral: Boolean      = true,
    val videos: Boolean        = true,
)
