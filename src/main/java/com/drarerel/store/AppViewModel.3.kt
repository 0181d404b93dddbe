package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class AppViewModel(app: Application) : AndroidViewModel(app) {

    internal val local = LocalStore(app)
    internal val push: PushNotifier

    val cart: StateFlow<List<CartLine>>
    val home: StateFlow<Load<HomeData>>
    val contact: StateFlow<Contact>
    val delivery: StateFlow<DeliveryCfg>
    val rates: StateFlow<Load<List<ShippingRate>>>
    val lastOrder: StateFlow<OrderResult>
    val lastTrackInput: MutableStateFlow<String>
    val coupon: MutableStateFlow<Triple<String, Double, Double>>
    val deals: StateFlow<Map<String, Deal>>
    val shipSel: StateFlow<ShipSel>
    val cartPhone: StateFlow<String>
    val referral: StateFlow<ReferralInfo>
    val videos: StateFlow<Load<List<VideoItem>>>
    private val tokens: SecureTokens
    val profile: StateFlow<Profile>
    val loggedIn: StateFlow<Boolean>
    val summaries: StateFlow<Map<String, RvSummary>>
    val eligible: StateFlow<List<RvItem>>
    val reviewsOn: StateFlow<Boolean>

    // Recently opened product ids, newest first, capped at 10; persisted.
    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent

    // Wishlist — favourited product ids (newest first), persisted.
    private val _favs = MutableStateFlow<List<String>>(emptyList())
    val favs: StateFlow<List<String>> = _favs

    val quote = MutableStateFlow(Quote())
    val couponCode: MutableStateFlow<String>
    val firstOrder: StateFlow<FirstOrderCfg>
    val promoMuted: StateFlow<Boolean>

    // Checkout form kept in the secure token store under "sc"; failures are ignored.
    fun savedCheckout(): JsonObject? = runCatching {
        // Returns null when the key is absent, the text is not JSON, or it is not an object.
        tokens.get("sc")?.let { Json.parseToJsonElement(it) as? JsonObject }
    }.getOrNull()
    fun saveCheckout(o: JsonObject) { runCatching { tokens.put("sc", o.toString()) } }
    fun clearCheckout() { runCatching { tokens.remove("sc") } }

    fun markViewed(id: String) {
        // Only ids of 8 to 40 hex digits or hyphens are recorded. Anything else, including an
        // empty string, is silently ignored.
        if (!id.matches(Regex("^[0-9a-fA-F-]{8,40}$"))) return
        // Moves the id to the front without duplicating it, then trims to 10. Viewing b in [a, b,
        // c] gives [b, a, c].
        val next = (listOf(id) + _recent.value.filter { it != id }).take(10)
        _recent.value = next
        // The in-memory list updates at once. A failed save is dropped, so the stored list can lag
        // behind it.
        viewModelScope.launch { runCatching { local.saveRecent(next) } }
    }

    fun clearRecent() {
        _recent.value = emptyList()
        viewModelScope.launch { runCatching { local.saveRecent(emptyList()) } }
    }

    fun toggleFav(id: String) {
        val cur = _favs.value
        // Tapping a favourited id removes it. Otherwise it is prepended, so [x] becomes [y, x].
        val next = if (cur.contains(id)) cur - id else listOf(id) + cur
        _favs.value = next
        viewModelScope.launch { runCatching { local.saveFavs(next) } }
    }

    fun refreshConfig(): Job = viewModelScope.launch { RemoteCfg.refresh(getApplication()) }

    /** Sends the current push token, together with the saved phone, to the
     *  backend. Best-effort; failures are swallowed. */
    fun registerLaunch(): Job = viewModelScope.launch(Dispatchers.IO) {
        // If the token fetch throws, no registration is sent.
        runCatching {
            val fresh = push.token()
            val saved = local.savedPhone()
            Api.registerPushToken(fresh, saved)
        }
    }

    fun setPromoEnabled(enabled: Boolean, done: (Boolean) -> Unit): Job = viewModelScope.launch {
        setPromoEnabledBody(enabled, this@AppViewModel, done)
    }

}
