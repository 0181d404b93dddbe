/*
 * Serializable record of a coupon check's outcome.
 */
package com.drarerel.store

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoded input may omit any; valid is then false.
 */
@Serializable
data class CouponResult(
    val valid: Boolean = false,
    val kind: String? = null,
    val value: Double? = null,
    val discount: Double? = null,
    val reason: String? = null
)
