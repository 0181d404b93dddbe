/*
 * Drives the cart, checkout, success and tracking screens of MainActivity against the stub
 * backend. Tests seed the stored cart, launch and act through on-screen text. They then check both
 * the screen and what the stub recorded: requests, orders, abandoned carts, referral codes and
 * push tokens. Expected amounts are built with money, so they follow the app's own format. The
 * helpers at the end follow the screen order, cart first and then checkout, and fill fields and
 * dropdowns by their labels.
 */
package com.drarerel.store

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubBackend

/** Cart, checkout, success screen, order tracking. */
class CartJobsTest : AppTest() {
    private val p05 = pid(5)
    private val p07 = pid(7)
    private val p12 = pid(12)
    /**
     * A phone with no earlier order, so the first-order discount applies to it.
     */
    private val phone = "01012345678"
    private val regular = "01099999999"                  // the seeded customer, with an earlier order

    /**
     * Prices traced: p05 at its deal price 399 × 2 = 798, plus p07 at the server's 120, gives 918
     * with p12 dropped; then 3 × 399 + 120 = 1317 and, without p07, 1197.
     */
    @Test fun cartSyncsEditsQuotesCodesAndGoesToCheckout() {
        // p07 kept at an old price, p12 is hidden on the server.
        saveCart(CartLine(p05, "سماعة", null, 450.0, 2), CartLine(p07, "سماعة سلكية", null, 100.0, 1), CartLine(p12, "ساعة", null, 999.0, 1))
        launch()
        rule.onNodeWithText("السلة").performClick()
        waitText("تمام")                                   // syncCart notice
        waitText(money(399.0 * 2 + 120.0))                 // deal price for p05, server price for p07, p12 dropped
        rule.onNodeWithText("تمام").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("تمام").fetchSemanticsNodes().isEmpty() }

        rule.onAllNodesWithText("+")[0].performClick()     // p05: 2 -> 3
        waitText(money(399.0 * 3 + 120.0))
        rule.onAllNodesWithText("حذف")[1].performClick()   // p07 removed
        waitText(money(399.0 * 3))
        waitFor(10_000) { storedCart().map { it.productId to it.qty } == listOf(p05 to 3) }

        // A new phone with a friend's invite code: the code reaches the quote and the larger first-order discount wins.
        StubBackend.insert("referral_codes", buildJsonObject { put("code", "FRIEND50"); put("phone", regular) })
        // For the new phone the first-order 100 beats the friend code, so 1197 − 100 = 1097 shows.
        quote(phone, "FRIEND50")
        waitText("طبقنا الخصم الأفضل: خصم أول طلب")
        waitText(money(399.0 * 3 - 100))                   // after the first-order discount
        assertTrue(StubBackend.requests.any { it.path.endsWith("/discount-quote") && it.body.contains("\"coupon_code\":\"FRIEND50\"") })
        // Another quantity: the quote no longer counts, and its note goes with the discount row.
        rule.onAllNodesWithText("+")[0].performClick()     // p05: 3 -> 4
        waitText(money(399.0 * 4))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("طبقنا الخصم الأفضل", substring = true).fetchSemanticsNodes().isEmpty() }

        // An existing customer: an unknown code is refused, SAVE10 takes 10 %.
        quote(regular, "NOPE")
        waitText("الكود ده مش موجود.")
        quote(regular, "SAVE10")
        waitText("تم تطبيق كوبون ✅")
        waitText(money(399.0 * 4 * 0.9))

        // Counts live-deal fetches now, so the check below proves that entering checkout fetched
        // the deals again.
        val dealCalls = StubBackend.calls.count { it.endsWith("/get_live_deals") }
        rule.onNodeWithText("إتمام الطلب", substring = true).performClick()
        waitText("العنوان بالتفصيل")
        waitFor(10_000) { StubBackend.rows("abandoned_carts").isNotEmpty() }
        val saved = StubBackend.rows("abandoned_carts").single()
        assertEquals(regular, saved.s("phone"))
        // The abandoned cart is saved with the pre-discount total 1596 and the phone last quoted.
        assertEquals(1596.0, saved.s("total")!!.toDouble(), 0.0)
        waitFor(10_000) { StubBackend.calls.count { it.endsWith("/get_live_deals") } > dealCalls }

        // The order placed next carries the applied coupon.
        rule.onNodeWithText("الاسم").performTextInput("منى أحمد")
        pick("المحافظة", "القاهرة")
        pick("المدينة / المنطقة", "المعادي")
        rule.onNodeWithText("العنوان بالتفصيل").performScrollTo().performTextInput("شارع 9")
        submit()
        waitText("تم استلام طلبك!")
        val order = StubBackend.rows("orders").last()
        assertEquals("SAVE10", order.s("coupon_code"))
        // The discount stored with the order is 10 % of 1596.
        assertEquals(159.6, order.s("discount")!!.toDouble(), 0.001)
    }

    @Test fun checkoutValidatesFailsKeepingCartThenPlacesOrderAndRestoresForm() {
        saveCart(CartLine(p05, "سماعة", null, 450.0, 1), CartLine(p07, "سماعة سلكية", null, 120.0, 2))
        val scenario = launch()
        openCheckout()
        rule.onNodeWithText("الاسم").performTextInput("أحمد علي")
        // A 7-digit number fails local validation, so no create-order request is sent.
        rule.onNodeWithText("رقم الموبايل").performTextInput("0101234")
        submit()
        waitText("اكتب رقم مصري صحيح")
        waitText("كمّل البيانات المطلوبة.")
        assertFalse(StubBackend.calls.any { it.endsWith("/create-order") })
        snackGone("كمّل البيانات المطلوبة.")                 // the snackbar covers the button

        rule.onNodeWithText("رقم الموبايل").performTextClearance()
        rule.onNodeWithText("رقم الموبايل").performTextInput(phone)
        rule.onNodeWithText("رقم موبايل تاني (اختياري)").performTextInput("01112345678")
        pick("المحافظة", "الجيزة")
        pick("المدينة / المنطقة", "الهرم")
        rule.onNodeWithText("العنوان بالتفصيل").performScrollTo().performTextInput("شارع الهرم 10")
        rule.onNodeWithText("ملاحظات (اختياري)").performScrollTo().performTextInput("اتصل قبلها")
        rule.onNodeWithText("احفظ بياناتي للطلب الجاي").performScrollTo().performClick()

        // p07 sells out meanwhile: the server's refusal shows in a snackbar and the cart stays.
        StubBackend.update("products", { it.s("id") == p07 }, mapOf("stock" to 0))
        submit()
        waitText("خلص من المخزون")
        assertEquals(2, storedCart().size)
        // Stock is restored and the snackbar is awaited before resubmitting, since it covers the
        // button.
        StubBackend.update("products", { it.s("id") == p07 }, mapOf("stock" to 100))
        snackGone("خلص من المخزون")

        submit()
        waitText("تم استلام طلبك!")
        val order = StubBackend.rows("orders").last()
        val sid = order.s("short_id")!!
        assertEquals(listOf(p05 to 1, p07 to 2), order["items"]!!.jsonArray.map { it.jsonObject.s("product_id") to it.jsonObject.s("qty")!!.toInt() })
        // The picked governorate and city are sent as their ids.
        assertEquals(listOf("2", "202", "01112345678", "اتصل قبلها"), listOf("governorate_id", "city_id", "phone2", "note").map { order.s(it) })
        assertEquals(Analytics.visitorIdForOrder()!!, order.s("analytics_visitor_id"))
        // After success the app clears the cart and remembers "shortId|phone" for tracking. It
        // also registers the push token for the phone, sends the review proof and asks for a
        // referral code; no order is assumed, so all of these are polled together.
        waitFor(10_000) {
            storedCart().isEmpty() && runBlocking { LocalStore(app).lastTrack() } == "$sid|$phone" &&
                StubBackend.rows("push_tokens").any { it.s("phone") == phone } &&
                StubBackend.requests.any { it.path.endsWith("/product-reviews") && it.body.contains(order.s("review_token")!!) } &&
                StubBackend.calls.any { it.endsWith("/referral_code_for") }
        }

        // The saved form comes back on the next checkout, and its name goes with the abandoned cart.
        rule.onNodeWithText("الرجوع للرئيسية").performScrollTo().performClick()
        waitText("أهلاً بيك في الفتاح")
        lateinit var vm: AppViewModel
        // Adds a line through the activity's own view model, so checkout opens with a non-empty
        // cart.
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java]; vm.addToCart(Product(p07, "سماعة سلكية", sellingPrice = 120.0, stock = 100), 1) }
        openCheckout(phone)
        // The form saved by the checkbox comes back.
        listOf("أحمد علي", phone, "الجيزة", "الهرم", "شارع الهرم 10").forEach { waitText(it) }
        waitFor(10_000) { StubBackend.rows("abandoned_carts").any { it.s("name") == "أحمد علي" } }

        // Signed in as a customer: the guest's form stays out, and the customer's own name goes with the cart.
        runBlocking { vm.login(regular, "secret123") }
        // The back press returns to the cart, whose discount button confirms it is on screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitText("اتحقق من الخصم")
        cartToCheckout(regular)
        waitFor(10_000) { StubBackend.rows("abandoned_carts").any { it.s("name") == "منى أحمد" } }
        // None of the guest's saved values show for the signed-in customer.
        assertTrue(listOf("أحمد علي", "شارع الهرم 10").all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() })
    }

    /**
     * Totals traced: 2 × 399 = 798, minus 100 for the first order, plus 50 shipping, gives 748.
     */
    @Test fun successShowsOrderTotalsReferralAndOpensTracking() {
        saveCart(CartLine(p05, "سماعة", null, 450.0, 2))
        launch()
        openCheckout()
        rule.onNodeWithText("الاسم").performTextInput("منى")
        rule.onNodeWithText("رقم الموبايل").performTextInput(phone)
        pick("المحافظة", "القاهرة")
        pick("المدينة / المنطقة", "المعادي")
        rule.onNodeWithText("العنوان بالتفصيل").performScrollTo().performTextInput("شارع 9")
        submit()
        waitText("تم استلام طلبك!")
        val sid = StubBackend.rows("orders").last().s("short_id")!!
        rule.onNodeWithText(sid).assertExists()
        // 2 × 399 - 100 (first order) + 50 shipping
        rule.onNodeWithText(money(50.0)).assertExists()
        rule.onNodeWithText("- " + money(100.0)).assertExists()
        rule.onNodeWithText(money(748.0)).assertExists()
        // A referral code is created for the new phone after the order and then shown.
        waitFor(10_000) { StubBackend.rows("referral_codes").any { it.s("phone") == phone } }
        waitText(StubBackend.rows("referral_codes").first { it.s("phone") == phone }.s("code")!!)
        waitText("صاحبك ياخد خصم 50 جنيه")

        rule.onNodeWithText("تتبع الطلب").performScrollTo().performClick()
        waitText(sid)                                       // tracking form prefilled from this order
        rule.onNodeWithText(phone).assertExists()
    }

    @Test fun trackingShowsStatusAndHelpAndKeepsTheInput() {
        // Sets the seeded order to shipped before launch.
        StubBackend.setOrderStatus("100001", "shipped")
        launch()
        rule.onNodeWithText("تتبع").performClick()
        rule.onNodeWithText("رقم الطلب").performTextInput("100001")
        // The phone is typed in Arabic-Indic digits; the request check below shows it sent as
        // ASCII 01099999999.
        rule.onNodeWithText("رقم الموبايل").performTextInput("٠١٠٩٩٩٩٩٩٩٩")
        rule.onNode(hasText("تتبع") and !isSelectable()).performClick()   // the button, not the tab
        waitText("تم الشحن")
        waitText("طلبك اتشحن وبقى مع شركة الشحن.")
        assertTrue(StubBackend.requests.any { it.path.endsWith("/track_order") && it.body.contains("01099999999") })
        // The tracked pair is stored as "shortId|phone" with the normalised phone.
        waitFor(10_000) { runBlocking { LocalStore(app).lastTrack() } == "100001|01099999999" }
    }

    private fun saveCart(vararg lines: CartLine) = runBlocking { LocalStore(app).saveCart(lines.toList()) }
    private fun storedCart() = runBlocking { LocalStore(app).cart.first() }

    /**
     * Opens the cart tab and continues to checkout.
     */
    private fun openCheckout(cartPhone: String? = null) {
        rule.onNodeWithText("السلة").performClick()
        cartToCheckout(cartPhone)
    }

    /** From the cart to checkout; a given [cartPhone] is typed into the cart first. */
    private fun cartToCheckout(cartPhone: String?) {
        waitText("إتمام الطلب")
        // Retyped so that the cart's phone field holds exactly this number.
        cartPhone?.let { retype("رقم الموبايل", it) }
        rule.onNodeWithText("إتمام الطلب", substring = true).performClick()
        waitText("العنوان بالتفصيل")
        waitText("المحافظة")
    }

    /** Types [p] and [code] into the cart's discount box and asks for a quote. */
    private fun quote(p: String, code: String) {
        // The phone decides which discounts apply, so it is set before the code.
        retype("رقم الموبايل", p)
        retype("كوبون أو كود صديق (اختياري)", code)
        rule.onNodeWithText("اتحقق من الخصم").performScrollTo().performClick()
    }

    /**
     * Clears the field before typing, since text input appends to what the field already holds.
     */
    private fun retype(field: String, value: String) {
        rule.onNodeWithText(field).performScrollTo().performTextClearance()
        rule.onNodeWithText(field).performTextInput(value)
    }

    /**
     * Scrolls first because the confirm button can sit below the fold; substring matching allows
     * extra text in its label.
     */
    private fun submit() = rule.onNodeWithText("تأكيد الطلب", substring = true).performScrollTo().performClick()

    /**
     * Waits for a snackbar to close, since it covers the confirm button.
     */
    private fun snackGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Waits for [cond], idling the main looper in between so the view model's coroutines get to finish. */

    private fun pick(field: String, item: String) {
        // The list's entries appear only after the field is clicked, so the item text is awaited
        // before it is selected.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(field).performScrollTo().performClick()
        waitText(item)
        rule.onNodeWithText(item).performClick()
    }
}
