package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppViewModel(app: Application) : AndroidViewModel(app) {

    val local = LocalStore(app)
    private val tokens = SecureTokens(app)
    private val _lastOrder = MutableStateFlow<OrderResult?>(null)
    private val _referral = MutableStateFlow<ReferralInfo?>(null)
    private val quote = MutableStateFlow<Quote?>(null)

    // ── Reviews ──
    private val askedSum = mutableSetOf<String>()

    // Sends the review through the token path when the item carries a proof,
    // otherwise through the authenticated path.
    suspend fun submitReview(rv: RvItem, rating: Int, comment: String): String {
        // Shared so both paths send identical fields.
        val body: JsonObjectBuilder.() -> Unit = {
            put("order_short_id", rv.orderShortId)
            put("product_id", rv.productId)
            put("rating", rating)
            put("comment", comment)
        }
        val j: JsonObject = if (rv.proof != null) {
            val (c, o) = Api.reviewsCall(buildJsonObject { body(); put("review_token", rv.proof) })
            // A non-2xx status, a missing body or an "ok" that is not true all count as failure
            // and throw with the status code.
            if (c !in 200..299 || o == null || o.b("ok") != true) throw ApiException(errOf(o), c)
            o
        } else reviewAuthed(body)
        // Falls back to "pending" when the reply has no review object or status.
        val st = (j["review"] as? JsonObject)?.s("status") ?: "pending"
        // An eligibility refresh failure is swallowed so an accepted review still returns its
        // status.
        runCatching { refreshEligible() }
        // Dropping the id from askedSum first lets queueSummary request this product's summary
        // again.
        askedSum.remove(rv.productId); queueSummary(rv.productId)
        return st
    }

    fun orderPlaced(r: OrderResult, phone: String = "") {
        _lastOrder.value = r; quote.value = null
        // Keep the review proof for this order when both token and id are present.
        if (!r.reviewToken.isNullOrBlank() && !r.shortId.isNullOrBlank())
            tokens.saveProof(r.shortId, r.reviewToken)
        // Refresh review eligibility in the background.
        viewModelScope.launch { runCatching { refreshEligible() } }
        // Fetch a referral code for this order only when a phone number was given.
        _referral.value = null
        if (phone.isNotBlank() && !r.shortId.isNullOrBlank())
            viewModelScope.launch { runCatching { _referral.value = Api.referralCodeFor(phone, r.shortId) } }
    }

    fun syncCart(name: String, phone: String, total: Double) = viewModelScope.launch {
        runCatching { Api.saveAbandonedCart(local.sessionId(), name, phone, cart.value, total) }
    }

    fun linkPhoneToToken(phone: String) = viewModelScope.launch {
        val tok = tokens.get(); val product = "app"
        Api.submitLead(phone, name = null, product = product, deviceId = local.deviceId())
        runCatching {
            Api.orders(tok)
            local.setSavedPhone(phone)
            fetchOrders()
        }
    }

    fun openTracking(shortId: String) = viewModelScope.launch {
        // Prefers the saved phone, else reuses the part after "|" of the last input, or "" when
        // absent.
        val phone = local.savedPhone() ?: lastTrackInput.value.substringAfter("|", "")
        lastTrackInput.value = "$shortId|$phone"
    }
}
