package com.drarerel.store

import java.net.URLEncoder
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val arLocale = Locale("ar", "EG")

/** عنوان المتجر (روابط المنتجات والمشاركة). */
const val STORE_URL = "https://shop.example"

/** تنسيق السعر: يقرّب لأقرب جنيه صحيح (بدون قروش). */
fun money(v: Double): String =
    "${NumberFormat.getIntegerInstance(arLocale).format(Math.round(v))} ج.م"

// ── helpers واتساب/تحقق/تواصل ──

/** أرقام عربية/فارسية → إنجليزي */
fun normalizeDigits(s: String): String = buildString {
    for (ch in s) {
        val c = ch.code
        append(
            when (c) {
                in 1632..1641 -> (c - 1632 + '0'.code).toChar() // ٠-٩ عربية
                in 1776..1785 -> (c - 1776 + '0'.code).toChar() // ۰-۹ فارسية
                else -> ch
            }
        )
    }
}

/** رقم موبايل مصري صحيح: 01[0125] + 8 أرقام */
fun isValidEgPhone(p: String): Boolean = Regex("^01[0125][0-9]{8}$").matches(p)

/** يضيف عدد أيام من النهارده، ومع skipFriday يوم الجمعة مش بيتحسب ولا بيكون يوم الوصول. */
private fun addDeliveryDays(cfg: DeliveryCfg, days: Int): Calendar {
    val d = Calendar.getInstance()
    var remaining = days
    while (remaining > 0) {
        d.add(Calendar.DAY_OF_MONTH, 1)
        if (cfg.skipFriday && d.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) continue
        remaining--
    }
    // The loop never stops on a Friday, so this only matters when days is zero and today is
    // Friday.
    if (cfg.skipFriday && d.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) d.add(Calendar.DAY_OF_MONTH, 1)
    return d
}

/** تقدير التوصيل بالعربي */
fun deliveryText(cfg: DeliveryCfg): String {
    val fmt = SimpleDateFormat("EEEE d MMMM", arLocale)
    val a = fmt.format(addDeliveryDays(cfg, cfg.minDays).time)
    val b = fmt.format(addDeliveryDays(cfg, cfg.maxDays).time)
    return "يصلك بين $a و $b"
}

/** تطبيع رقم مصري لصيغة دولية 2xxxxxxxxxx (بدون + ولا صفر) */
fun normalizeEgNumber(raw: String): String {
    // Converting Arabic digits first lets them survive the filter, which removes "+", spaces and
    // dashes.
    var n = normalizeDigits(raw).filter { it.isDigit() }
    // Drop a leading "00" first, or "0020..." would become "20020..." on the next branch.
    if (n.startsWith("00")) n = n.drop(2)
    when {
        n.startsWith("0") -> n = "20" + n.drop(1)
        // Ten digits starting with 1, e.g. "1012345678", becomes "201012345678", like
        // "01012345678" does above.
        n.length == 10 && n.startsWith("1") -> n = "20$n"
    }
    return n
}

fun whatsappUrl(number: String, text: String): String =
    "https://wa.me/${normalizeEgNumber(number)}?text=${URLEncoder.encode(text, "UTF-8")}"

/** tel:+رقم كامل */
fun dialUri(number: String): String = "tel:+${normalizeEgNumber(number)}"

/** يحوّل ISO timestamp لـ epoch ms. يدعم "...T..Z" و "...T..".
 *  يتجاهل الـ fractional والـ timezone suffix ويقرأ كـ UTC. */
fun parseIsoMs(s: String?): Long? {
    if (s == null) return null
    // Strings shorter than 19 characters fail to parse and return null.
    val trimmed = s.take(19) // "yyyy-MM-dd" + 1 sep + "HH:mm:ss" = 19 chars
    return try {
        val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        f.timeZone = java.util.TimeZone.getTimeZone("UTC")
        f.parse(trimmed)?.time
    } catch (_: Throwable) { null }
}

/** السعر الفعّال للبند: لو فيه عرض فعّال (dealPrice) بنستخدمه، وإلا البند بسعره الأساسي. */
fun CartLine.eff(deals: Map<String, Deal>): Double {
    val d = deals[productId]
    // An inactive deal falls back to the base price.
    return if (d != null && d.active) d.dealPrice else price
}

// ── Shipping helpers ──

/** windowCfg: لو الـ rate فيه override لمدة التوصيل، نستبدل minDays/maxDays في cfg. */
fun windowCfg(r: ShippingRate, cfg: DeliveryCfg): DeliveryCfg =
    cfg.copy(
        minDays = r.estMinDays ?: cfg.minDays,
        maxDays = r.estMaxDays ?: cfg.maxDays
    )

/** countdownText: تنسيق الوقت المتبقي للفلاش سيل — "02:14:33" أو "3 يوم 02:14:33".
 *  يرجع ms → string. */
fun countdownText(ms: Long): String {
    // For example, 90061000 ms is 90061 s, which gives "1 يوم 01:01:01".
    val secs = ms / 1000
    val d = secs / 86400
    val hh = (secs % 86400) / 3600
    val mm = (secs % 3600) / 60
    val ss = secs % 60
    val hms = "%02d:%02d:%02d".format(arLocale, hh, mm, ss)
    return if (d > 0) "%d يوم %s".format(arLocale, d, hms) else hms
}
