/*
 * Checks the app's pure parsers and status mappers directly, and drives AppViewModel and
 * SecureTokens against the stub backend for session refresh and review submission. The backend
 * tests start from the signed-in view model that signedIn builds. They then change stub rows or
 * expire tokens, and count the requests the stub recorded to prove how many calls the app made.
 * The push-token @Before must run before any AppViewModel is created, so that the view model only
 * reads the token and never writes it.
 */
package com.drarerel.store

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.locks.LockSupport
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import stubs.StubBackend

/** Account and review rules: status texts, account parsing, review proofs, session refresh, reviews. */
class AccountRulesTest : AppTest() {
    private fun obj(s: String) = Json.parseToJsonElement(s).jsonObject
    private fun arr(s: String) = Json.parseToJsonElement(s) as JsonArray
    /**
     * Counts recorded customer-account requests for one action by matching the compact JSON text
     * "action":"<name>" in the body, so it relies on bodies being sent without spaces around the
     * colon.
     */
    private fun accountCalls(action: String) = StubBackend.requests.count { it.path.endsWith("/customer-account") && it.body.contains("\"action\":\"$action\"") }
    private fun failure(block: suspend () -> Unit): ApiException = runBlocking {
        // fail throws an AssertionError, which this catch lets through; the extra throw gives the
        // try branch the type Nothing, so the whole expression types as ApiException.
        try { block(); fail("expected ApiException"); throw IllegalStateException() } catch (e: ApiException) { e }
    }
    // A stored token: the view model then only reads the push token. Its first-time write would run on
    // the main looper, which these tests don't pump, and would hold DataStore for the next test.
    @Before fun pushToken() { runBlocking { app.ds.edit { it[stringPreferencesKey("push_token")] = "noop-test" } } }
    /**
     * Builds a fresh view model and blocks until the seeded customer's login has finished, so
     * callers start with a live session.
     */
    private fun signedIn() = AppViewModel(app).also { runBlocking { it.login("01099999999", "secret123") } }

    @Test fun statusTexts() {
        // Null gives the default under-review text, and a blank status falls back to the second
        // argument, as the "x" case shows.
        assertEquals("قيد المراجعة", customerStatus(null))
        assertEquals("x", customerStatus("  ", "x"))
        assertEquals("تم الشحن", customerStatus("تم الشحن"))
        // A known status followed by extra words maps to that status; the English cases below show
        // that "Cancelled" is recognised, while lowercase "shipped" falls back to the default.
        assertEquals("في الطريق", customerStatus("في الطريق مع صفقة"))
        assertEquals("ملغي", customerStatus("مرفوض من Safka"))
        assertEquals("قيد المراجعة", customerStatus("صفقة"))
        assertEquals("ملغي", customerStatus("Cancelled"))
        assertEquals("قيد المراجعة", customerStatus("shipped"))

        // neutralStatus trims and ignores case; its second argument decides only when the first is
        // null, as the "lost" and empty-string cases show.
        assertEquals("تم الشحن", neutralStatus(" Shipped "))
        assertEquals("جاري المتابعة", neutralStatus("lost", "canceled"))
        assertEquals("ملغي", neutralStatus(null, "canceled"))
        assertEquals("قيد المراجعة", neutralStatus("", "Canceled"))

        // neutralHelp maps the same keys to help sentences: an unknown key gets the generic
        // follow-up sentence, and null with "canceled" gets the cancelled sentence.
        assertEquals("الطلب اتسلم.", neutralHelp("COLLECTED"))
        assertEquals("بنتابع طلبك. كلمنا على واتساب لو عايز تفاصيل.", neutralHelp("lost"))
        assertEquals("الطلب اتلغى.", neutralHelp(null, "canceled"))
        assertEquals("استلمنا طلبك وبنراجعه.", neutralHelp(null))
    }

    @Test fun profileAndOrdersParsing() {
        assertNull(parseProfile(null))
        // parseProfile needs an object with an id, so a name alone gives null.
        assertNull(parseProfile(obj("""{"name":"a"}""")))
        val p = parseProfile(obj("""{"id":"c1","name":"منى","phone":"010","address":null,"marketing_consent":true}"""))!!
        // Fields absent from the JSON come back as null or false, and the JSON null address stays
        // null.
        assertEquals(Profile("c1", "منى", "010", null, null, null, true, false, null, false), p)

        assertEquals(emptyList<AcctOrder>(), parseOrders(null))
        // Non-object entries and objects without short_id are skipped, so only the third entry
        // survives. Its non-numeric total becomes 0.0, the bare 3 in items is dropped, and the
        // timeline step without a key is dropped.
        val orders = parseOrders(arr("""[1, {"total":5}, {"short_id":"7","safka_status":"shipped","total":"x",
            "items":[{"name":"كابل","qty":2,"price":85}, 3],
            "timeline":[{"key":"pending","label":"قيد المراجعة عند صفقة","at":"2025-01-01"},{"label":"no key"},{"key":"shipped","label":"shipped"}]}]"""))
        val o = orders.single()
        // The first timeline label is cut back to its leading status text, and the English label
        // "shipped" comes out empty, with no time.
        assertEquals(AcctOrder("7", "", "تم الشحن", 0.0, 0.0, 0.0, listOf(AcctItem("كابل", 2, 85.0)),
            listOf(TlStep("pending", "قيد المراجعة", "2025-01-01"), TlStep("shipped", "", null))), o)
        // Without safka_status the plain status field is mapped instead, so "canceled" becomes the
        // cancelled text.
        assertEquals("ملغي", parseOrders(arr("""[{"short_id":"8","status":"canceled"}]""")).single().statusAr)
    }

    /**
     * SecureTokens keeps at most 15 proofs, newest first. Saving s1..s15 and then s3 again moves
     * s3 to the front with t3b and still holds 15 entries. Saving s16 then evicts the oldest, s1,
     * and removes its rv:s1 entry too, while s2 stays readable.
     */
    @Test fun reviewProofsKeepNewestFifteen() {
        val t = SecureTokens(app)
        for (i in 1..15) t.saveProof("s$i", "t$i")
        t.saveProof("s3", "t3b")
        assertEquals(listOf("s3" to "t3b", "s15" to "t15"), t.proofs().take(2))
        assertEquals(15, t.proofs().size)
        t.saveProof("s16", "t16")
        assertEquals(15, t.proofs().size)
        assertEquals("s16", t.proofs().first().first)
        assertFalse(t.proofs().any { it.first == "s1" })
        assertNull(t["rv:s1"])
        assertEquals("t2", t["rv:s2"])
    }

    /**
     * An expired access token makes loadProfile refresh the session exactly once and retry, so the
     * profile loads and the user stays signed in.
     */
    @Test fun expiredSessionIsRefreshedOnce() {
        val vm = signedIn()
        StubBackend.expireAccessTokens()
        runBlocking { vm.loadProfile() }
        assertEquals("منى أحمد", vm.profile.value?.name)
        assertEquals(1, accountCalls("refresh"))
        assertTrue(vm.loggedIn.value)

        // refresh refused: the session ends
        StubBackend.expireAccessTokens()
        // Marking every session's refresh as used makes the refresh fail; the 401 then reaches the
        // caller, and the view model signs out and clears the profile.
        StubBackend.update("sessions", { true }, mapOf("refresh_used" to true))
        assertEquals(401, failure { vm.accountOrders() }.code)
        assertFalse(vm.loggedIn.value); assertNull(vm.profile.value)
    }

    /**
     * Proves that the retry after a refresh is not refreshed again: the second 401 ends the
     * session after one refresh and two orders calls.
     */
    @Test fun secondUnauthorizedAfterRefreshEndsSession() {
        val vm = signedIn()
        StubBackend.expireAccessTokens()
        // the refreshed session is expired as soon as the stand-in creates it, before the retry arrives
        val expire = Thread {
            // Polls every 20 µs until the refresh adds a second session row, then expires it
            // before the retried orders call reaches the stub; the daemon flag keeps a stuck
            // thread from holding the JVM open.
            while (StubBackend.rows("sessions").size < 2) LockSupport.parkNanos(20_000)
            StubBackend.expireAccessTokens()
        }.apply { isDaemon = true; start() }
        assertEquals(401, failure { vm.accountOrders() }.code)
        // The join is bounded, so a thread that never sees the second row cannot hang the test.
        expire.join(1000)
        assertEquals(1, accountCalls("refresh")); assertEquals(2, accountCalls("orders"))
        assertFalse(vm.loggedIn.value)
    }

    @Test fun submitReviewByProofOrByAccount() {
        val vm = AppViewModel(app)
        // Without a proof and without a session, submitReview fails with 401 before any
        // product-reviews request is sent.
        val e = failure { vm.submitReview(RvItem("100001", P07, "", "", null, null, null, null), 5, "") }
        assertEquals(401, e.code)
        assertEquals(0, StubBackend.calls.count { it.endsWith("/product-reviews") })
        // An unknown proof does reach the backend, which refuses it with 403.
        assertEquals(403, failure { vm.submitReview(RvItem("100001", P07, "", "", null, null, null, "bad"), 5, "") }.code)

        // With the seeded proof the review is approved at once, and the request body carries
        // review_token but no customer_token.
        assertEquals("approved", runBlocking { vm.submitReview(RvItem("100001", P07, "", "", null, null, null, TOKEN), 5, "") })
        val byProof = obj(StubBackend.requests.last { it.path.endsWith("/product-reviews") && it.body.contains("rating") }.body)
        assertEquals(TOKEN, byProof.s("review_token")); assertNull(byProof["customer_token"])

        runBlocking { vm.login("01099999999", "secret123") }
        // Signed in and without a proof, the review goes by account: the request carries
        // customer_token, and the stored row stays pending with its comment.
        assertEquals("pending", runBlocking { vm.submitReview(RvItem("100001", P09, "", "", null, null, null, null), 2, "مش بطال") })
        val byAccount = StubBackend.rows("reviews").single { it.s("product_id") == P09 }
        assertEquals(listOf("100001", "pending", "مش بطال"), listOf(byAccount.s("order_short_id"), byAccount.s("status"), byAccount.s("comment")))
        assertTrue(StubBackend.requests.last { it.path.endsWith("/product-reviews") && it.body.contains("rating") }.body.contains("customer_token"))
    }

    /**
     * Eligible items merge account orders with saved proofs. Order 100001 comes from the account
     * with a null proof, even though its proof was saved. The guest order follows with its own
     * token.
     */
    @Test fun eligibleMergesAccountAndProofs() {
        val vm = AppViewModel(app)
        // A guest order placed before sign-in; orderPlaced stores its review proof.
        val guest = runBlocking { vm.placeOrder(OrderRequest("كريم", "01055556666", governorateId = "1", cityId = "101", address = "شارع النصر ١٢", items = listOf(OrderItem(P02, 1)))) }
        vm.orderPlaced(guest)
        vm.orderPlaced(OrderResult(ok = true, shortId = "100001", reviewToken = TOKEN))
        runBlocking { vm.login("01099999999", "secret123"); vm.refreshEligible() }
        val items = vm.eligible.value.map { Triple(it.shortId, it.productId, it.proof) }
        assertEquals(listOf(Triple("100001", P07, null), Triple("100001", P09, null), Triple(guest.shortId!!, P02, guest.reviewToken)), items)
        assertTrue(vm.reviewsOn.value)

        // Turning reviews off in store settings empties the eligible list and sets reviewsOn to
        // false on the next refresh.
        StubBackend.update("store_settings", { it.s("key") == "reviews" }, mapOf("value" to obj("""{"enabled":false}""")))
        runBlocking { vm.refreshEligible() }
        assertEquals(emptyList<RvItem>(), vm.eligible.value)
        assertFalse(vm.reviewsOn.value)
    }

    /**
     * parseRvItems drops non-objects and items missing short_id or product_id. It fills missing
     * texts with empty strings, turns rating 4.0 into 4 and attaches the given proof to every
     * item.
     */
    @Test fun reviewRepliesParsing() {
        val items = parseRvItems(obj("""{"items":[{"short_id":"1","product_id":"p","name":"n","stage":"delivered","rating":4.0,"status":"approved","comment":"c"},
            {"short_id":"2"}, {"product_id":"p"}, 5, {"short_id":"3","product_id":"q"}]}"""), "tok")
        assertEquals(listOf(RvItem("1", "p", "n", "delivered", 4, "approved", "c", "tok"), RvItem("3", "q", "", "", null, null, null, "tok")), items)
        assertEquals(emptyList<RvItem>(), parseRvItems(obj("{}"), null))

        // A null summary gives null, while an empty summary object gives zeros.
        assertNull(parseSummary(obj("""{"summary":null}""")))
        assertEquals(RvSummary(4.5, 2), parseSummary(obj("""{"summary":{"average":4.5,"count":2}}""")))
        assertEquals(RvSummary(0.0, 0), parseSummary(obj("""{"summary":{}}""")))

        assertEquals(emptyList<RvReview>(), parseRvReviews(null))
        // parseRvReviews skips non-object entries; missing texts become empty and a null reply
        // stays null.
        assertEquals(listOf(RvReview("r1", 5, "", "", "", null, "")), parseRvReviews(arr("""["x", {"id":"r1","rating":5,"reply":null}]""")))
    }

    companion object {
        val P02 = pid(2)
        val P07 = pid(7)
        val P09 = pid(9)
        /**
         * The proof of the seeded order 100001; submitting with it is expected to be approved.
         */
        const val TOKEN = "seed-review-token-100001"
    }
}
