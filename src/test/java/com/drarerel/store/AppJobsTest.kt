/*
 * Launches MainActivity under Robolectric against the stub backend and checks app-wide jobs: the
 * start screen, the video tab, push registration and notifications, deep links and analytics. Each
 * test seeds local storage or stub rows and launches through AppTest.launch. It then waits on
 * screen text or on the requests and rows the stub recorded.
 */
package com.drarerel.store

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/** Start, videos, push and deep links, analytics. */
class AppJobsTest : AppTest() {
    private val p05 = pid(5)
    private val p01 = pid(1)

    /**
     * Two lines with quantities 2 and 3 show a badge of 5, so the badge counts units, not lines;
     * startup also creates the default notification channel and registers the push token.
     */
    @Test fun startShowsTabsHomeAndCartBadgeInUnits() {
        runBlocking { LocalStore(app).saveCart(listOf(CartLine(p05, "a", null, 450.0, 2), CartLine(p01, "b", null, 7999.0, 3))) }
        launch()
        waitText("أهلاً بيك في الفتاح")
        listOf("فيديو", "بحث", "السلة", "تتبع", "المزيد").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("5", useUnmergedTree = true).assertExists()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("drarerel_default"))
        waitCall("/rest/v1/rpc/register_push_token")
    }

    /**
     * The video's product shows at 399, and ordering from it puts one unit of p05 in the stored
     * cart and opens checkout.
     */
    @Test fun videosShowProductAndOrderAddsToCartAndOpensCheckout() {
        launch()
        rule.onNodeWithText("فيديو").performClick()
        waitText("إير برو في دقيقة")
        rule.onNodeWithText(money(399.0)).assertExists()
        rule.onNodeWithText("اطلب الآن").performClick()
        waitText("إتمام الطلب")
        waitFor(5_000) { runBlocking { vmCart() }.map { it.productId to it.qty } == listOf(p05 to 1) }
    }

    @Test fun pushMessageNotificationOpensProductAndTokenIsRegistered() {
        // The phone is saved first so that the token registration sent by onNewToken carries it.
        runBlocking { LocalStore(app).savePhone("01012345678") }
        val svc = Robolectric.setupService(DrarerelMessagingService::class.java)
        svc.onNewToken("fcm-token-1")
        rule.waitUntil(10_000) { StubBackend.rows("push_tokens").any { it["token"]?.jsonPrimitive?.content == "fcm-token-1" } }
        assertEquals("01012345678", StubBackend.rows("push_tokens").first()["phone"]?.jsonPrimitive?.content)

        // A data message with product_id posts exactly one notification, whose tap intent targets
        // MainActivity; launching that intent opens the product page.
        svc.onMessageReceived(RemoteMessage.Builder("x").addData("title", "عرض").addData("body", "خصم النهارده").addData("product_id", p05).build())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = shadowOf(nm).allNotifications.single()
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        launch(tap, waitFor = "أضف للسلة")
        waitText("سماعة بلوتوث لاسلكية إير برو")
    }

    @Test fun appLinkOpensProductAndTrackingTargetPrefills() {
        // An https product link opens the product page; relaunching with a short_id extra lands on
        // tracking with the order number filled in.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/product/$p01")).setClass(app, MainActivity::class.java), waitFor = "أضف للسلة")
        closeAndRelaunchWith(Intent(app, MainActivity::class.java).putExtra("short_id", "100001"))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("100001").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun analyticsEventsReachBackendAndOptOutDropsQueue() {
        launch()
        rule.waitUntil(15_000) { StubBackend.rows("analytics_events").any { it["event"]?.jsonPrimitive?.content == "app_open" } }
        assertTrue(StubBackend.rows("analytics_events").any { it["event"]?.jsonPrimitive?.content == "page_view" })
        // After opting out, a tracked event must not reach the backend within 3.5 seconds, and no
        // visitor id is handed to orders.
        Analytics.setEnabled(false)
        val before = StubBackend.rows("analytics_events").size
        Analytics.track("add_to_cart", p05)
        Thread.sleep(3500)
        assertEquals(before, StubBackend.rows("analytics_events").size)
        assertEquals(null, Analytics.visitorIdForOrder())
    }

    /**
     * Reads the cart as LocalStore stores it.
     */
    private suspend fun vmCart() = LocalStore(app).cart.first()

    /**
     * Closes the running activity before relaunching, so the new intent starts a fresh one, then
     * waits for the tracking tab.
     */
    private fun closeAndRelaunchWith(i: Intent) { closeApp(); launch(i, waitFor = "تتبع") }
}
