package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val local = LocalStore(app)
    private val push = PushNotifier(app)
    /**
     * Eager sharing keeps cart.value current even with no collectors, since requestQuote reads it
     * directly.
     */
    private val cart: StateFlow<List<CartLine>> =
        local.cartFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _deals = MutableStateFlow<Map<String, Deal>>(emptyMap())

    private val tokens = SecureTokens(app)

    /** Latest delivery quote; null when there is none. */
    private val quote = MutableStateFlow<Quote?>(null)
    private val couponCode = MutableStateFlow("")

    suspend fun placeOrder(req: OrderRequest): OrderResult {
        // Platform is tagged only when a visitor id exists; otherwise the request is left
        // unchanged.
        val reqWithVisitor = Analytics.visitorIdForOrder()?.let {
            req.copy(visitorId = it, platform = "android")
        } ?: req
        // With no stored access token the order is sent as-is, with no refresh attempt.
        if (tokens.access == null) return Api.createOrder(reqWithVisitor)
        return try { Api.createOrder(reqWithVisitor.copy(accessToken = tokens.access)) }
        catch (e: ApiException) {
            if (e.code != 401) throw e
            if (refreshSession()) try { return Api.createOrder(reqWithVisitor.copy(accessToken = tokens.access)) }
                catch (e2: ApiException) { if (e2.code != 401) throw e2 }
            // Reached when the refresh fails or the retried call is also rejected with 401; the
            // order is then placed with no access token rather than failing.
            Api.createOrder(reqWithVisitor.copy(accessToken = null))
        }
    }

    /** Bind this device to the signed-in account so push alerts reach this phone.
     *  Returns immediately — the registration runs in viewModelScope. */
    fun bindDevice(): Job = viewModelScope.launch {
        try {
            val t = push.token()
            // "noop-" tokens cannot receive pushes, so binding is skipped.
            if (!t.startsWith("noop-")) {
                authed("bind_device") {
                    put("platform", "android")
                    put("fcm_token", t)
                    put("app_version", BuildConfig.VERSION_NAME)
                }
            }
        } catch (_: Throwable) {
            // Failures to fetch the token or bind the device are ignored.
        }
    }

    /** Server-computed delivery quote for the current cart. Null when the phone is invalid or the cart is empty. */
    suspend fun requestQuote(phone: String, coupon: String): Quote? {
        val lines = cart.value
        // Accepts 11 digits starting 01 then 0, 1, 2 or 5, e.g. 01012345678; a rejected phone also
        // clears the stored quote.
        if (lines.isEmpty() || !Regex("^01[0125][0-9]{8}$").matches(phone)) { quote.value = null; return null }
        // The locally computed subtotal replaces the server's, e.g. 2 units at 50 plus 1 at 30
        // gives 130.
        val subtotal = lines.sumOf { eff(it, _deals.value) * it.qty }
        val q = Api.discountQuote(lines, phone, coupon, local.deviceId(), couponCode.value)
            .copy(subtotal = subtotal)
        quote.value = q
        return q
    }

    /** The device's stable identity. */
    suspend fun deviceId(): String = local.deviceId()

    // ===== stock alerts =====
    /// The user's stock alerts as (productId, status) pairs.
    suspend fun stockAlerts(): List<Pair<String, String>> {
        val r = authed("stock_alerts")
        // No alerts array yields an empty list; entries without product_id are dropped, and a
        // missing status becomes "".
        val arr = r["alerts"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { o ->
            val jo = o as? JsonObject ?: return@mapNotNull null
            (jo.s("product_id") ?: return@mapNotNull null) to (jo.s("status") ?: "")
        }
    }

    /// Subscribes to stock alerts for a product; this phone's push token is bound first.
    suspend fun subscribeStock(productId: String) {
        val t = push.token()
        if (t.startsWith("noop-")) throw ApiException("الإشعارات مش متاحة على الجهاز ده.")
        // Binding runs before subscribing so the account holds this token when the subscription
        // uses it.
        authed("bind_device") {
            put("platform", "android")
            put("fcm_token", t)
            put("app_version", BuildConfig.VERSION_NAME)
        }
        authed("subscribe_stock") {
            put("product_id", productId)
            put("fcm_token", t)
        }
    }

    suspend fun unsubscribeStock(productId: String) {
        authed("unsubscribe_stock") { put("product_id", productId) }
    }
}
