package com.drarerel.store

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.net.URLDecoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubBackend

/** Remote config and the catalogue, from the app's start. */
class CatalogJobsTest : AppTest() {
    private val p05 = pid(5)
    private val p06 = pid(6)
    private val p07 = pid(7)
    private val n05 = "سماعة بلوتوث لاسلكية إير برو"
    private val n06 = "سماعة رأس جيمنج بإضاءة"
    private val n07 = "سماعة سلكية بمايك"

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun queries(path: String) = StubBackend.requests.filter { it.path.endsWith(path) }.map { URLDecoder.decode(it.query, "UTF-8") }
    private fun waitQuery(path: String, part: String) = rule.waitUntil(15_000) { queries(path).any { part in it } }
    private fun homeScroll() = rule.onAllNodes(hasScrollAction()).onFirst()
    /** Opens a product from its card in home's "وصل حديثاً" grid (the last card with that name). */
    private fun openFromHome(name: String) {
        waitText(name)
        rule.onAllNodesWithText(name).onLast().performScrollTo().performClick()
        waitText("أضف للسلة")
    }
    private fun cart() = runBlocking { LocalStore(app).cart.first() }.associate { it.productId to it.qty }
    private fun pullToRefresh() = homeScroll().performTouchInput { swipeDown() }
    private fun SemanticsNodeInteraction.top() = fetchSemanticsNode().boundsInRoot.top

    // Remote config: the release prompt, its dismissal kept across starts, and the cached config applied offline.
    @Test fun remoteConfigJob() {
        val seed = StubBackend.rows("app_config")[0]["config"] as JsonObject
        val release = buildJsonObject {
            put("version_code", 34); put("version_name", "1.23"); put("apk_url", "https://shop.example/app.apk"); put("prompt_enabled", true)
        }
        val cfg = JsonObject(seed + mapOf("release" to release, "welcome" to buildJsonObject { put("title", "عنوان من الإعدادات") }))
        StubBackend.update("app_config", { true }, mapOf("config" to cfg))
        launch().also {
            waitText("تحديث جديد متاح (1.23)")
            rule.onNodeWithText("لاحقاً").performClick()
            waitText("عنوان من الإعدادات")
            assertEquals(0, count("لاحقاً"))
        }.close()
        val prefs = app.getSharedPreferences("drarerel_rc", Context.MODE_PRIVATE)
        val cached = prefs.getString("config", null)!!
        assertEquals(34, prefs.getInt("dismissed_release", -1))
        // Stand in for a new process: the in-memory config goes back to the seed's, then the app starts offline.
        StubBackend.reset(); runBlocking { RemoteCfg.refresh(app) }
        prefs.edit().putString("config", cached).commit()
        StubBackend.stop()
        try {
            launch()
            waitText("عنوان من الإعدادات")
            rule.waitForIdle()
            assertEquals(0, count("لاحقاً"))
        } finally { StubBackend.start() }
    }

    // Home: welcome, categories, products, first-order banner; pull to refresh reloads after a failed refresh
    // (HomeDataLoader turns each failed read into an empty list, so there is no error view to wait for).
    @Test fun homeJob() {
        launch()
        waitText("أهلاً بيك في الفتاح")
        waitText("الأقسام"); waitText("إكسسوارات")
        waitText("وصل حديثاً"); waitText("شاومي ريدمي 13C")
        waitText("خصم أول طلب")
        StubBackend.stop()
        try { pullToRefresh(); rule.waitForIdle() } finally { StubBackend.start() }
        StubBackend.reset()
        pullToRefresh()
        waitCall("/rest/v1/categories"); waitCall("/rest/v1/products")
        waitText("الأقسام"); waitText("شاومي ريدمي 13C")
    }

    // Category listing: a category chip opens its list, 24 per page, "عرض المزيد" loads the next page.
    @Test fun categoryJob() {
        val cat = "ca7e0000-0000-4000-8000-000000000002"
        for (i in 1..22) StubBackend.insert("products", buildJsonObject {
            put("id", "5eed0000-0000-4000-8000-1000000000%02d".format(i)); put("name", "قطعة رقم $i"); put("category_id", cat)
            put("selling_price", 100 + i); put("suggested_price", 0); put("stock", 5); put("is_active", true)
            put("safka_is_active", true); put("sold_count", 0); put("created_at", "2024-11-%02dT00:00:00Z".format(i))
        })
        launch()
        waitText("الأقسام")
        homeScroll().performScrollToNode(hasText("سماعات"))
        rule.onNodeWithText("سماعات").performClick()
        waitText(n07)
        waitQuery("/rest/v1/products", "category_id=eq.$cat")
        assertTrue(queries("/rest/v1/products").any { "category_id=eq.$cat" in it && "offset=0" in it && "limit=24" in it })
        assertEquals(0, count("قطعة رقم 1"))
        rule.onNodeWithText("عرض المزيد").performScrollTo().performClick()
        waitQuery("/rest/v1/products", "offset=24")
        waitText("قطعة رقم 1")
        rule.waitForIdle()
        assertEquals(0, count("عرض المزيد"))
    }

    // Search: debounced search, sort chip → order= query and order on screen, empty result view.
    @Test fun searchJob() {
        launch()
        rule.onNodeWithText("بحث").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("سماعة")
        waitText(n06); waitText(n07); waitText(n05)
        assertTrue(queries("/rest/v1/products").any { "or=(name.ilike.*سماعة*,description.ilike.*سماعة*)" in it })
        rule.onNodeWithText(L10n.tr("price_lh")).performClick()
        waitQuery("/rest/v1/products", "order=selling_price.asc,id.asc")
        // Cheapest first: 07 (120) and 05 (450) share the first row, 06 (699) drops to the second.
        rule.waitUntil(10_000) { rule.onNodeWithText(n06).top() > rule.onNodeWithText(n07).top() }
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("zzqq")
        waitText("«zzqq»")
        waitText("موبايلات"); waitText(L10n.tr("ask_wa"))
    }

    // Product details with the kept governorate/city (ShipCard) and its delivery window, description,
    // add to cart → snackbar action opens the cart. (ShipCard's dialog can't be driven here: an OutlinedTextField
    // inside an AlertDialog never lets Compose get idle under Robolectric, so the choice is stored beforehand.)
    @Test fun productDetailsJob() {
        runBlocking { LocalStore(app).saveShipSel("2", "202") }
        val scenario = launch()
        openFromHome(n06)
        waitText(money(699.0))
        waitText("سماعة جيمنج مريحة بمايك")
        waitText("الجيزة - الهرم")
        waitText(deliveryText(DeliveryCfg(1, 3, true)))  // the governorate's own delivery window
        rule.onNodeWithText("أضف للسلة").performClick()
        waitText("اتضاف للسلة")
        rule.onNodeWithText("السلة").performClick()
        waitText("إتمام الطلب")
        waitFor(5_000) { cart() == mapOf(p06 to 1) }
        // Back on the product, bought together adds it and both mates of its category at once.
        // (a semantics click: scrolled into view, the button sits under the bottom bar that covers the screen's end)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("أضف الكل للسلة")
        rule.onNodeWithText("أضف الكل للسلة").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitText("اتضافوا للسلة ✅")
        waitFor(5_000) { cart() == mapOf(p06 to 2, p05 to 1, p07 to 1) }
    }

    // Favourites: the heart on details persists; FavoritesScreen lists it, and un-hearting there removes it.
    @Test fun favouritesJob() {
        val s = launch()
        openFromHome(n07)
        rule.onNode(hasText("♡") and hasAnySibling(hasText(n07))).performClick()
        waitText("♥")
        waitFor(5_000) { runBlocking { LocalStore(app).favs() } == listOf(p07) }
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("المزيد").performClick()
        rule.onNodeWithText("المفضلة").performClick()
        waitText(n07)
        rule.onNodeWithText("♥").performClick()
        waitText("مفيش منتجات في المفضلة لسه")
        waitFor(5_000) { runBlocking { LocalStore(app).favs() }.isEmpty() }
    }

    // Recently viewed: a viewed product shows in the recent row on home; the clear button empties it.
    @Test fun recentlyViewedJob() {
        val s = launch()
        waitText(n06)
        assertEquals(1, count(n06))
        openFromHome(n06)
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(15_000) { count(n06) == 2 }
        assertTrue(queries("/rest/v1/products").any { "id=in.($p06)" in it })
        rule.onNodeWithText(L10n.tr("reset")).performScrollTo().performClick()
        rule.waitUntil(5_000) { count(n06) == 1 }
        waitFor(5_000) { runBlocking { LocalStore(app).recent() }.isEmpty() }
    }

    // Deals: the live deal on product 05: deal price over the selling price, with a countdown.
    @Test fun dealsJob() {
        launch()
        waitCall("/rest/v1/rpc/get_live_deals")
        waitText("عرض ⚡")
        openFromHome(n05)
        waitText(money(399.0)); waitText(money(450.0))
        waitText("ينتهي العرض بعد")
        val left = rule.onAllNodesWithText("ينتهي العرض بعد", substring = true).onFirst().fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        assertTrue(left, normalizeDigits(left).matches(Regex(".*ينتهي العرض بعد 2 يوم \\d\\d:\\d\\d:\\d\\d")))
    }
}
