/*
 * Turns account JSON into Profile and AcctOrder values and maps order status keys and labels to
 * Arabic text for customers. parseOrders walks each order, sending its status key through
 * neutralStatus and each timeline label through customerStatus. The s, d and b readers turn
 * missing or mistyped fields into null or zero rather than throwing. STATUS_AR and HELP_AR share
 * the same keys, so a new status key needs an entry in both.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Matches the supplier name case-insensitively, in Latin letters or in two Arabic spellings.
 */
private val SUPPLIER_RE =
    Regex("(?i)safka|صفق[ةه]")

private val STATUS_AR = mapOf(
    "pending" to "قيد المراجعة",
    "preparing" to "جاري التجهيز",
    "printing" to "جاري تجهيز الشحن",
    "shipped" to "تم الشحن",
    "available" to "تم التسليم",
    "collected" to "تم التسليم",
    "skip" to "جاري الاسترجاع",
    "holding" to "مؤجل",
    "ask_to_exchange" to "طلب استبدال قيد المتابعة",
    "returned_exchange" to "تم استرجاع الطلب للاستبدال",
    "ask_to_return" to "طلب استرجاع قيد المتابعة",
    "returned1" to "مرتجع",
    "returned2" to "مرتجع بعد التسليم",
    "declined1" to "ملغي",
    "declined2" to "ملغي",
)

private val HELP_AR = mapOf(
    "pending" to "استلمنا طلبك وبنراجعه.",
    "preparing" to "طلبك بيتجهز.",
    "printing" to "طلبك بيتجهز للشحن.",
    "shipped" to "طلبك اتشحن وبقى مع شركة الشحن.",
    "available" to "الطلب اتسلم.",
    "collected" to "الطلب اتسلم.",
    "skip" to "الطلب في مرحلة الاسترجاع. كلمنا على واتساب لو عايز تفاصيل.",
    "holding" to "الطلب مؤجل. كلمنا على واتساب لو عايز تعرف التفاصيل.",
    "ask_to_exchange" to "طلب الاستبدال قيد المتابعة. كلمنا على واتساب لو عايز تفاصيل.",
    "returned_exchange" to "الطلب اترجع عشان الاستبدال. كلمنا على واتساب لو عايز تفاصيل.",
    "ask_to_return" to "طلب الاسترجاع قيد المتابعة. كلمنا على واتساب لو عايز تفاصيل.",
    "returned1" to "الطلب اترجع. كلمنا على واتساب لو عايز تفاصيل.",
    "returned2" to "الطلب اترجع بعد التسليم. كلمنا على واتساب لو عايز تفاصيل.",
    "declined1" to "الطلب اتلغى.",
    "declined2" to "الطلب اتلغى.",
)

// يشيل ذكر المورّد من نص الحالة العربي؛ النص الإنجليزي بيرجع fallback إلا لو كان إلغاء.
fun customerStatus(s: String?, fallback: String = "قيد المراجعة"): String {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return fallback
    // Any character above code 127 marks the text as Arabic; pure ASCII text skips to the English
    // check at the end.
    if (t.any { it.code > 127 }) {
        // Arabic text without the supplier name is returned unchanged.
        if (!SUPPLIER_RE.containsMatchIn(t)) return t
        if (t.contains("مرفوض")) return "ملغي"
        val stripped =
            Regex("(?i)\\s*(من|عند|في|مع|لدى)?\\s*(safka|صفق[ةه])").replace(t, "").trim()
        return stripped.ifEmpty { fallback }
    }
    // Example: "Cancelled" lowercases to a match and gives the cancel text; "shipped" gives
    // fallback.
    return if (t.lowercase() == "canceled" || t.lowercase() == "cancelled") "ملغي" else fallback
}

fun neutralStatus(key: String?, status: String? = null): String {
    val k = key?.trim()?.lowercase().orEmpty()
    // A key that is not blank and not in the map gets generic follow-up text; only a blank or null
    // key falls through to the status check.
    if (k.isNotEmpty()) return STATUS_AR[k] ?: "جاري المتابعة"
    // Only an exact lowercase "canceled", spelled with one l, counts as cancelled here.
    return if (status == "canceled") "ملغي" else "قيد المراجعة"
}

fun neutralHelp(key: String?, status: String? = null): String {
    val k = key?.trim()?.lowercase().orEmpty()
    if (k.isNotEmpty()) {
        return HELP_AR[k] ?: "بنتابع طلبك. كلمنا على واتساب لو عايز تفاصيل."
    }
    return if (status == "canceled") "الطلب اتلغى." else "استلمنا طلبك وبنراجعه."
}

fun JsonObject.s(k: String): String? =
    (this[k] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.contentOrNull }

fun JsonObject.d(k: String): Double =
    this[k]?.let { (it as? JsonPrimitive)?.doubleOrNull } ?: 0.0

fun JsonObject.b(k: String): Boolean? =
    this[k]?.let { (it as? JsonPrimitive)?.booleanOrNull }

fun parseProfile(o: JsonObject?): Profile? {
    if (o == null) return null
    // Without a string id there is no profile; missing booleans become false and missing name or
    // phone become empty strings.
    val id = o.s("id") ?: return null
    return Profile(
        id,
        o.s("name").orEmpty(),
        o.s("phone").orEmpty(),
        o.s("governorate_id"),
        o.s("city_id"),
        o.s("address"),
        o.b("marketing_consent") ?: false,
        o.b("phone_verified") ?: false,
        o.s("deletion_requested_at"),
        o.b("phone_confirmed") ?: false,
    )
}

fun parseOrders(a: JsonArray?): List<AcctOrder> {
    if (a == null) return emptyList()
    val out = mutableListOf<AcctOrder>()
    for (el in a) {
        // Elements that are not objects or have no short_id are skipped, so the result can be
        // shorter than the array.
        val o = el as? JsonObject ?: continue
        val shortId = o.s("short_id") ?: continue
        val createdAt = o.s("created_at").orEmpty()
        val safkaStatus = neutralStatus(o.s("safka_status"), o.s("status"))
        val total = o.d("total")
        val shippingFee = o.d("shipping_fee")
        val discount = o.d("discount")
        val items =
            (o["items"] as? JsonArray)?.mapNotNull { e ->
                val io = e as? JsonObject ?: return@mapNotNull null
                AcctItem(
                    io.s("name").orEmpty(),
                    io.d("qty").toInt(),
                    io.d("price"),
                )
            } ?: emptyList()
        val timeline =
            (o["timeline"] as? JsonArray)?.mapNotNull { e ->
                val tlo = e as? JsonObject ?: return@mapNotNull null
                val key = tlo.s("key") ?: return@mapNotNull null
                TlStep(
                    key,
                    customerStatus(tlo.s("label"), ""),
                    tlo.s("at"),
                )
            } ?: emptyList()
        val deliveredAt = o.s("delivered_at")
        out.add(
            AcctOrder(
                shortId, createdAt, safkaStatus, total, shippingFee, discount, items,
                timeline, deliveredAt,
            )
        )
    }
    return out
}
