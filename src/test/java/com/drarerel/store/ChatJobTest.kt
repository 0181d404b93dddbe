/*
 * Drives the chat assistant end to end through the Compose UI, against the data the stub backend
 * serves. openChat taps the home screen's unlabelled button and waits for a given text. send types
 * into the chatInput field, taps chatSend and blocks until the expected reply appears, so each
 * step starts only after the bot has answered the one before. The single test covers canned
 * answers, shipping, two-turn order tracking, product search, the budget flow and a hand-off. It
 * then checks the saved hand-off row and the WhatsApp intent, and that history survives a relaunch
 * and can be cleared.
 */
package com.drarerel.store

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/** The chat assistant, opened from the home screen's floating button. */
class ChatJobTest : AppTest() {
    /** The home FAB: a button whose icon has no text or description, so it is the only unlabelled one. */
    private fun openChat(shows: String) {
        // All three conditions must hold: button role, a click action, and neither Text nor
        // ContentDescription. onNode then fails the click if no node fits or more than one does,
        // so a second unlabelled button on the home screen would break every test that opens the
        // chat.
        val unlabelled = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasClickAction() and
            SemanticsMatcher("no label") { n ->
                n.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                    n.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
            }
        rule.onNode(unlabelled).performClick()
        waitText(shows)
    }

    private fun send(text: String, reply: String) {
        rule.onNodeWithTag("chatInput").performTextInput(text)
        rule.onNodeWithTag("chatSend").performClick()
        waitText(reply)
    }

    @Test fun chatAnswersTracksSearchesHandsOffAndKeepsHistory() {
        val first = launch()
        openChat("أنا المساعد")
        send("الاسترجاع", "خلال 14 يوم")
        send("الشحن للجيزة كام؟", "الشحن لـ الجيزة: 55 ج، والتوصيل خلال 1–3 يوم")
        send("تتبع الطلب", "اكتب رقم الطلب")
        // Tracking takes two turns, the order number and then the phone it was placed with. The
        // stub's lookup only finds an order whose stored phones include the normalised number.
        send("100001", "والموبايل اللي اتطلب بيه؟")
        send("01099999999", "طلبك رقم 100001: تم التسليم")
        waitText("الإجمالي: 375 ج")

        send("عايز سماعة", "لقيت 3 نتيجة لـ «سماعة»:")
        listOf("سماعة بلوتوث لاسلكية إير برو", "سماعة رأس جيمنج بإضاءة", "سماعة سلكية بمايك")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText(money(120.0)).assertExists()

        // Budget + category: nothing under 50, so the cheapest in-stock products are offered, then the team.
        send("عايز أشتري حاجة", "ميزانيتك كام؟")
        send("أقل من 50", "تحب في أنهي قسم؟")
        send("أي حاجة", "عايز حد يكلمك يساعدك في الاختيار؟")
        listOf("كابل تايب سي 1 متر", "سماعة سلكية بمايك", "شاحن سريع 25 واط تايب سي")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("أيوه كلموني").performClick()
        waitText("اسمك ايه؟")
        send("كريم", "رقم موبايلك؟")
        send("01012345678", "تم ✅ سجلنا طلبك يا كريم، هنكلمك على 01012345678")
        // single() also fails if the hand-off was written more than once.
        val h = StubBackend.rows("handoffs").single()
        assertEquals("كريم", h["name"]?.jsonPrimitive?.content)
        assertEquals("01012345678", h["phone"]?.jsonPrimitive?.content)
        // The saved transcript holds the earlier tracking reply, so the hand-off carries the whole
        // conversation, not just its last message.
        assertTrue(h["chat"]!!.jsonPrimitive.content.contains("طلبك رقم 100001"))
        waitText("من 10 الصبح")

        // The hand-off's WhatsApp button opens wa.me with the store number and the customer's name.
        rule.onAllNodesWithText("كلمنا على واتساب").onLast().performClick()
        // Robolectric records the intent of each started activity. The value is null if the button
        // started nothing, and the next line would then throw.
        val wa = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertTrue(wa.dataString!!.startsWith("https://wa.me/201000000000?text="))
        // getQueryParameter decodes the text parameter, so the Arabic prefix is compared in plain
        // form, not percent-encoded.
        assertTrue(wa.data!!.getQueryParameter("text")!!.startsWith("مرحبا، أنا كريم من موقع الفتاح"))

        // History survives a restart; "مسح" starts a new chat with only the welcome.
        first.close()
        launch()
        openChat("سجلنا طلبك يا كريم")
        rule.onNodeWithText("مسح").performClick()
        // Polls for up to 5 seconds until no node contains the confirmation text, meaning the
        // cleared list has been redrawn.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("سجلنا طلبك", substring = true)).fetchSemanticsNodes().isEmpty() }
        waitText("أنا المساعد")
        // After clearing, the stored history holds exactly one message, the welcome.
        assertEquals(1, ChatStore.load(app).size)
    }
}
