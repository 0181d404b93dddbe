/*
 * Robolectric tests for catalogue rules: RemoteCfg parsing and caching, Api query building and
 * error mapping against StubBackend, HomeDataLoader filtering, deal prices and times, delivery
 * estimates and HTML-to-AnnotatedString conversion. Api cases check what was sent by decoding the
 * query of the last StubBackend request for a path. Cases that swap the seed file or stop
 * StubBackend restore it in finally, so later tests see the default backend.
 */
package com.drarerel.store

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubBackend

/** Catalogue rules: remote-config parsing, Api queries and errors against the stand-in, home loading, prices, text. */
class CatalogRulesTest : AppTest() {
    /**
     * Parses with the app's own Api.json; the cast throws if the text is not a JSON object.
     */
    private fun obj(s: String) = Api.json.parseToJsonElement(s) as JsonObject
    /**
     * Decodes the last request to the path into name → values. Repeated names keep their send
     * order, so selling_price yields both the gte and lte filters. last throws if no such request
     * was made.
     */
    private fun lastParams(path: String): Map<String, List<String>> =
        StubBackend.requests.last { it.path.endsWith(path) }.query.split('&')
            .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            .groupBy({ it.first }, { it.second })

    /**
     * An empty object yields the default RC, and each field in a filled config is sanitised on its
     * own.
     */
    @Test fun remoteConfigSplashSectionsBanners() {
        assertEquals(RC(), RemoteCfg.parse(obj("{}")))
        val rc = RemoteCfg.parse(obj("""{
            "splash": {"logo_url": "http://x.example/l.png", "background_color": "#80FFFFFF", "tagline": "  أهلاً  ", "duration_ms": 9000},
            "home_sections": [{"id": "latest"}, {"id": "nope"}, {"id": "banners", "visible": false}, {"id": "latest", "visible": false}],
            "banners": [{"image_url": "https://x.example/b.jpg", "link_url": "http://x.example"},
                        {"id": "h", "image_url": "https://x.example/h.jpg", "visible": false}, {"id": "d", "image_url": "data:image/png,AA"}]}"""))
        // The http logo url is dropped, the tagline is trimmed, the 9000 ms duration is cut to
        // 4000, and the colour comes out as Color.White.
        assertEquals(RcSplash(null, Color.White, "أهلاً", 4000), rc.splash)
        // Unknown ids dropped, first entry of an id wins, and unlisted sections count as hidden.
        assertEquals(listOf(RcSection("latest", true), RcSection("banners", false)), rc.sections)
        assertFalse(rc.visible("deals"))
        // Only the first banner survives: the hidden one and the data: image are left out, and its
        // http link does not carry over.
        assertEquals(listOf(RcBanner("https://x.example/b.jpg", "https://x.example/b.jpg", "", null)), rc.banners)
        val ok = RemoteCfg.parse(obj("""{"splash": {"logo_url": "https://x.example/l.png", "background_color": "#1565d8", "duration_ms": -5},
            "home_sections": [{"id": "bogus"}], "banners": [{"id": "h", "image_url": "https://x.example/h.jpg", "visible": false}]}"""))
        // A lowercase hex colour parses to an opaque colour, and the negative duration becomes 0.
        assertEquals(RcSplash("https://x.example/l.png", Color(0xFF1565D8), "", 0), ok.splash)
        // When no valid section id remains, the default section list is used.
        assertEquals(RC.DEFAULT_SECTIONS, ok.sections)
        // When every banner is filtered out, banners is null rather than an empty list.
        assertNull(ok.banners)
    }

    @Test fun remoteConfigContactFeaturesReleaseTheme() {
        val c = RemoteCfg.parse(obj("""{"contact": {"whatsapp": "+20 (100) 000-0000", "phone": "0100000000000000000000", "facebook": "http://fb.example", "show_phone": false},
            "features": {"videos": false, "cart": "false"}, "announcement": {"text": " خبر "}}"""))
        // whatsapp is kept as written, the overlong phone and the http facebook link come back
        // null, and show_phone false is kept.
        assertEquals(RcContact("+20 (100) 000-0000", null, null, showPhone = false), c.contact)
        // cart given as the string "false" is ignored, so only videos is turned off.
        assertEquals(RcFeatures(videos = false), c.features)
        assertEquals(RcAnnouncement("خبر", true), c.announcement)
        fun rel(r: String) = RemoteCfg.parse(obj("""{"release": {$r}}""")).release
        val apk = "\"apk_url\": \"https://x.example/a.apk\""
        // A release needs an integer version_code above 0, prompt_enabled as the boolean true and
        // an https apk_url. Each variant below breaks one of these rules and gives null.
        assertEquals(RcRelease(34, "1.23", "", "https://x.example/a.apk"), rel("\"version_code\": 34, \"version_name\": \"1.23\", \"prompt_enabled\": true, $apk"))
        listOf(
            "\"version_code\": \"34\", \"prompt_enabled\": true, $apk", "\"version_code\": 34.0, \"prompt_enabled\": true, $apk",
            "\"version_code\": 0, \"prompt_enabled\": true, $apk", "\"version_code\": 34, \"prompt_enabled\": \"true\", $apk",
            "\"version_code\": 34, $apk", "\"version_code\": 34, \"prompt_enabled\": true, \"apk_url\": \"http://x.example/a.apk\"",
        ).forEach { assertNull(it, rel(it)) }
        // Theme colours come with the cached config; an invalid one falls back to its default.
        app.getSharedPreferences("drarerel_rc", Context.MODE_PRIVATE).edit()
            .putString("config", """{"theme": {"primary": "#112233", "accent": "orange"}}""").commit()
        // loadCache reads the stored JSON from the drarerel_rc preferences and applies the theme
        // colours to the violet and amber values.
        RemoteCfg.loadCache(app)
        assertEquals(Color(0xFF112233), violet)
        assertEquals(defAmber, amber)
        // After refresh from StubBackend, the primary colour is back at defViolet.
        runBlocking { RemoteCfg.refresh(app) }
        assertEquals(defViolet, violet)
    }

    @Test fun apiProductQueries() = runBlocking<Unit> {
        // onlyDiscount adds suggested_price=gt.0, and the price bounds are sent as two
        // selling_price filters.
        val disc = Api.products(onlyDiscount = true, minPrice = 150.0, maxPrice = 700.0)
        assertEquals(setOf(pid(5), pid(8), pid(10)), disc.map { it.id }.toSet())
        val q = lastParams("/rest/v1/products")
        assertEquals(listOf("gte.150.0", "lte.700.0"), q["selling_price"])
        assertEquals(listOf("gt.0"), q["suggested_price"])
        // Paging and sort orders as the list screens send them (hidden product 12 never comes back).
        assertEquals(listOf(pid(7), pid(8)), Api.products(limit = 2, offset = 2, order = ProdFilter("asc").order).map { it.id })
        assertEquals(pid(4), Api.products(limit = 1, order = ProdFilter("desc").order).single().id)
        assertEquals(pid(11), Api.products(limit = 1, order = ProdFilter("bogus").order).single().id)
        // Search text is cut free of PostgREST syntax before it goes into or=(...).
        Api.products(query = " a(b),c* ")
        // Parentheses and commas become spaces, runs of spaces collapse and the ends are trimmed,
        // while * passes through: " a(b),c* " becomes "a b c*".
        assertEquals(listOf("(name.ilike.*a b c*,description.ilike.*a b c*)"), lastParams("/rest/v1/products")["or"])
        Api.products(query = "(),*")
        // When nothing is left after cleaning, no or filter is sent at all.
        assertNull(lastParams("/rest/v1/products")["or"])
        assertEquals(listOf(pid(7)), Api.products(query = "سلكية خفيفة").map { it.id })
    }

    @Test fun apiIdsRatesAndErrors() = runBlocking<Unit> {
        // Ids such as "bad,id" and "x" are dropped before the request. Hidden product 12 is still
        // requested but never comes back.
        assertEquals(setOf(pid(5), pid(1)), Api.productsByIds(listOf(pid(5), "bad,id", "x", pid(12), pid(1))).map { it.id }.toSet())
        assertEquals(listOf("in.(${pid(5)},${pid(12)},${pid(1)})"), lastParams("/rest/v1/products")["id"])
        val before = StubBackend.calls.size
        // With no usable id, the result is an empty list and no request is made.
        assertEquals(emptyList<Product>(), Api.productsByIds(listOf("zz", "")))
        // 120 valid ids are split across requests; together with the empty case above, the call
        // count rises by exactly 3.
        Api.productsByIds((1..120).map { "%08x".format(it) })
        assertEquals(before + 3, StubBackend.calls.size)

        // The seeded rates carry est_min_days, and a single request fetches them.
        assertEquals(1, Api.shippingRates()[0].estMinDays)
        assertEquals(1, StubBackend.calls.count { it.endsWith("/shipping_rates") })
        // A backend without the delivery-day columns: one failed read, then the plain columns.
        val seed = Api.json.parseToJsonElement(File("stubs/seed.json").readText()).jsonObject
        val rates = seed["shipping_rates"]!!.jsonArray.map { JsonObject(it.jsonObject - "est_min_days" - "est_max_days") }
        // A temporary seed without the two columns is handed to StubBackend.reset through the
        // stub.seed property.
        val f = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(JsonObject(seed + ("shipping_rates" to JsonArray(rates))).toString()) }
        System.setProperty("stub.seed", f.path)
        try {
            StubBackend.reset()
            val r = Api.shippingRates()
            assertEquals(listOf("القاهرة", "الجيزة"), r.take(2).map { it.nameAr })
            assertNull(r[0].estMinDays)
            // The first request asked for est_min_days and failed; the retry left it out.
            assertEquals(listOf(true, false), StubBackend.requests.map { "est_min_days" in URLDecoder.decode(it.query, "UTF-8") })
        } finally { System.clearProperty("stub.seed"); StubBackend.reset() }

        val bad = OrderRequest("", "01012345678", governorateId = "1", cityId = "101", address = "شارع التحرير", items = listOf(OrderItem(pid(5), 1)))
        val e = assertThrows(ApiException::class.java) { runBlocking { Api.createOrder(bad) } }
        // The server's message and HTTP status pass through unchanged into ApiException.
        assertEquals("اكتب الاسم بالكامل." to 400, e.message to e.code)
        val q = assertThrows(ApiException::class.java) { runBlocking { Api.products(query = "x", fields = listOf("nope")) } }
        // An unknown column gives the generic load-error text, carrying status 400.
        assertEquals("حصلت مشكلة في تحميل البيانات (400).", q.message)
        StubBackend.stop()
        try {
            val net = assertThrows(ApiException::class.java) { runBlocking { Api.categories() } }
            // With StubBackend stopped, the network failure maps to code 0.
            assertEquals(0, net.code)
            assertTrue(net.message!!.startsWith("تعذر الاتصال بالإنترنت"))
        } finally { StubBackend.start() }
    }

    @Test fun homeLoaderOffersAndAnnouncement() = runBlocking<Unit> {
        // coroutineScope waits for every read that load starts in the given scope before returning
        // the data.
        val d = coroutineScope { HomeDataLoader.load(this) }
        assertEquals("شحن مجاني للطلبات فوق 1000 جنيه 🚚", d.announcement)
        // Hero (03) first; the ended (04), not yet started (05) and inactive (11) banners are left out.
        assertEquals(listOf("03", "02"), d.banners.map { it.id.takeLast(2) })
        assertEquals(listOf("06", "07"), d.sections.map { it.id.takeLast(2) })
        assertEquals(listOf(1, 3, 5, 8, 10).map(::pid).toSet(), d.featured.map { it.id }.toSet())
        // Showcase: the sold-out 04 is left out, and so is a deactivated product or offer.
        assertEquals(listOf(5, 2).map(::pid), d.showcase.map { it.id })
        // Deactivating product 2, then the offer on product 5, removes each one from the showcase
        // in turn.
        StubBackend.update("products", { it.s("id") == pid(2) }, mapOf("is_active" to false))
        assertEquals(listOf(pid(5)), coroutineScope { HomeDataLoader.load(this) }.showcase.map { it.id })
        StubBackend.update("offers", { it.s("product_id") == pid(5) }, mapOf("is_active" to false))
        assertEquals(emptyList<String>(), coroutineScope { HomeDataLoader.load(this) }.showcase.map { it.id })
        // A blank announcement title makes the loader fall back to a different announcement text.
        StubBackend.update("offers", { it["kind"] == JsonPrimitive("announcement") }, mapOf("title_ar" to " "))
        assertEquals("توصيل لكل المحافظات خلال أيام", coroutineScope { HomeDataLoader.load(this) }.announcement)
    }

    @Test fun dealPricesAndTimes() {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        fun deal(end: Long?) = mapOf("p" to Deal(productId = "p", dealPrice = 399.0, endsAt = end?.let { fmt.format(it) }))
        val line = CartLine("p", "x", null, 450.0, 2)
        // eff gives the deal price only when the deal is for this line's product and is still
        // running or has no end. An ended deal or a deal for another product leaves 450.
        assertEquals(listOf(399.0, 399.0, 450.0, 450.0),
            listOf(deal(now + 60_000), deal(null), deal(now - 60_000), mapOf("q" to deal(null).getValue("p"))).map { line.eff(it) })
        // parseIsoMs reads the Z form and the fractional-seconds +00:00 form as the same instant,
        // and returns null for null, a date alone or free text.
        assertEquals(1737363600000L, parseIsoMs("2025-01-20T09:00:00Z"))
        assertEquals(1737363600000L, parseIsoMs("2025-01-20T09:00:00.123456+00:00"))
        assertEquals(listOf(null, null, null), listOf(null, "2025-01-20", "soon").map { parseIsoMs(it) })
        // 90,061,000 ms is 1 day + 1 h + 1 min + 1 s; 59,999 ms truncates to 59 s instead of
        // rounding up.
        assertEquals(listOf("1 يوم 01:01:01", "00:00:59", "00:00:00"), listOf(90_061_000L, 59_999L, 0L).map { normalizeDigits(countdownText(it)) })
    }

    @Test fun deliveryEstimateSkipsFriday() {
        val day = SimpleDateFormat("EEEE d MMMM", Locale("ar", "EG"))
        fun inDays(n: Int) = day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, n) }.time)
        // Without Friday skipping, the window is simply today plus 2 days to today plus 5 days.
        assertEquals("يصلك بين ${inDays(2)} و ${inDays(5)}", deliveryText(DeliveryCfg(2, 5, false)))
        // Gets Friday's weekday name in Arabic by formatting a known Friday.
        val friday = SimpleDateFormat("EEEE", Locale("ar", "EG")).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2025-01-17")!!)
        // Over single-day windows 0 to 7 days ahead, at least one lands on a Friday unless Fridays
        // are skipped; with skipping on, none does.
        assertTrue((0..7).any { friday in deliveryText(DeliveryCfg(it, it, false)) })
        assertTrue((0..7).none { friday in deliveryText(DeliveryCfg(it, it, true)) })
    }

    @Test fun htmlToAnnotatedText() {
        val a = "<p>سماعة <b>لاسلكية</b> جديدة</p><ul><li>أ</li><li>ب</li><li> </li></ul>".htmlToAnnotated()
        // A paragraph end leaves a blank line, list items become bullet lines, and the
        // whitespace-only item is dropped.
        assertEquals("سماعة لاسلكية جديدة\n\n• أ\n• ب", a.text)
        assertEquals(listOf("لاسلكية"), a.spanStyles.filter { it.item.fontWeight == FontWeight.Bold }.map { a.text.substring(it.start, it.end) })
        val esc = "&lt;strong&gt;قوي&lt;/strong&gt; عادي".htmlToAnnotated()
        // Escaped tags are decoded and then treated as markup, so a span covers the first 3
        // characters.
        assertEquals("قوي عادي" to listOf(0 to 3), esc.text to esc.spanStyles.map { it.start to it.end })
        // A run of <br> tags collapses to a single blank line.
        assertEquals("أ\n\nب", "أ<br><br><br><br>ب".htmlToAnnotated().text)
        // &nbsp; and the zero-width space fold into the surrounding single space.
        assertEquals("أ ب", "أ&nbsp;\u200B ب".htmlToAnnotated().text)
    }
}
