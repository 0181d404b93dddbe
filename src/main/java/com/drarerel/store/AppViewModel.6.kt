package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var tokens: SecureTokens
    private val _profile = MutableStateFlow<Profile?>(null)
    // ───────── الحساب (يحتاج تسجيل دخول) ─────────
    // ApiException مع رمزها (401 = جلسة منتهية → تُمسح الجلسة).
    private suspend fun authed(action: String, extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}): JsonObject {
        val (firstCode, firstBody) = authedOnce(action, extra)
        // Retries at most once, and only if refreshSession succeeds; authedOnce reads the token
        // again, so the retry carries the refreshed one.
        val (code, body) = if (firstCode == 401 && refreshSession()) authedOnce(action, extra) else Pair(firstCode, firstBody)
        // 401 بعد محاولة التجديد = الجلسة انتهت حقًا، فتُمسح الجلسة ويُطلب تسجيل الدخول من جديد.
        if (code == 401) { clearSession(); throw ApiException("انتهت الجلسة. سجّل دخول تاني.", 401) }
        // A body flagged ownership_required is returned before the status and ok checks, so the
        // caller receives it even on a non-2xx code or without ok.
        if (body?.b("ownership_required") == true) return body
        if (code !in 200..299 || body?.b("ok") != true) throw ApiException(errOf(body), code)
        return body
    }
    private suspend fun authedOnce(action: String, extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): Pair<Int, JsonObject?> {
        // Without a stored token this throws before any request, so authed does not clear the
        // session.
        val token = tokens.getAccess() ?: throw ApiException("سجّل دخول الأول.", 401)
        val body = buildJsonObject {
            put("action", action); put("access_token", token)
            extra()
        }
        return Api.customerAccount(body)
    }
    suspend fun loadProfile() { parseProfile(authed("profile")["profile"] as? JsonObject)?.let { _profile.value = it } }
    suspend fun accountOrders(): List<AcctOrder> = parseOrders(authed("orders")["orders"] as? JsonArray)
    suspend fun accountReferral(): JsonObject = authed("referral")
    suspend fun updateProfile(name: String, address: String, marketing: Boolean) {
        val b = authed("update_profile") {
            put("display_name", name); put("address", address); put("marketing_opt_in", marketing)
        }
        val prof = (b["profile"] as? JsonObject)?.let { parseProfile(it) }
        // A response without a profile falls back to a full reload.
        if (prof != null) _profile.value = prof else loadProfile()
    }
    /**
     * A failed profile reload does not fail the deletion request.
     */
    suspend fun requestDeletion() { authed("request_deletion"); runCatching { loadProfile() } }
    fun logout() = viewModelScope.launch {
        // The token is read before clearSession, which would otherwise leave nothing to send; the
        // local session ends even if the server logout fails.
        val token = tokens.getAccess(); clearSession(); clearCheckout()
        runCatching { if (token != null) Api.customerAccount(buildJsonObject { put("action", "logout"); put("access_token", token) }) }
        runCatching { refreshEligible() }
    }
}
