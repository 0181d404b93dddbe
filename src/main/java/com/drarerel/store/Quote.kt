/*
 * Groups totals, discount and coupon fields; only forTotal may be omitted, defaulting to 0.0.
 */
package com.drarerel.store

data class Quote(
    val itemsTotal: Double, val discount: Double, val source: String, val appliedCoupon: String,
    val foEligible: Boolean, val foReason: String?, val foDiscount: Double, val couponValid: Boolean,
    val couponReason: String?,
    val forTotal: Double = 0.0,
)
