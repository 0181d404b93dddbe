/*
 * Turns server JSON into Quote and FirstOrderCfg values and picks the Arabic note shown for a
 * quote. quoteNote checks the applied discount source, then coupon validity, then the first-order
 * reason, using the config only for its active state and minimum total.
 */
package com.drarerel.store

import java.util.Locale
import kotlinx.serialization.json.JsonObject

fun parseQuote(o: JsonObject): Quote {
    // A missing or non-object first_order leaves fo null, so eligibility defaults to false,
    // discount to 0.0 and reason to null.
    val fo = o["first_order"] as? JsonObject
    return Quote(
        o.d("items_total"), o.d("discount"),
        o.s("discount_source") ?: "none", o.s("applied_coupon") ?: "",
        fo?.b("eligible") ?: false, fo?.s("reason"),
        fo?.d("discount") ?: 0.0,
        o.b("coupon_valid") ?: false, o.s("coupon_reason"))
}

/**
 * Whole amounts print without decimals, others with one decimal and a dot: 150.0 gives 150, 99.75
 * gives 99.8.
 */
internal fun egp(v: Double): String = if (v == kotlin.math.floor(v)) v.toLong().toString() else "%.1f".format(Locale.US, v)
fun parseFirstOrder(o: JsonObject?): FirstOrderCfg? = o?.let {
    FirstOrderCfg(
        it.b("enabled") ?: false, it.s("kind") ?: "fixed", it.d("value"),
        it.d("min_total"), it.d("max_discount"), it.s("expires_at"),
        it.s("banner_title"), it.s("banner_text"), it.s("banner_terms"))
}
fun sourceLabel(s: String?): String = when (s) {
    "first_order" -> "خصم أول طلب"; "referral" -> "كود صديق"; "coupon" -> "كوبون"; else -> "خصم"
}
/** Note for the current quote. Returns (text, isSuccess) or null. */
fun quoteNote(q: Quote?, code: String, cfg: FirstOrderCfg?): Pair<String, Boolean>? {
    if (q == null) return null
    // An applied discount wins; the first-order text changes when a code was also typed, because
    // that code stays unused.
    when (q.source) {
        "first_order" -> return (if (code.isNotBlank()) "طبقنا الخصم الأفضل: خصم أول طلب. الكود لسه متاح ومش مستخدم." else "تم تطبيق خصم أول طلب ✅") to true
        "referral", "coupon" -> return ("تم تطبيق ${sourceLabel(q.source)} ✅") to true
    }
    // Coupon failure is reported before first-order reasons, using the server reason when
    // non-blank.
    if (code.isNotBlank() && !q.couponValid) return (q.couponReason?.takeIf { it.isNotBlank() } ?: "الكوبون غير صالح.") to false
    // First-order reasons show only while the config is enabled and unexpired; unknown reasons
    // give no note.
    if (!q.foEligible && cfg?.active() == true) {
        val m = when (q.foReason) {
            "identity_required" -> "اكتب رقم موبايل صحيح عشان نتحقق من خصم أول طلب."
            "already_used" -> "خصم أول طلب اتستخدم قبل كده."
            "existing_customer" -> "خصم أول طلب للعملاء الجدد بس."
            "min_total" -> "خصم أول طلب بيبدأ من ${egp(cfg.minTotal)} جنيه."
            "network_limit" -> "خصم أول طلب مش متاح على الجهاز أو الشبكة دي."
            else -> null
        }
        if (m != null) return m to false
    }
    return null
}
