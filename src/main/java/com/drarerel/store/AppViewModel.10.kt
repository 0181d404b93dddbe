package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val local = LocalStore(app)

    private val _deals = MutableStateFlow<Map<String, Deal>>(emptyMap())

    private val _shipSel = MutableStateFlow<ShipSel?>(null)
    data class ShipSel(val govId: String, val cityId: String)

    fun setShip(gov: String, city: String) {
        _shipSel.value = ShipSel(gov, city)
        viewModelScope.launch { runCatching { local.saveShipSel(gov, city) } }
    }

    private val _cartPhone = MutableStateFlow("")
    fun setCartPhone(p: String) { _cartPhone.value = p }

    private val _videos = MutableStateFlow(Load<List<VideoItem>>())

    private var dealJob: Job? = null

    fun refreshDeals() {
        // Cancelling first keeps only one refresh loop running.
        dealJob?.cancel()
        dealJob = viewModelScope.launch {
            // A failed fetch keeps the previous deals and ends the loop.
            val list = runCatching { Api.liveDeals() }.getOrNull() ?: return@launch
            val now = System.currentTimeMillis()
            // A null endMs never expires.
            val active = list.filter { (it.endMs ?: Long.MAX_VALUE) > now }
            // With duplicate productIds, the last deal wins.
            _deals.value = active.associateBy { it.productId }
            // refresh again shortly after the soonest deal ends
            val soonest = active.mapNotNull { it.endMs }.minOrNull() ?: return@launch
            // Waits until 1.5 s past the soonest end, clamped to 2 s–1 h; a deal ending in 10 s
            // gives an 11.5 s wait.
            delay((soonest - now + 1500).coerceIn(2_000, 3_600_000))
            refreshDeals()
        }
    }

    fun loadVideos() = viewModelScope.launch {
        // Keeps the previous data while loading.
        _videos.value = Load(true, _videos.value.data)
        _videos.value = try {
            Load(data = Api.productVideos())
        } catch (e: Exception) {
            Load(error = e.message ?: "تعذر تحميل الفيديوهات.")
        }
    }

    fun recoverCart() = viewModelScope.launch {
        runCatching { Api.recoverAbandonedCart(local.sessionId()) }
    }

    fun saveTrack(v: String) = viewModelScope.launch { local.saveLastTrack(v) }
}
