package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.min

class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val local = LocalStore(app.applicationContext)
    private val tokens = SecureTokens(app.applicationContext)

    private val _profile = MutableStateFlow<Profile?>(null)
    /**
     * Starts from whether an access token is already stored, so a saved session counts as logged
     * in before any profile loads.
     */
    private val _loggedIn = MutableStateFlow(tokens.access != null)
    private val refreshLock = kotlinx.coroutines.sync.Mutex()

    private val _cartNotice = MutableStateFlow<String?>(null)
    val cartNotice: StateFlow<String?> = _cartNotice

    fun dismissCartNotice() {
        _cartNotice.value = null
    }

    /**
     * Re-checks the cart against the server: drops lines whose product is gone or unavailable,
     * and refreshes name, image, price and quantity of the rest. Leaves a notice when anything changed.
     */
    fun syncCart(): Job = viewModelScope.launch {
        val lines = cart.value
        if (lines.isEmpty()) return@launch
        val byId = runCatching {
            Api.productsByIds(lines.map { it.productId }).associateBy { it.id }
        }.getOrNull() ?: return@launch
        var removed = 0
        var updated = 0
        val next = lines.mapNotNull { line ->
            val product = byId[line.productId]
            // A product the server did not return counts as gone, the same as one marked
            // unavailable.
            if (product != null && product.available) {
                // At least 1, at most the stock and never more than 20 per line.
                val qty = line.qty.coerceAtMost(min(product.stock, 20)).coerceAtLeast(1)
                // Only quantity or price changes count toward the notice. New names or images are
                // saved without one.
                if (qty != line.qty || product.sellingPrice != line.price) updated++
                line.copy(
                    name = product.name.ifBlank { line.name },
                    image = product.images.firstOrNull() ?: line.image,
                    price = product.sellingPrice,
                    qty = qty,
                )
            } else {
                removed++
                null
            }
        }
        // Lines are compared by value, so the cart is written only when some field actually
        // changed.
        if (next != lines) local.saveCart(next)
        val notes = mutableListOf<String>()
        if (removed > 0) {
            notes.add("\u0634\u0644\u0646\u0627 $removed \u0645\u0646\u062a\u062c \u0645\u0628\u0642\u0627\u0634 \u0645\u062a\u0627\u062d \u0645\u0646 \u0627\u0644\u0633\u0644\u0629.")
        }
        if (updated > 0) {
            notes.add("\u062d\u062f\u0651\u062b\u0646\u0627 \u0627\u0644\u0633\u0639\u0631 \u0623\u0648 \u0627\u0644\u0643\u0645\u064a\u0629 \u0644\u0628\u0639\u0636 \u0627\u0644\u0645\u0646\u062a\u062c\u0627\u062a.")
        }
        if (notes.isNotEmpty()) _cartNotice.value = notes.joinToString(" ")
    }

    /** The server's non-blank "error" message, or a generic one. */
    private fun errOf(obj: JsonObject?): String =
        obj?.let { s(it, "error") }?.takeIf { it.isNotBlank() }
            ?: "\u062d\u0635\u0644\u062a \u0645\u0634\u0643\u0644\u0629. \u062d\u0627\u0648\u0644 \u062a\u0627\u0646\u064a."

    private fun clearSession() {
        tokens.clearAuth()
        _loggedIn.value = false
        _profile.value = null
    }

    /** Saves the tokens and profile of a successful account response. */
    private fun store(obj: JsonObject) {
        s(obj, "access_token")?.let { tokens.put("a", it) }
        s(obj, "refresh_token")?.let { tokens.put("r", it) }
        // A response without a profile keeps the one already shown.
        parseProfile(obj["profile"] as? JsonObject)?.let { _profile.value = it }
        // Read back from storage, so a response without an access token leaves an earlier one in
        // force.
        _loggedIn.value = tokens.access != null
        if (_loggedIn.value) {
            bindDevice()
            // Launched rather than awaited so storing returns at once. Its failure is ignored.
            viewModelScope.launch { runCatching { refreshEligible() } }
        }
    }

    @Throws(ApiException::class)
    suspend fun register(name: String, phone: String, password: String, marketing: Boolean) {
        val body = buildJsonObject {
            put("action", "register")
            put("name", name)
            put("phone", phone)
            put("password", password)
            put("data_consent", true)
            put("marketing_consent", marketing)
        }
        val (code, data) = Api.customerAccount(body)
        // A 2xx status is not enough. The body must also carry "ok": true.
        if (code !in 200..299 || data == null || b(data, "ok") != true) {
            throw ApiException(errOf(data), code)
        }
        store(data)
    }

    @Throws(ApiException::class)
    suspend fun login(phone: String, password: String) {
        val body = buildJsonObject {
            put("action", "login")
            put("phone", phone)
            put("password", password)
        }
        val (code, data) = Api.customerAccount(body)
        if (code !in 200..299 || data == null || b(data, "ok") != true) {
            throw ApiException(errOf(data), code)
        }
        store(data)
    }

    /**
     * Trades the stored refresh token for a new session, one caller at a time under [refreshLock].
     * Returns true only when the new session was stored.
     */
    private suspend fun refreshSession(): Boolean = refreshLock.withLock {
        // With no refresh token, this returns false without a network call.
        val refresh = tokens.refresh ?: return@withLock false
        try {
            val body = buildJsonObject {
                put("action", "refresh")
                put("refresh_token", refresh)
            }
            val (code, data) = Api.customerAccount(body)
            if (code in 200..299 && data != null && b(data, "ok") == true) {
                store(data)
                true
            } else {
                // 401: the refresh token was rejected, so the session is over.
                // Any other failure keeps the tokens.
                if (code == 401) clearSession()
                false
            }
        } catch (e: Exception) {
            false
        }
    }
}
