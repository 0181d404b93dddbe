package com.drarerel.store

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/* منطق المساعد: تتبع الطلب، سعر الشحن بالمحافظة، الردود الجاهزة، والبحث عن المنتجات. */
object BotEngine {
    /** كلمات طلب/حشو بتتشال من البحث (بعد التطبيع). */
    private val STOP = listOf(
        "عايز", "عاوز", "عايزه", "محتاج", "محتاجه", "فيه", "في", "عندكم", "عندك", "سعر", "كام", "بكام",
        "ال", "من", "على", "عن", "ايه", "هل", "لو", "ممكن", "انا", "حاجه", "منتج", "اشتري", "ده", "دي",
    ).map { BotText.norm(it) }.toSet()

    /** تتبع بالرقم والموبايل؛ الموبايل بيتبعت 01xxxxxxxxx من غير كود الدولة. */
    suspend fun track(orderNo: String, phone: String): TrackResult {
        val ph = BotText.ar2en(phone).replace(Regex("\\D"), "").replace(Regex("^(0020|20)(?=01)"), "")
        return Api.trackOrder(normOrder(orderNo), ph)
    }

    /** رقم الطلب زي ما السيرفر عارفه: الأرقام بس، "ELF-1014" -> "1014". */
    fun normOrder(no: String): String = BotText.ar2en(no).replace(Regex("\\D"), "")

    fun statusLine(r: TrackResult): String = buildString {
        append("طلبك رقم ").append(r.shortId ?: "").append(": ").append(r.statusLabel ?: "")
        if (!r.helpText.isNullOrBlank()) append("\n").append(r.helpText)
        if (r.total > 0) append("\nالإجمالي: ").append(BotText.money(r.total)).append(" ج")
    }

    /** المحافظة اللي اسمها (بـ "ال" أو من غيرها) موجود في النص. */
    fun govHit(text: String, rates: List<ShippingRate>): ShippingRate? {
        val t = BotText.norm(text)
        return rates.firstOrNull { r ->
            val n = BotText.norm(r.nameAr)
            val bare = n.removePrefix("ال")
            n.isNotBlank() && (t.contains(n) || (bare.length >= 3 && t.contains(bare)))
        }
    }

    fun shipText(text: String, rates: List<ShippingRate>, deliv: JsonObject?): String {
        val dMin = (deliv?.get("min_days") as? JsonPrimitive)?.intOrNull ?: DeliveryCfg().minDays
        val dMax = (deliv?.get("max_days") as? JsonPrimitive)?.intOrNull ?: DeliveryCfg().maxDays
        val g = govHit(text, rates)
        if (g != null) {
            return "الشحن لـ ${g.nameAr}: ${BotText.money(g.price)} ج، والتوصيل خلال ${g.estMinDays ?: dMin}–${g.estMaxDays ?: dMax} يوم"
        }
        if (rates.isEmpty()) return "بنوصل لحد باب البيت، والتوصيل خلال $dMin–$dMax يوم حسب المحافظة."
        val lo = rates.minOf { it.price }
        val hi = rates.maxOf { it.price }
        val price = if (lo == hi) "${BotText.money(lo)} ج" else "من ${BotText.money(lo)} لـ ${BotText.money(hi)} ج حسب المحافظة"
        return "الشحن $price، والتوصيل خلال $dMin–$dMax يوم.\nاكتب اسم محافظتك وأقولك السعر بالظبط."
    }

    /** رد جاهز: النص = العنوان، أو فيه كلمة مفتاحية؛ الأقل في الترتيب يكسب. */
    fun matchCanned(text: String, canned: List<CannedAnswer>): CannedAnswer? {
        val t = BotText.norm(text)
        if (t.isEmpty()) return null
        return canned.filter { c ->
            val title = BotText.norm(c.title)
            (title.isNotEmpty() && t == title) || c.keywords.any { k -> BotText.norm(k).let { it.isNotEmpty() && t.contains(it) } }
        }.minByOrNull { it.sort }
    }

    /**
     * كلمات البحث: كلمات النص من غير كلمات الحشو، طولها 2 أو أكتر، من غير تكرار، 4 بالكتير.
     * الكلمة بترجع زي ما اتكتبت (التطبيع للمقارنة بس)، عشان البحث في السيرفر بيقارن بالاسم الأصلي.
     */
    fun terms(text: String): List<String> =
        BotText.ar2en(text).split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { w -> val n = BotText.norm(w); n.length >= 2 && n !in STOP }
            .distinctBy { BotText.norm(it) }
            .take(4)

    suspend fun findProduct(text: String): List<Product> {
        val ts = terms(text)
        if (ts.isEmpty()) return emptyList()
        var hits = Api.products(query = ts.joinToString(" "), limit = 8)
        if (hits.isEmpty() && ts.size > 1) hits = Api.products(query = ts.maxBy { it.length }, limit = 8)
        return hits.filter { it.available && !BotText.isBlocked(it.name) }
    }
}
