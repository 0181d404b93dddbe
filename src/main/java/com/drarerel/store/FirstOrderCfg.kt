package com.drarerel.store

/** Parsed first_order config. */
data class FirstOrderCfg(
    val enabled: Boolean, val kind: String, val value: Double, val minTotal: Double,
    val maxDiscount: Double, val expiresAt: String?,
    // Banner copy from the config (null or blank = built-in fallback).
    val bannerTitle: String? = null, val bannerBody: String? = null, val bannerTerms: String? = null,
) {
    /**
     * A null expiry keeps the offer active; an expiry equal to the current time already counts as
     * expired.
     */
    fun active(): Boolean {
        if (!enabled) return false
        val exp = parseIsoMs(expiresAt)
        if (exp != null && exp <= System.currentTimeMillis()) return false
        return true
    }
    /** Banner text built from this config; non-blank banner fields from the
     *  config win over the built-in copy. */
    fun bannerText(): String? {
        if (!active()) return null
        // For "fixed", value is capped by a positive maxDiscount (value 50, max 30 gives 30).
        // Other kinds show only maxDiscount, so 0 drops the amount from the title.
        val cap = if (kind == "fixed") (if (maxDiscount > 0) minOf(value, maxDiscount) else value) else maxDiscount
        val title = bannerTitle?.takeIf { it.isNotBlank() }
            ?: (if (cap > 0) "خصم أول طلب: لحد ${egp(cap)} جنيه" else "خصم أول طلب")
        val body = bannerBody?.takeIf { it.isNotBlank() }
            ?: ("بيتطبق تلقائياً للعملاء الجدد على الطلبات" + if (minTotal > 0) " من ${egp(minTotal)} جنيه" else "")
        val terms = bannerTerms?.takeIf { it.isNotBlank() } ?: "الشروط تظهر عند الطلب"
        return "$title\n$body\n$terms"
    }
}
