/*
 * Runs the real MainActivity through Compose UI tests against StubBackend, then reads the stub's
 * recorded requests and table rows to check what the screens sent. Each test calls start(), which
 * keeps the scenario so that back() can reach the activity's back dispatcher. The tap helper waits
 * for its text before it scrolls and clicks. The tests cover the More tab's switches and links,
 * registration, stock alerts, token refresh, deletion and sign-out, the invite screen, and reviews
 * from both a guest order and an account order.
 */
package com.drarerel.store

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.StubBackend

/** From the app's start: More tab, account, invite, reviews. */
class AccountJobsTest : AppTest() {
    /**
     * Phone of the seeded customer. signIn uses it by default, and the account and invite tests
     * look up rows by it.
     */
    private val phone = "01099999999"

    /**
     * Waits for the text, then scrolls it into view before clicking, so items below the fold can
     * still be tapped.
     */
    private fun tap(text: String) { waitText(text); rule.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * Finds the field by its label and inserts v without clearing it first. For that reason
     * accountJob clears the name field separately.
     */
    private fun type(label: String, v: String) = rule.onNodeWithText(label).performTextInput(v)
    /**
     * Needs start() to have run first, or the !! throws.
     */
    private fun back() { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
    /**
     * Clicks the tab with no wait, so the tab bar must already be shown.
     */
    private fun more() = rule.onNodeWithText("المزيد").performClick()
    /**
     * Returns the bodies of the recorded requests whose path ends with suffix, in the order
     * StubBackend.requests holds them.
     */
    private fun bodies(suffix: String) = StubBackend.requests.filter { it.path.endsWith(suffix) }.map { it.body }
    /**
     * The second toggleable node is the promo switch, while index 0 is the one that sets
     * Analytics.enabled. It counts as on only when its semantics report ToggleableState.On.
     */
    private fun promoOn() = rule.onAllNodes(isToggleable())[1].fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On
    /**
     * Stays null until start() runs.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun start() = launch().also { scenario = it }

    /** On the account screen's sign-in form. */
    private fun signIn(p: String = phone, pass: String = "secret123") {
        // Waits for the form so that typing does not start before the fields exist.
        waitText("كلمة السر")
        type("رقم الموبايل", p); type("كلمة السر", pass)
        rule.onNodeWithText("دخول").performClick()
        // The greeting shows only after a successful sign-in, so this blocks until the account
        // view loads.
        waitText("أهلاً")
    }

    @Test fun moreTabTogglesAndLinks() {
        start(); more()
        waitText("إحصائيات الاستخدام")
        // The first switch turns analytics off, and the flag is read right after the click.
        rule.onAllNodes(isToggleable())[0].performClick()
        assertFalse(Analytics.enabled)
        rule.onAllNodes(isToggleable())[1].performClick()
        // The switch changes only after the backend call, so the test waits instead of asserting
        // at once.
        waitFor { !promoOn() }
        // There is exactly one set_push_muted call so far, and its p_muted field serialises as
        // true.
        assertEquals(listOf("true"), StubBackend.requests.filter { it.path.endsWith("/rpc/set_push_muted") }.map { Json.parseToJsonElement(it.body).jsonObject["p_muted"].toString() })
        // Exactly one token row starts with noop-, and it is now marked muted.
        assertTrue(StubBackend.rows("push_tokens").single { it.s("token")!!.startsWith("noop-") }.b("muted")!!)
        // the backend refuses the change (400 for an empty token): the switch stays off and a toast says so
        runBlocking { app.ds.edit { it[stringPreferencesKey("push_token")] = "" } }
        rule.onAllNodes(isToggleable())[1].performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "تعذر تغيير الإعداد. حاول تاني." }
        assertFalse(promoOn())
        // Each link is opened and then left with back(), which returns to the More tab for the
        // next tap.
        tap("حسابي"); waitText("كلمة السر"); back()
        tap("ادعي صحابك"); waitText("سجّل دخول عشان تاخد كود الدعوة"); back()
        // The favourites link replaces the More screen, so the test waits until the
        // usage-statistics label is gone before checking the title.
        tap("المفضلة"); waitFor { rule.onAllNodesWithText("إحصائيات الاستخدام").fetchSemanticsNodes().isEmpty() }
        waitText("المفضلة")
    }

    @Test fun accountJob() {
        // The token is stored before launch and later shows up as the stock alert's fcm_token.
        runBlocking { app.ds.edit { it[stringPreferencesKey("push_token")] = "fcm-device-1" } }
        start()
        // a guest on an out-of-stock product is sent to sign in first
        rule.onNodeWithText("بحث").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("آيفون")
        tap("آيفون 13 مستعمل كسر زيرو")
        tap("🔔 نبهني لما يتوفر (سجّل دخول الأول)")
        // register a new customer there
        waitText("كلمة السر")
        rule.onNodeWithText("حساب جديد").performClick()
        type("الاسم", "سارة علي"); type("رقم الموبايل", "01011112222"); type("كلمة السر", "pass1234")
        rule.onNodeWithText("إنشاء الحساب").performClick()
        waitText("أهلاً سارة علي")
        assertTrue(StubBackend.rows("customers").any { it.s("phone") == "01011112222" })
        // Going back lands on the product again, where the alert button no longer asks for
        // sign-in.
        back()
        tap("🔔 نبهني لما يتوفر")
        waitText("هنبعتلك إشعار أول ما يتوفر.")
        // single() also fails if more than one alert was created.
        val alert = StubBackend.rows("stock_alerts").single()
        assertEquals(P04, alert.s("product_id")); assertEquals("fcm-device-1", alert.s("fcm_token"))
        // the pending alert's button says cancel, and cancels
        tap("🔕 إلغاء التنبيه")
        waitText("اتلغى التنبيه.")
        assertTrue(StubBackend.rows("stock_alerts").isEmpty())
        // log out, then sign in as the seeded customer: orders with their timeline
        back(); back(); more(); tap("حسابي")
        tap("تسجيل الخروج")
        signIn()
        // Both the seeded order number and one of its timeline entries must show.
        waitText("#100001"); waitText("• تم الشحن")
        // an expired access token is refreshed on the next authed action
        StubBackend.expireAccessTokens()
        // Clears the name field, found by its current value, then types into the empty field, now
        // found by its label.
        rule.onNodeWithText("منى أحمد").performTextClearance()
        rule.onNodeWithText("الاسم").performTextInput("منى حسن")
        tap("حفظ التعديلات")
        waitText("تم الحفظ ✅")
        // A customer-account request with action refresh shows the token was renewed, and the new
        // name was still stored.
        assertTrue(bodies("/customer-account").any { it.contains("\"action\":\"refresh\"") })
        assertEquals("منى حسن", StubBackend.rows("customers").first { it.s("phone") == phone }.s("name"))
        // deletion request through the confirm dialog
        tap("حذف الحساب"); waitText("متأكد؟")
        rule.onNodeWithText("احذف").performClick()
        waitText("طلب الحذف اتسجل")
        // Deletion only marks the row: the customer still exists, with deletion_requested_at set.
        assertTrue(StubBackend.rows("customers").first { it.s("phone") == phone }.s("deletion_requested_at") != null)
        tap("تسجيل الخروج")
        waitText("كلمة السر")
        // One session is revoked per sign-out, the new customer's earlier one and this one, which
        // makes two.
        waitFor { StubBackend.rows("sessions").count { it.b("revoked") == true } == 2 }
    }

    @Test fun inviteJob() {
        // Seeds an unused reward for the test phone before launch, so the invite screen can list
        // it after sign-in.
        StubBackend.insert("referral_rewards", buildJsonObject { put("phone", phone); put("code", "RWGIFT50"); put("value", 50); put("used", false) })
        start(); more()
        tap("ادعي صحابك")
        waitText("سجّل دخول عشان تاخد كود الدعوة")
        rule.onNodeWithText("سجّل دخول").performClick()
        signIn()
        tap("🎁 دعوة صحاب")
        waitText("كود الدعوة بتاعك")
        // single() fails unless the stub holds exactly one code for this phone, and the screen
        // must show that code.
        val code = StubBackend.rows("referral_codes").single { it.s("phone") == phone }.s("code")!!
        waitText(code); waitText("RWGIFT50"); waitText("متاح")
    }

    @Test fun reviewsJob() {
        val s = start()
        // a guest order keeps its review proof on the device
        var model: AppViewModel? = null
        // Gets the activity's AppViewModel so an order can be placed directly, skipping the
        // checkout UI.
        s.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
        // runBlocking finishes the order before the UI steps go on.
        runBlocking {
            val r = model!!.placeOrder(OrderRequest("كريم", "01055556666", governorateId = "1", cityId = "101",
                address = "شارع النصر ١٢", items = listOf(OrderItem(P02, 1))))
            model!!.orderPlaced(r, "01055556666")
        }
        // the seeded customer adds the items of order 100001
        more(); tap("حسابي"); signIn()
        back(); rule.onNodeWithText("الرئيسية").performClick()
        tap("عندك 3 منتج مستني تقييمك ⭐")
        waitText("طلب #100001"); waitText("شاومي ريدمي 13C")
        // five stars, no comment, on the guest order's item: published
        rule.onAllNodesWithText("☆")[14].performClick()
        // Index 2 is the third card's send button, the card whose star was just set.
        rule.onAllNodesWithText("ابعت التقييم")[2].performScrollTo().performClick()
        waitText("تقييمك اتنشر. شكراً!")
        // three stars with a comment on an account item: waits for approval
        rule.onAllNodesWithText("☆")[2].performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("كويسة")
        rule.onAllNodesWithText("ابعت التقييم")[0].performClick()
        waitText("هيظهر بعد الموافقة")
        val rv = StubBackend.rows("reviews").filter { it.s("order_short_id") != null }
        // Reviews with no order_short_id are filtered out, so the comparison covers only the two
        // just sent.
        assertEquals(setOf("approved" to P02, "pending" to P07), rv.map { it.s("status") to it.s("product_id") }.toSet())
        // rating summaries on the home cards (product 05: 5, 4, 3 approved)
        back(); waitText("4.0 (3)")
        // The summaries come from a review_summaries RPC call.
        assertTrue(StubBackend.calls.contains("POST /rest/v1/rpc/review_summaries"))
    }

    companion object {
        /**
         * These pid values are the products that the assertions above refer to.
         */
        val P02 = pid(2)
        val P04 = pid(4)
        val P07 = pid(7)
    }
}
