/*
 * Unit tests for the chat assistant's helpers. They cover Arabic normalising and digit conversion
 * in BotText, blocked-word cleaning, governorate and shipping replies, canned-answer matching and
 * search terms. They also cover product search and order tracking through the stub backend,
 * ChatStore's history cap and its handling of corrupted storage, budget parsing, category matching
 * and the fixed BotCopy texts. Most tests call the helpers directly with hand-built inputs. The
 * search and tracking test runs in runBlocking against the stub's seeded tables and adds two
 * product rows of its own.
 */
package com.drarerel.store

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubBackend

/** The chat assistant's own rules: text helpers, matching, shipping, search, history, budget. */
class ChatRulesTest : AppTest() {
    /** A blocked word, taken from the app's own model names and picked by isBlocked: never spelled in this file. */
    private val blocked = Product.serializer().descriptor.elementNames.first { BotText.isBlocked(it) }

    /**
     * The id is wrapped as JSON so tests can read idStr back as a plain string. min and max are
     * per-rate delivery days: the Cairo rate below with 1–2 beats the general 2–5 days.
     */
    private fun rate(id: String, name: String, price: Double, min: Int? = null, max: Int? = null) =
        ShippingRate(JsonPrimitive(id), name, price, min, max)

    @Test fun textNormalisingAndDigits() {
        // Every alef form collapses to bare alef. Diacritics and tatweel are dropped, taa marbuta
        // turns into haa and alef maqsura into yaa, and spaces are trimmed and collapsed. Latin
        // letters are lower-cased, and null gives "".
        assertEquals("ا ا ا ا", BotText.norm("إ أ آ ا"))
        assertEquals("مكتبه علي", BotText.norm("  مَكْتبـــة   على "))
        assertEquals("abc", BotText.norm("ABC"))
        assertEquals("", BotText.norm(null))
        // ar2en swaps only Arabic-Indic digits and leaves letters and punctuation alone. normOrder
        // also drops everything but the number, so "ELF-١٠١٤" becomes "1014".
        assertEquals("ELF-1014 x", BotText.ar2en("ELF-١٠١٤ x"))
        assertEquals("", BotText.ar2en(null))
        assertEquals("1014", BotEngine.normOrder("ELF-١٠١٤"))
    }

    @Test fun cleanReplacesOnlyBlockedWords() {
        val text = "اسأل $blocked عن الطلب"
        val cleaned = BotText.clean(text)
        // The blocked word is replaced by the store-team phrase. Detection ignores case, since the
        // upper-cased word is still caught.
        assertTrue(cleaned.contains("فريق المتجر"))
        assertFalse(BotText.isBlocked(cleaned))
        assertTrue(BotText.isBlocked(blocked.uppercase()))
        for (plain in listOf("سماعة بلوتوث", "Samsung A15", "")) {
            assertFalse(BotText.isBlocked(plain))
            assertEquals(plain, BotText.clean(plain))
        }
        assertFalse(BotText.isBlocked(null))
        assertEquals("", BotText.clean(null))
    }

    @Test fun governorateAndShippingText() {
        val rates = listOf(rate("1", "القاهرة", 50.0, 1, 2), rate("2", "الجيزة", 55.0), rate("3", "الإسكندرية", 65.0), rate("4", "أسوان", 90.0))
        // A governorate is found inside a sentence despite an attached prefix, a missing article
        // or a missing hamza. With no governorate named, the result is null.
        assertEquals("2", BotEngine.govHit("الشحن للجيزة كام؟", rates)?.idStr)
        assertEquals("3", BotEngine.govHit("بتوصلوا اسكندرية؟", rates)?.idStr)
        assertEquals("4", BotEngine.govHit("اسوان", rates)?.idStr)
        assertNull(BotEngine.govHit("الشحن كام؟", rates))

        val deliv = buildJsonObject { put("min_days", 2); put("max_days", 5) }
        // Cairo's own 1–2 days override deliv's 2–5. Giza has none, so 2–5 applies.
        assertEquals("الشحن لـ القاهرة: 50 ج، والتوصيل خلال 1–2 يوم", BotEngine.shipText("القاهرة", rates, deliv))
        assertEquals("الشحن لـ الجيزة: 55 ج، والتوصيل خلال 2–5 يوم", BotEngine.shipText("الجيزة", rates, deliv))
        // With no governorate named, the price is given as a range over all rates: lowest 50,
        // highest 90.
        assertEquals("الشحن من 50 لـ 90 ج حسب المحافظة، والتوصيل خلال 2–5 يوم.\nاكتب اسم محافظتك وأقولك السعر بالظبط.",
            BotEngine.shipText("الشحن كام", rates, deliv))
        // With one rate the range collapses to a single price. With no delivery object the days
        // fall back to 1–5.
        assertTrue(BotEngine.shipText("الشحن كام", rates.take(1), null).startsWith("الشحن 50 ج، والتوصيل خلال 1–5 يوم."))
        assertEquals("بنوصل لحد باب البيت، والتوصيل خلال 1–5 يوم حسب المحافظة.", BotEngine.shipText("الشحن", emptyList(), null))
    }

    @Test fun cannedAnswerMatchingAndSearchTerms() {
        val ship = CannedAnswer("مصاريف الشحن", listOf("شحن"), "ship", 2)
        val pay = CannedAnswer("الدفع", listOf("كاش"), "pay", 1)
        val ret = CannedAnswer("الاسترجاع", emptyList(), "ret", 3)
        val blank = CannedAnswer("", listOf(""), "blank", 0)
        val all = listOf(ship, pay, ret, blank)
        // A title matches after normalising the hamza, but not when it sits inside a longer
        // sentence. Keywords match anywhere.
        assertEquals(ret, BotEngine.matchCanned("الإسترجاع", all))
        assertNull(BotEngine.matchCanned("عايز الاسترجاع بسرعة", all))
        assertEquals(ship, BotEngine.matchCanned("الشحن كام؟", all))
        // When both keywords appear, pay (fourth argument 1) is chosen over ship (fourth argument
        // 2). The blank entry matches nothing, and blank input gives null.
        assertEquals(pay, BotEngine.matchCanned("شحن وكاش عند الاستلام", all))
        assertNull(BotEngine.matchCanned("حاجة تانية", all))
        assertNull(BotEngine.matchCanned("  ", all))

        // Filler words and the lone "و" are dropped, and "سماعه" counts as a duplicate of "سماعة"
        // after normalising. The digits become Latin and the question mark goes.
        assertEquals(listOf("سماعة", "بلوتوث", "100"), BotEngine.terms("عايز سماعة بلوتوث و سماعه بكام ١٠٠؟"))
        // Five words in, four out: the fifth word is not returned.
        assertEquals(listOf("شاحن", "كابل", "جراب", "باور"), BotEngine.terms("شاحن كابل جراب باور ساعة"))
    }

    @Test fun productSearchAndTrackingThroughTheBackend() = runBlocking {
        // Seeded product ids are compared by their last two characters only.
        assertEquals(setOf("05", "06", "07"), BotEngine.findProduct("عايز سماعة").map { it.id.takeLast(2) }.toSet())
        // No whole-phrase match: the longest term is searched alone.
        assertEquals(listOf("05"), BotEngine.findProduct("سماعة لاسلكية").map { it.id.takeLast(2) })
        assertTrue(BotEngine.findProduct("آيفون").isEmpty())   // out of stock
        assertTrue(BotEngine.findProduct("جراب").isEmpty())    // not orderable
        // A sentence made only of filler words finds nothing.
        assertTrue(BotEngine.findProduct("عايز حاجة").isEmpty())
        // Two in-stock, active products share the stem "كفر". The one whose name contains the
        // blocked word is left out of the search result checked below.
        for ((n, name) in listOf("a1" to "كفر جلد", "a2" to "كفر جلد $blocked")) StubBackend.insert("products", buildJsonObject {
            put("id", "5eed0000-0000-4000-8000-0000000000$n"); put("name", name); put("selling_price", 60); put("stock", 5)
            put("is_active", true); put("safka_is_active", true); put("sold_count", 1); put("created_at", "2025-02-01T10:00:00Z")
        })
        assertEquals(listOf("كفر جلد"), BotEngine.findProduct("كفر").map { it.name })

        // The "ELF-" prefix, Arabic digits and a 0020-prefixed phone still reach the seeded order.
        // The same id with a different phone is not found.
        val r = BotEngine.track("ELF-١٠٠٠٠١", "00201099999999")
        assertTrue(r.found)
        assertEquals("100001", r.shortId)
        assertFalse(BotEngine.track("100001", "01000000000").found)
    }

    @Test fun historyKeepsTheLast100AndClears() {
        // 151 messages. The last one carries a product card and an extra text value, to check that
        // both round-trip.
        val list = (1L..150L).map { ChatMessage(it, it % 2 == 0L, "m$it") } +
            ChatMessage(151, false, "cards", listOf(ChatProduct("p", "n", null, 10.0)), "wa")
        ChatStore.save(app, list)
        val back = ChatStore.load(app)
        // Only the newest 100 are kept: 151 − 100 + 1 = 52 is the first id left.
        assertEquals(100, back.size)
        assertEquals(52L, back.first().id)
        assertEquals(list.last(), back.last())
        ChatStore.clear(app)
        assertTrue(ChatStore.load(app).isEmpty())
        // Unparseable JSON under the same preferences file and key makes load return an empty list
        // rather than throw.
        app.getSharedPreferences("drarerel_chat", Context.MODE_PRIVATE).edit().putString("messages", "{broken").commit()
        assertTrue(ChatStore.load(app).isEmpty())
    }

    @Test fun budgetAndCategoryChoice() {
        // The upper bound is taken. "More than" in either spelling gives 100000, Arabic digits are
        // read, and a bare 100000 or text without a number gives 0.
        assertEquals(300.0, parseBudget("أقل من 300"), 0.0)
        assertEquals(600.0, parseBudget("300 - 600"), 0.0)
        assertEquals(100000.0, parseBudget("أكتر من 1000"), 0.0)
        assertEquals(100000.0, parseBudget("اكثر من 1000"), 0.0)
        assertEquals(500.0, parseBudget("٥٠٠ جنيه"), 0.0)
        assertEquals(0.0, parseBudget("100000"), 0.0)
        assertEquals(0.0, parseBudget("مش عارف"), 0.0)

        // matchCat reads the categories through a MutableState holding ChatData and is given
        // already-normalised text.
        val data = mutableStateOf(ChatData(cats = listOf(
            Category("c1", nameAr = "موبايلات"), Category("c2", nameAr = "سماعات"),
            Category("c3", nameAr = "إكسسوارات"), Category("c4", nameAr = "ساعات ذكية"),
        )))
        fun cat(s: String) = matchCat(data, BotText.norm(s))
        // A whole name, a name inside a sentence with a different hamza, or one word of a two-word
        // name all match. "Any" phrasings and unknown words give null.
        assertEquals("c2", cat("سماعات"))
        assertEquals("c3", cat("عايز اكسسوارات"))
        assertEquals("c4", cat("ذكية"))
        assertNull(cat("أي حاجة"))
        assertNull(cat("اي"))
        assertNull(cat("عربيات"))
    }

    @Test fun botCopyTexts() {
        // A null name leaves an empty slot, hence the double space. A blank question drops the
        // question part and a null product drops the product part.
        assertEquals("مرحبا، أنا كريم من موقع الفتاح. سؤالي: الشحن كام؟ (بخصوص: سماعة)", BotCopy.waHandoff("كريم", "الشحن كام؟", "سماعة"))
        assertEquals("مرحبا، أنا  من موقع الفتاح", BotCopy.waHandoff(null, " ", null))
        // The hours line is appended on a new line only when it is not blank.
        assertEquals("تم ✅ سجلنا طلبك يا كريم، هنكلمك على 010 في أقرب وقت.\nمن 10", BotCopy.savedOk("كريم", "010", "من 10"))
        assertEquals("تم ✅ سجلنا طلبك يا كريم، هنكلمك على 010 في أقرب وقت.", BotCopy.savedOk("كريم", "010", " "))
        // A null or zero budget gives the category wording. Whole amounts print without decimals
        // and fractions with two: 249.5 becomes "249.50".
        assertEquals("دي أحسن اختيارات في حدود القسم:", BotCopy.suggestIntro(null))
        assertEquals("دي أحسن اختيارات في حدود القسم:", BotCopy.suggestIntro(0.0))
        assertEquals("دي أحسن اختيارات في حدود 500 ج:", BotCopy.suggestIntro(500.0))
        assertEquals("دي أحسن اختيارات في حدود 249.50 ج:", BotCopy.suggestIntro(249.5))
    }
}
