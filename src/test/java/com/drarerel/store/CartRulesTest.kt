/*
 * Unit tests for cart and checkout rules, run on Robolectric through AppTest. They mix pure
 * helpers (quoteNote, FirstOrderCfg, parseQuote, phone and money formatting) with AppViewModel
 * flows that read and write the cart in the app's DataStore and call StubBackend. View-model cases
 * change stored state through LocalStore or app.ds, then poll with until, which idles the main
 * looper until a condition holds. settle waits both for the returned Job and for the view model's
 * cart to match what LocalStore holds, so assertions never read a half-updated cart. Backend
 * effects are checked afterwards through StubBackend.calls, requests and rows.
 */
package com.drarerel.store

import android.os.Looper
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/** Cart and checkout rules: quote notes, first-order offer, cart caps, server re-check, quote, order retry, form checks, phone helpers. */
class CartRulesTest : AppTest() {
    /**
     * Product ids come from pid, and the numbers pick seeded StubBackend rows whose stock, price
     * and visibility the tests rely on; for example, the sync test treats p10 as having stock 5
     * and p12 as hidden.
     */
    private val p01 = pid(1)
    private val p05 = pid(5)
    private val p07 = pid(7)
    private val p10 = pid(10)
    private val p12 = pid(12)
    /**
     * The shared offer is enabled and of kind "fixed", with value 100, a 500 minimum total, a 100
     * cap and no expiry. Cases derive variants with copy, so each one changes only the field under
     * test.
     */
    private val cfg = FirstOrderCfg(true, "fixed", 100.0, 500.0, 100.0, null)

    /**
     * Builds a Quote with zero totals and discount and an empty applied coupon. Each quoteNote
     * case then sets only the discount source, first-order eligibility and reason, and coupon
     * validity and reason.
     */
    private fun q(source: String = "none", eligible: Boolean = false, reason: String? = null, couponValid: Boolean = false, couponReason: String? = null) =
        Quote(0.0, 0.0, source, "", eligible, reason, 0.0, couponValid, couponReason)

    /**
     * quoteNote returns a (text, positive) pair or null from the quote, the typed coupon code and
     * the offer config. An applied source gives a positive note, a coupon error comes next, and
     * first-order reasons show only while the offer is active.
     */
    @Test fun quoteNoteCoversAppliedDiscountsCouponErrorsAndFirstOrderReasons() {
        assertNull(quoteNote(null, "", cfg))
        assertEquals("تم تطبيق خصم أول طلب ✅" to true, quoteNote(q("first_order", true), "", cfg))
        // When a code is typed but the first-order discount won, the note says the better discount
        // was used and the code stays unused.
        assertEquals("طبقنا الخصم الأفضل: خصم أول طلب. الكود لسه متاح ومش مستخدم." to true, quoteNote(q("first_order", true), "SAVE10", cfg))
        assertEquals("تم تطبيق كود صديق ✅" to true, quoteNote(q("referral"), "FRABC", null))
        assertEquals("تم تطبيق كوبون ✅" to true, quoteNote(q("coupon", couponValid = true), "SAVE10", null))
        // A bad coupon outranks the first-order reason; a blank reason gets the generic text.
        assertEquals("الكوبون ده انتهى." to false, quoteNote(q(reason = "min_total", couponReason = "الكوبون ده انتهى."), "OLD", cfg))
        assertEquals("الكوبون غير صالح." to false, quoteNote(q(couponReason = " "), "OLD", cfg))
        mapOf(
            "identity_required" to "اكتب رقم موبايل صحيح عشان نتحقق من خصم أول طلب.",
            "already_used" to "خصم أول طلب اتستخدم قبل كده.",
            "existing_customer" to "خصم أول طلب للعملاء الجدد بس.",
            "min_total" to "خصم أول طلب بيبدأ من 500 جنيه.",
            "network_limit" to "خصم أول طلب مش متاح على الجهاز أو الشبكة دي.",
        ).forEach { (reason, text) -> assertEquals(text to false, quoteNote(q(reason = reason), "", cfg)) }
        // A valid coupon that lost to nothing still lets the reason show.
        assertEquals("خصم أول طلب للعملاء الجدد بس." to false, quoteNote(q(reason = "existing_customer", couponValid = true), "SAVE10", cfg))
        // No note: unknown reason, eligible, offer off / expired / absent.
        assertNull(quoteNote(q(reason = "disabled"), "", cfg))
        // Eligibility alone gives no note, because the source is still "none" and so nothing was
        // applied.
        assertNull(quoteNote(q(eligible = true), "", cfg))
        assertNull(quoteNote(q(reason = "already_used"), "", cfg.copy(enabled = false)))
        assertNull(quoteNote(q(reason = "already_used"), "", cfg.copy(expiresAt = "2020-01-01T00:00:00Z")))
        assertNull(quoteNote(q(reason = "already_used"), "", null))
    }

    /**
     * active() needs enabled and an expiry that is absent or in the future. The two expiry values
     * lie far in the past and far in the future, so the result does not depend on when the test
     * runs.
     */
    @Test fun firstOrderOfferIsActiveUntilExpiryAndCapsItsAmount() {
        assertTrue(cfg.active())
        assertTrue(cfg.copy(expiresAt = "2099-01-01T00:00:00Z").active())
        assertFalse(cfg.copy(expiresAt = "2020-01-01T00:00:00Z").active())
        assertFalse(cfg.copy(enabled = false).active())

        // A value of 150 against the 100 cap makes the banner show the cap, 100, rather than the
        // raw value.
        val capped = cfg.copy(value = 150.0)
        assertEquals("خصم أول طلب: لحد 100 جنيه\nبيتطبق تلقائياً للعملاء الجدد على الطلبات من 500 جنيه\nالشروط تظهر عند الطلب", capped.bannerText())
        // A percent offer with no cap and no minimum drops both the amount and the minimum-total
        // phrase from the banner.
        assertEquals("خصم أول طلب\nبيتطبق تلقائياً للعملاء الجدد على الطلبات\nالشروط تظهر عند الطلب",
            cfg.copy(kind = "percent", value = 10.0, maxDiscount = 0.0, minTotal = 0.0).bannerText())
        // A custom title and body replace the generated lines, while blank terms fall back to the
        // default terms line.
        assertEquals("عنوان\nنص\nالشروط تظهر عند الطلب", cfg.copy(bannerTitle = "عنوان", bannerBody = "نص", bannerTerms = " ").bannerText())
        assertNull(cfg.copy(expiresAt = "2020-01-01T00:00:00Z").bannerText())

        // The chip shows the fixed value cut to maxDiscount (150 becomes 100), or the full 150
        // when the cap is 0. A percent offer shows its cap (12.5), or no amount at all when it is
        // uncapped.
        assertEquals("خصم 100 جنيه على أول طلب", firstOrderChip(capped))
        assertEquals("خصم 150 جنيه على أول طلب", firstOrderChip(capped.copy(maxDiscount = 0.0)))
        assertEquals("خصم 12.5 جنيه على أول طلب", firstOrderChip(cfg.copy(kind = "percent", value = 10.0, maxDiscount = 12.5)))
        assertEquals("خصم على أول طلب", firstOrderChip(cfg.copy(kind = "percent", value = 10.0, maxDiscount = 0.0)))
        assertNull(firstOrderChip(cfg.copy(enabled = false)))
        assertNull(firstOrderChip(null))
    }

    @Test fun parseQuoteReadsTheServerReplyAndDefaultsAMissingFirstOrderBlock() {
        val full = Json.parseToJsonElement("""{"ok":true,"items_total":798,"discount":100,"discount_source":"first_order","applied_coupon":"",
            "first_order":{"eligible":true,"reason":null,"discount":100},"coupon_valid":false,"coupon_reason":"اكتب الكود."}""").jsonObject
        assertEquals(Quote(798.0, 100.0, "first_order", "", true, null, 100.0, false, "اكتب الكود."), parseQuote(full))
        // Without a first_order object and without discount fields, parseQuote defaults to
        // discount 0, source "none", not eligible and no reason, while applied_coupon and
        // coupon_valid are still read.
        val bare = Json.parseToJsonElement("""{"items_total":85,"applied_coupon":"SAVE10","coupon_valid":true}""").jsonObject
        assertEquals(Quote(85.0, 0.0, "none", "SAVE10", false, null, 0.0, true, null), parseQuote(bare))
    }

    /**
     * addToCart caps a line at the product's stock, or at 20 when stock is 0. Adding a product
     * already in the cart merges the quantities under the same cap and takes the new price. setQty
     * clamps the same way, and quantity 0 removes the line.
     */
    @Test fun cartAddsMergeUnderStockAndTwentyCapsAndZeroQuantityRemoves() {
        val vm = AppViewModel(app)
        val earbuds = Product(p05, "سماعة", images = listOf("img5"), sellingPrice = 450.0, stock = 5)
        vm.addToCart(earbuds, 8).settle(vm)                               // new line capped by stock
        assertEquals(listOf(CartLine(p05, "سماعة", "img5", 450.0, 5)), vm.cart.value)
        val phone = Product(p01, "موبايل", sellingPrice = 7999.0, stock = 0)  // no stock figure: cap 20
        vm.addToCart(phone, 18).settle(vm)
        vm.addToCart(phone.copy(sellingPrice = 7500.0), 3).settle(vm)     // merged, capped at 20, price refreshed
        // The merged phone line sits second, because lines keep the order they were first added
        // in.
        assertEquals(p01 to 20, vm.cart.value[1].let { it.productId to it.qty })
        assertEquals(7500.0, vm.cart.value[1].price, 0.0)

        // The earbuds are already at their stock of 5, so adding one more leaves them at 5. p07 is
        // appended with quantity 1.
        vm.addAllToCart(listOf(earbuds, Product(p07, "سلكية", sellingPrice = 120.0, stock = 100))).settle(vm)
        assertEquals(listOf(p05 to 5, p01 to 20, p07 to 1), vm.cart.value.map { it.productId to it.qty })

        // p07 has stock 100, so 25 is clamped by the fixed cap of 20, not by stock.
        vm.setQty(p07, 25).settle(vm)
        assertEquals(20, vm.cart.value[2].qty)
        vm.setQty(p01, 0).settle(vm)
        assertEquals(listOf(p05, p07), vm.cart.value.map { it.productId })
    }

    /**
     * syncCart re-reads the cart's products from the server, drops hidden ones, clamps quantities
     * to stock, refreshes prices and sets cartNotice from what changed. A cart that needs no
     * change is left exactly as stored.
     */
    @Test fun syncCartNoticeTellsRemovedFromUpdatedAndLeavesAnUnchangedCartAlone() {
        val vm = AppViewModel(app)
        // Same as the server (plus an unknown key): no notice and no rewrite.
        val p05Row = StubBackend.rows("products").first { it.s("id") == p05 }
        // The stored line copies the server's name, first image and price, so its only difference
        // is the extra key "x". Finding the same raw string afterwards proves syncCart did not
        // re-save the cart.
        val raw = """[{"productId":"$p05","name":"${p05Row.s("name")}","image":"${p05Row["images"]!!.jsonArray[0].jsonPrimitive.content}","price":450.0,"qty":2,"x":1}]"""
        // The cart is written straight to the DataStore key the view model loads from, bypassing
        // LocalStore, so the raw text is exactly what gets compared later.
        runBlocking { app.ds.edit { it[stringPreferencesKey("cart")] = raw } }
        // Wait for the view model to load the stored cart before syncing; otherwise syncCart would
        // see an empty cart.
        until { vm.cart.value.size == 1 }
        vm.syncCart().settle(vm)
        assertNull(vm.cartNotice.value)
        assertEquals(raw, runBlocking { app.ds.data.first()[stringPreferencesKey("cart")] })

        // p10 holds more than its stock of 5, p12 is hidden.
        save(vm, CartLine(p05, "a", null, 450.0, 2), CartLine(p10, "b", null, 650.0, 8), CartLine(p12, "c", null, 999.0, 1))
        vm.syncCart().settle(vm)
        // Both notices appear, the removal text first, joined by one space.
        assertEquals("$removedOne $updatedSome", vm.cartNotice.value)
        // p12 is dropped as hidden, p10 is clamped from 8 to its stock of 5, and p05 is unchanged.
        assertEquals(listOf(p05 to 2, p10 to 5), vm.cart.value.map { it.productId to it.qty })

        vm.dismissCartNotice()
        assertNull(vm.cartNotice.value)
        save(vm, CartLine(p07, "سماعة", null, 100.0, 1))                 // only the price moved
        vm.syncCart().settle(vm)
        // A price-only change gives the update text alone, with no removal part.
        assertEquals(updatedSome, vm.cartNotice.value)
        assertEquals(120.0, vm.cart.value.single().price, 0.0)
    }

    /**
     * requestQuote checks the phone first: an invalid one clears any earlier quote, returns null
     * and sends no request. A valid phone leads to a /discount-quote call whose result is stored
     * in vm.quote.
     */
    @Test fun requestQuoteClearsOnABadPhoneAndPinsTheLocalDealTotal() {
        val vm = AppViewModel(app)
        save(vm, CartLine(p05, "سماعة", null, 450.0, 3))
        // Wait for deals to load so the quote total uses p05's deal price rather than the 450
        // stored in the cart line.
        until { vm.deals.value.containsKey(p05) }
        // A quote is seeded here so the test can see it being cleared.
        vm.quote.value = q("coupon")
        assertNull(runBlocking { vm.requestQuote("0101234", "") })
        assertNull(vm.quote.value)
        assertFalse(StubBackend.calls.any { it.endsWith("/discount-quote") })

        val got = runBlocking { vm.requestQuote("01012345678", "") }!!
        // 3 × 399 = 1197, which shows the deal price is used, not the 450 stored in the line.
        assertEquals(399.0 * 3, got.forTotal, 0.0)
        assertEquals("first_order" to 100.0, got.source to got.discount)
        assertEquals(got, vm.quote.value)
    }

    /**
     * An expired access token makes placeOrder refresh the session through /customer-account and
     * retry, so the order stays linked to the customer. If the refresh fails too, the order is
     * placed without a token and the user is logged out.
     */
    @Test fun placeOrderRetriesAfterSessionRefreshAndFallsBackToNoToken() {
        val vm = AppViewModel(app)
        // Login creates the single customer row read just below.
        runBlocking { vm.login("01099999999", "secret123") }
        val customerId = StubBackend.rows("customers").single().s("id")
        val req = OrderRequest("منى أحمد", "01099999999", governorateId = "1", cityId = "101", address = "شارع عباس العقاد",
            items = listOf(OrderItem(p07, 1)))

        // Forces the next authenticated call to fail, so the refresh path runs.
        StubBackend.expireAccessTokens()
        val linked = runBlocking { vm.placeOrder(req) }
        assertTrue(StubBackend.requests.any { it.path.endsWith("/customer-account") && it.body.contains("\"refresh\"") })
        assertEquals(customerId, order(linked.shortId).s("customer_id"))

        // Refresh token dead too: the order still goes through, without a token.
        StubBackend.expireAccessTokens()
        // Revokes every session, so the refresh attempt fails as well.
        StubBackend.update("sessions", { true }, mapOf("revoked" to true))
        val anonymous = runBlocking { vm.placeOrder(req) }
        assertNull(order(anonymous.shortId).s("customer_id"))
        assertNull(order(anonymous.shortId).s("customer_token"))
        assertFalse(vm.loggedIn.value)
    }

    /**
     * Each attempt breaks exactly one field of an otherwise valid form. Every attempt expects the
     * same snackbar, showErrors turned on, submitting left false, and no create-order request.
     */
    @Test fun checkoutSubmitStopsIncompleteFormsWithASnackbarAndNoRequest() {
        val vm = AppViewModel(app)
        val cairo = ShippingRate(JsonPrimitive("1"), "القاهرة", 50.0, cities = listOf(City(JsonPrimitive("101"), "مدينة نصر")))
        val line = CartLine(p05, "سماعة", null, 450.0, 1)
        // Unconfined starts the snackbar coroutine on the calling thread, so the snackbar is
        // already showing when the submit action returns.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        fun attempt(name: String = "منى", p1: String = "01012345678", p2: String = "", gov: ShippingRate? = cairo,
                    city: City? = cairo.cities[0], address: String = "شارع 9", cart: List<CartLine> = listOf(line)) {
            val snack = SnackbarHostState()
            val showErrors = mutableStateOf(false)
            val submitting = mutableStateOf(false)
            // The trailing () invokes the action that CheckoutSubmit returns; 450.0 is passed as
            // the total.
            CheckoutSubmit(p1, p2, scope, submitting, mutableStateOf(name), mutableStateOf(gov), mutableStateOf(city),
                mutableStateOf(address), mutableStateOf(cart), showErrors, snack, vm, {}, mutableStateOf(""),
                mutableStateOf<Quote?>(null), 450.0, mutableStateOf(false), mutableStateOf<Profile?>(null))()
            assertEquals("كمّل البيانات المطلوبة.", snack.currentSnackbarData?.visuals?.message)
            assertTrue(showErrors.value)
            assertFalse(submitting.value)
        }
        attempt(name = " ")
        attempt(p1 = "0101234")
        // The optional second phone is validated too, so a filled but short value such as "123"
        // blocks submission.
        attempt(p2 = "123")
        attempt(gov = null)
        attempt(city = null)
        attempt(address = "")
        attempt(cart = emptyList())
        // Cancelling the scope ends the snackbar calls still suspended waiting for dismissal.
        scope.cancel()
        assertFalse(StubBackend.calls.any { it.endsWith("/create-order") })
    }

    /**
     * normalizeDigits maps both Arabic-Indic digit sets to ASCII and leaves other characters
     * alone. isValidEgPhone accepts only 11 ASCII digits starting 010, 011, 012 or 015, with no
     * spaces or prefix. normalizeEgNumber turns each listed form into the 20-prefixed number.
     */
    @Test fun phoneHelpersNormaliseValidateAndBuildLinks() {
        assertEquals("0123456789 019 x", normalizeDigits("٠١٢٣٤٥٦٧٨٩ ۰۱۹ x"))
        listOf("01012345678", "01112345678", "01212345678", "01512345678").forEach { assertTrue(it, isValidEgPhone(it)) }
        listOf("01312345678", "0101234567", "010123456789", "+201012345678", " 01012345678", "٠١٠١٢٣٤٥٦٧٨").forEach { assertFalse(it, isValidEgPhone(it)) }
        listOf("01012345678", "+20 101 234 5678", "00201012345678", "1012345678", "٠١٠-١٢٣٤-٥٦٧٨", "201012345678")
            .forEach { assertEquals(it, "201012345678", normalizeEgNumber(it)) }
        // The message is form-encoded: a space becomes + and & becomes %26.
        assertEquals("https://wa.me/201012345678?text=hi+there%26x", whatsappUrl("010 1234 5678", "hi there&x"))
        assertEquals("tel:+201012345678", dialUri("01012345678"))
    }

    /**
     * money rounds to whole pounds (399.5 becomes 400) and prints Arabic digits with the Arabic
     * thousands separator.
     */
    @Test fun moneyRoundsToWholePoundsInArabicDigits() {
        assertEquals("٤٥٠ ج.م", money(450.0))
        assertEquals("٤٠٠ ج.م", money(399.5))
        assertEquals("٧٬٩٩٩ ج.م", money(7999.0))
    }

    // ── helpers ──

    private val removedOne = "\u0634\u0644\u0646\u0627 1 \u0645\u0646\u062a\u062c \u0645\u0628\u0642\u0627\u0634 \u0645\u062a\u0627\u062d \u0645\u0646 \u0627\u0644\u0633\u0644\u0629."
    /**
     * These are the expected cartNotice texts for removed lines and for updated lines; syncCart
     * joins them with a space when both apply.
     */
    private val updatedSome = "\u062d\u062f\u0651\u062b\u0646\u0627 \u0627\u0644\u0633\u0639\u0631 \u0623\u0648 \u0627\u0644\u0643\u0645\u064a\u0629 \u0644\u0628\u0639\u0636 \u0627\u0644\u0645\u0646\u062a\u062c\u0627\u062a."

    /** Runs the main looper until [cond] holds (the view model works on the main dispatcher). */
    private fun until(cond: () -> Boolean) {
        // The ten-second deadline makes check throw IllegalStateException instead of hanging when
        // a condition never holds.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // Idling runs queued main-looper tasks, which lets view-model coroutines on the main
            // dispatcher advance.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // The short sleep lets work on other threads, such as DataStore writes, progress
            // between checks.
            Thread.sleep(5)
        }
    }

    /** Waits for the job and for the view model's cart to show what was stored. */
    private fun Job.settle(vm: AppViewModel) {
        // A finished job is not enough, because the cart flow may still be delivering the saved
        // value. The second wait therefore compares the view model with a fresh LocalStore read.
        until { isCompleted }
        until { vm.cart.value == runBlocking { LocalStore(app).cart.first() } }
    }

    private fun save(vm: AppViewModel, vararg lines: CartLine) {
        // Writes through LocalStore, then waits until the view model shows exactly these lines, so
        // the next call starts from them.
        runBlocking { LocalStore(app).saveCart(lines.toList()) }
        until { vm.cart.value == lines.toList() }
    }

    /**
     * first throws NoSuchElementException when no order row has that short id.
     */
    private fun order(shortId: String?) = StubBackend.rows("orders").first { it.s("short_id") == shortId }
}
